package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Simulation;

/**
 * Takes colliding particles and fuses them into another, single particle.
 * Directly modifies and deletes particles from the simulation, if applicable.
 */
public interface Merger {
    String MERGE_COUNT = "MergeCount";

    /**
     * MergerEnergyConservation skips collisions already marked alreadyMerged.
     */
    void merge(Collision[] collisions, Simulation simulation);
}
