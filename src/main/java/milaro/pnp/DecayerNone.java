/*
 * Decayer that leaves every particle and the simulation untouched.
 */
package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Do nothing.
 */
public class DecayerNone implements Decayer {

    public void decay(Particle[] particles, Simulation simulation) {
    }
}
