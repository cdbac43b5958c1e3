package milaro.sim;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import milaro.exp.ParticleClass;

/**
 * This class represents an abstract particle.
 * Subclasses of this class should be particle implementations.
 */
public abstract class Particle {
  
  // The Partition (subdiv. of the experiment Box)
  public Partition partition;
  
  // Squared speed; set by the Positioner when it is still 0 or less.
  public float speedSq;
  
  /**
   * Radius and mass are fixed from the particle class at construction. storedEnergy starts at the
   * class energy and may change later.
   */
  public final ParticleClass particleClass;
  public final float radius;
  public final float mass;
  public final float[] position = new float[3];
  public final float[] velocity = new float[3];
  
  // this is part of the internal energy of the particle
  public float storedEnergy;

  public Object alreadyCollided;

  // additional named properties of this particle
  private final Map<String, Object> properties = new HashMap<String, Object>();

  /**
   * The particle class must not be null.
   */
  public Particle(ParticleClass particleClass) {
    this.particleClass = particleClass;
    this.radius        = particleClass.getRadius();
    this.mass          = particleClass.getMass();
    this.storedEnergy  = particleClass.getEnergy();
  }

  public Color getColor() {
    return this.particleClass.getColor();
  }

  public Object get(String key) {
    return this.properties.get(key);
  }

  public void put(String key, Object value) {
    this.properties.put(key, value);
  }

  /**
   * Touching spheres do not count as overlapping. For radii 1 and 1 with centres 2 apart, 4 < 4 is
   * false.
   */
  public boolean overlaps(final Particle particle) {
    // compare squared distances to avoid a sqrt
    float dx = this.position[0] - particle.position[0];
    float dy = this.position[1] - particle.position[1];
    float dz = this.position[2] - particle.position[2];
    float d = this.radius + particle.radius;
    return (dx * dx + dy * dy + dz * dz) < (d * d);
  }

  // Convenient method for debugging:
  @Override
  public String toString() {
    
    //debug:
    StackTraceElement[] stack = (new Throwable()).getStackTrace();
    String callingClass = stack.length > 3 ? stack[3].getClassName() : "";
    
    // Frame 3 is assumed to be the caller a fixed number of calls up. Only a call from Collision
    // at exactly that depth gets the short form with speedSq; a shallower stack gets the long form.
    if (callingClass.equals("milaro.sim.Collision")) {
      return String.format(
          "%s@%x(speedSq=%5.1f)",
          this.particleClass.getName(),
          this.hashCode(),
          this.speedSq
      );
    }
    else {
      final float[] p = this.position, v = this.velocity;
    
    return String.format(Particle.fmt,
        
      this.particleClass.getName(),
      this.hashCode(),
      
      p[0], p[1], p[2],
      v[0], v[1], v[2]);
    }
  }

  /**
   * Built once at class load. Each %% becomes %, giving "%s@%x<p=(%4.1f %4.1f %4.1f) v=(% 5.1f %
   * 5.1f % 5.1f)>".
   */
  private static final String fmt = String.format("%%s@%%x<p=(%1$s %1$s %1$s) v=(%2$s %2$s %2$s)>","%4.1f", "% 5.1f");
}
