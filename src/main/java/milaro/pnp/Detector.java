/*
 * Contract for finding overlapping particle pairs, returned as Collision objects.
 */
package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Detect overlapping particles.
 */
public interface Detector {
    Collision[] detect(Particle[] particles, Simulation simulation);
}
