/*
 * Detector that reports no collisions, always returning an empty array.
 */
package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class DetectorNone implements Detector {
    public Collision[] detect(Particle[] particles, Simulation simulation) {
        return new Collision[0];
    }
}
