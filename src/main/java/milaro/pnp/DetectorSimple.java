package milaro.pnp;

import java.util.ArrayList;
import java.util.List;

import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Detects collisions by testing every pair of particles.
 */
public class DetectorSimple implements Detector {

    public Collision[] detect(Particle[] particles, Simulation simulation) {
        final List<Collision> collisions = new ArrayList<>();
        // As in DetectorPartitionized, a particle takes part in at most one collision per call.
        final Object MARK = new Object();
        for (int i = 0; i < particles.length; i++) {
            Particle p1 = particles[i];
            for (int j = i + 1; j < particles.length && p1.alreadyCollided != MARK; j++) {
                Particle p2 = particles[j];
                if (p2.alreadyCollided != MARK && p1.overlaps(p2)) {
                    collisions.add(new Collision(p1, p2));
                    p1.alreadyCollided = MARK;
                    p2.alreadyCollided = MARK;
                }
            }
        }
        return collisions.toArray(new Collision[0]);
    }
}
