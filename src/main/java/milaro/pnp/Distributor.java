package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * After creation of particles, before starting the actual simulation,
 * distributes the particles in the three-dimensional space, i.e. currently
 * has only influence on the beginning.
 * Directly modifies particles which are passed as arguments (position  +  velocity).
 */
public interface Distributor {
    /**
     * Sets position and velocity of each passed particle in place.
     */
    void distribute(Particle[] particles, Simulation simulation);
}
