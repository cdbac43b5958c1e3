package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Decays particles (breaks up a particle into two product particles).
 * Distributes the energy between the products (they will receive the educt's speed plus / minus
 *  some delta velocity).
 * Directly modifies and deletes particles from the simulation!
 */
public interface Decayer {
    public static String DECAY_COUNT = "DecayCount";

    /**
     * Handles each passed particle; may remove it and add two product particles in its place.
     */
    void decay(Particle[] particles, Simulation simulation);
}
