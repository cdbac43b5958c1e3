/*
 * Decays particles by picking, per particle, at most one of its class's decay reactions at random,
 * and carries it out only when the products' class energies sum below the educt's. A performed
 * decay places both products at the educt with the educt's velocity and passes educt and products
 * as one Collision to a ResponseSchwab. It then swaps the educt for the products in the simulation
 * and adds the decay to DecayCount.
 */
package milaro.pnp;

import java.util.Random;
import java.util.Set;

import milaro.exp.ParticleClass;
import milaro.exp.Reaction;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class DecayerWithEnergy implements Decayer {

    private ResponseSchwab responseSchwab = new ResponseSchwab();
    /**
     * One-slot array reused for each performed decay; its element is replaced every time.
     */
    private Collision[] collision = new Collision[1];

    public void decay(Particle[] particles, Simulation simulation) {
        Random random = simulation.getExperiment().getRandom();

        int count = 0;
        for (Particle particle : particles) {
            ParticleClass particleClass = particle.particleClass;
            Set<Reaction> decayReactions = particleClass.getDecayReactions();
            if (!decayReactions.isEmpty()) {
                // Roulette choice: with probabilities 0.3 and 0.5, a draw of 0.6 skips the first
                // (leaving 0.3) and takes the second; a draw of 0.9 ends at 0.1 with nothing
                // taken.
                float probability = random.nextFloat();
                for (Reaction reaction : decayReactions) {
                    if (reaction.getProbability() >= probability) {
                        final Particle newParticle1 = simulation.createParticle(reaction.getProduct1());
                        final Particle newParticle2 = simulation.createParticle(reaction.getProduct2());

                        final ParticleClass particleClass1 = reaction.getProduct1();
                        final ParticleClass particleClass2 = reaction.getProduct2();
                        final float totalEnergyProduct = particleClass1.getEnergy() + particleClass2.getEnergy();
                        final float energyEduct = particleClass.getEnergy();

                        // Otherwise the chosen reaction is dropped and the particle stays; the
                        // break still ends the search.
                        if (totalEnergyProduct < energyEduct) {
                            // 1. position

                            newParticle1.position[0] = particle.position[0];
                            newParticle1.position[1] = particle.position[1];
                            newParticle1.position[2] = particle.position[2];
                            // for the responseSchwab()
                            newParticle1.velocity[0] = particle.velocity[0];
                            newParticle1.velocity[1] = particle.velocity[1];
                            newParticle1.velocity[2] = particle.velocity[2];

                            newParticle2.position[0] = particle.position[0];
                            newParticle2.position[1] = particle.position[1];
                            newParticle2.position[2] = particle.position[2];
                            // for the responseSchwab()
                            newParticle2.velocity[0] = particle.velocity[0];
                            newParticle2.velocity[1] = particle.velocity[1];
                            newParticle2.velocity[2] = particle.velocity[2];

                            // The educt fills both educt slots; the products and the energy
                            // difference are attached for response().
                            collision[0] = new Collision(particle, particle);
                            collision[0].product1 = newParticle1;
                            collision[0].product2 = newParticle2;
                            collision[0].energyDiff = reaction.getEnergyDifference();

                            responseSchwab.response(collision, simulation);

                            simulation.removeParticle(particle);
                            simulation.addParticles(newParticle1, newParticle2);
                            ++count;
                        }
                        // only one reaction is chosen per particle
                        break;
                    }
                    probability -= reaction.getProbability();
                }
            }
        }

        // save the decay count
        int oldCount = (Integer) simulation.getProperty(DECAY_COUNT);
        // DecayCount must already hold an Integer, since the value read just above is cast and
        // unboxed.
        simulation.putProperty(DECAY_COUNT, oldCount + count);
    }
}
