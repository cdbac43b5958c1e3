/*
 * Merges colliding particle pairs into a single product and sets the product's kinetic energy to
 * the pair's kinetic energy plus the reaction's energy difference. For each collision not yet
 * merged, one merge reaction for the two classes is picked at random. The merge happens only if
 * the pair's energy reaches the reaction's activation energy and the resulting energy is positive.
 * The product sits at the educts' midpoint and moves along their total momentum, rescaled to the
 * target energy, and performed merges are added to MergeCount.
 */
package milaro.pnp;

import java.util.Random;
import java.util.Set;

import milaro.Util;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class MergerEnergyConservation implements Merger {

    public void merge(Collision[] collisions, Simulation simulation) {
        Random random = simulation.getExperiment().getRandom();
        int count = 0;
        for (Collision collision : collisions) {
            Particle e1 = collision.educt1;
            Particle e2 = collision.educt2;
            assert e1 != e2;
            if (!collision.alreadyMerged) {
                assert simulation.contains(e1);
                assert simulation.contains(e2);
                // Pair kinetic energy comes from each particle's mass and its speedSq field.
                float kineticEnergy = (e1.mass * e1.speedSq + e2.mass * e2.speedSq) / 2;
                ParticleClass pc1 = e1.particleClass;
                ParticleClass pc2 = e2.particleClass;
                Set<Reaction> reactions = simulation.getExperiment()
                        .findReactions(Reaction.ReactionType.Merge, pc1, pc2);
                if (!reactions.isEmpty()) {
                    // Same roulette as the decayers: a draw above a reaction's probability is
                    // reduced by it and the next reaction is tried; any rejection of the selected
                    // reaction below ends the search without merging.
                    float probability = random.nextFloat();
                    for (Reaction reaction : reactions) {
                        assert reaction.getReactionType() == Reaction.ReactionType.Merge;
                        if (Util.ASSERTS_ENABLED) {
                            ParticleClass eductClass1 = reaction.getEduct1();
                            ParticleClass eductClass2 = reaction.getEduct2();
                            assert pc1 == eductClass1 && pc2 == eductClass2 ||
                                    pc2 == eductClass1 && pc1 == eductClass2;
                        }
                        if (probability > reaction.getProbability()) {
                            probability -= reaction.getProbability();
                            continue;
                        }
                        if (kineticEnergy < reaction.getActivationEnergy()) {
                            // needs higher temperature
                            break;
                        }
                        float newEnergy = kineticEnergy + reaction.getEnergyDifference();
                        if (newEnergy <= 0) {
                            // not enough energy to create this particle
                            break;
                        }
                        Particle p = simulation.createParticle(reaction.getProduct1());
                        simulation.removeParticles(e1, e2);
                        simulation.addParticle(p);
                        // midpoint of the educts
                        p.position[0] = (e1.position[0] + e2.position[0]) / 2;
                        p.position[1] = (e1.position[1] + e2.position[1]) / 2;
                        p.position[2] = (e1.position[2] + e2.position[2]) / 2;
                        float m1 = e1.mass;
                        float m2 = e2.mass;
                        float m3 = p.mass;
                        float[] v = p.velocity;
                        // Total momentum divided by the product mass gives the direction to keep.
                        v[0] = (m1 * e1.velocity[0] + m2 * e2.velocity[0]) / m3;
                        v[1] = (m1 * e1.velocity[1] + m2 * e2.velocity[1]) / m3;
                        v[2] = (m1 * e1.velocity[2] + m2 * e2.velocity[2]) / m3;
                        // now scale this velocity by factor to set up new energy:
                        float momentumSpeedSq = v[0]*v[0] + v[1]*v[1] + v[2]*v[2];
                        // Momenta that cancel give no direction, so a random one is taken.
                        if (momentumSpeedSq == 0) {
                            v[0] = 2 * random.nextFloat() - 1;
                            v[1] = 2 * random.nextFloat() - 1;
                            v[2] = 2 * random.nextFloat() - 1;
                            momentumSpeedSq = v[0]*v[0] + v[1]*v[1] + v[2]*v[2];
                        }
                        // Worked example: masses 1 and 1 with speedSq 4 and 0 and velocities
                        // (2,0,0) and (0,0,0) give energy 2; with energy difference 1 and product
                        // mass 2, newEnergy is 3, v is (1,0,0), energySpeedSq = 2*3/2 = 3 and
                        // factor = sqrt 3, so the product's energy is 2*3/2 = 3.
                        float energySpeedSq = 2 * newEnergy / p.mass;
                        float factor = (float) Math.sqrt(energySpeedSq / momentumSpeedSq);
                        v[0] *= factor;
                        v[1] *= factor;
                        v[2] *= factor;
                        if (Util.ASSERTS_ENABLED) {
                            float energy = p.mass * (v[0]*v[0] + v[1]*v[1] + v[2]*v[2]) / 2;
                            assert Util.eq(newEnergy, energy);
                        }
                        // Marking the collision as merged makes the alreadyMerged check skip it;
                        // its product fields are cleared.
                        collision.product1 = null;
                        collision.product2 = null;
                        collision.alreadyMerged = true;
                        ++count;
                        break;
                    }
                }
            }
        }
        // The unboxing cast requires MergeCount to already hold an Integer.
        int oldCount = (Integer) simulation.getProperty(MERGE_COUNT);
        simulation.putProperty(MERGE_COUNT, oldCount + count);
    }
}
