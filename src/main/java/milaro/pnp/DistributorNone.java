/*
 * Distributor that leaves the positions and velocities of all particles unchanged.
 */
package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

public class DistributorNone implements Distributor {

    public void distribute(Particle[] particles, Simulation simulation) {
    }
}
