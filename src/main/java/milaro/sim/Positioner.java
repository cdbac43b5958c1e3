/*
 * Moves every particle along its velocity for the time since the simulation's last update, scaled
 * by the experiment timestep and the slowing factor.
 */
package milaro.sim;

public class Positioner {

  public void position(Particle[] particles, Simulation simulation) {
    long timeOfLastUpdate = simulation.getTimeOfLastUpdate();
    // With no earlier update the step is 0; e.g. 50 ms elapsed, timestep 2 and slowing factor 0.5
    // give 0.05, so velocity (10,0,0) moves 0.5 along x.
    float timeElapsed = ((timeOfLastUpdate == 0L) ? 0.0F : (System.currentTimeMillis() - timeOfLastUpdate) / 1000.0F);
    float time = timeElapsed * simulation.getExperiment().getTimestep();
    time *= simulation.getSlowingFactor();

    for (Particle particle : particles) {
      float[] position = particle.position;
      float[] velocity = particle.velocity;
      float vX = velocity[0], vY = velocity[1], vZ = velocity[2];
      position[0] += time * vX;
      position[1] += time * vY;
      position[2] += time * vZ;
      
      // store the squared norm of the velocity for later use:
      if (particle.speedSq <= 0.0F) particle.speedSq =  vX * vX + vY * vY + vZ * vZ;
    }
  }
}
