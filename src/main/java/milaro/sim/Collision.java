/*
 * Holds two colliding particles, the particles the collision yields, and an energy difference, and
 * computes the collision energy from the two incoming particles' masses and velocities.
 */
package milaro.sim;

public class Collision {
  public final Particle educt1;
  public final Particle educt2;
  public Particle product1;
  public Particle product2;
  public boolean alreadyMerged;
  public float energyDiff;

  public Collision(final Particle particle1, final Particle particle2) {
    this.alreadyMerged = false;
    this.energyDiff = 0f;
    // Products start out as the educts themselves, so a collision that no later stage changes
    // keeps both particles.
    this.product1 = particle1;
    this.educt1 = particle1;
    this.product2 = particle2;
    this.educt2 = particle2;
  }

  @Override
  public String toString() {
    return "Collision{" + "educt1=" + this.educt1 + ",educt2=" + this.educt2 + ",energyDiff=" + this.energyDiff +
        ",alreadyMerged=" + this.alreadyMerged + ",product1=" + this.product1 + ",product2=" + this.product2 + '}';
  }

  public float getCollisionEnergy() {
    // velocities relative to the centre of mass
    float v1X, v1Y, v1Z;
    float v2X, v2Y, v2Z;
    float m1, m2, m;
    float vcmX, vcmY, vcmZ;
    v1X = this.educt1.velocity[0];
    v1Y = this.educt1.velocity[1];
    v1Z = this.educt1.velocity[2];
    v2X = this.educt2.velocity[0];
    v2Y = this.educt2.velocity[1];
    v2Z = this.educt2.velocity[2];
    m1 = this.educt1.mass;
    m2 = this.educt2.mass;
    m = m1 + m2;
    vcmX = (m1 * v1X + m2 * v2X) / m;
    vcmY = (m1 * v1Y + m2 * v2Y) / m;
    vcmZ = (m1 * v1Z + m2 * v2Z) / m;
    float uX, uY, uZ;
    uX = v1X - vcmX;
    uY = v1Y - vcmY;
    uZ = v1Z - vcmZ;
    // Gives educt1's squared speed relative to the centre of mass times m·m1/m2, which equals
    // m1·m2/(m1+m2) times the squared relative speed; e.g. masses 1 and 1 with velocities (2,0,0)
    // and (0,0,0) give vcm 1, u 1, result 2.
    return (uX * uX + uY * uY + uZ * uZ) * m * m1 / m2;
  }
}
