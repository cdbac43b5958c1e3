package milaro.pnp;

import java.util.Random;
import java.util.Set;

import milaro.Util;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Replaces colliding educts by the products of a randomly selected transform
 * reaction, keeping their positions and velocities.
 */
public class TransformerSimple implements Transformer {

	public void transform(Collision[] collisions, Simulation simulation) {

		Random random = simulation.getExperiment().getRandom();

		int count = 0;
		int particleCount = 0;
		if (Util.ASSERTS_ENABLED) {

			particleCount = simulation.getTotalParticleCount();

		}

		for (Collision c : collisions) {
			Particle e1 = c.educt1;
			Particle e2 = c.educt2;
			assert e1 != e2;

			// if one of the educts is invalid (in case it was consumed in an
			// earlier collision)
			if (c.alreadyMerged)
				continue;

			// Educts that are absent are reported through missing before the check below.
			if (!simulation.contains(e1))
				simulation.missing(e1);
			if (!simulation.contains(e2))
				simulation.missing(e2);

			// if one of the particles has been deleted yet (by different
			// reaction)
			if (!simulation.contains(e1) || !simulation.contains(e2)) {
				continue;
			}

			// check if they have enough energy

			float kineticEnergy = (e1.mass * e1.speedSq + e2.mass * e2.speedSq) / 2;

			// This kinetic energy includes the factor 1/2; e.g. masses 2 and 2 with speedSq 1 and
			// 0 give 1.
			ParticleClass pc1 = e1.particleClass;
			ParticleClass pc2 = e2.particleClass;

			// find transformations for pc1 and pc2
			Set<Reaction> reactions = simulation.getExperiment().findReactions(
					Reaction.ReactionType.Transform, pc1, pc2);
			// if there are any of such reactions
			if (reactions.isEmpty()) {
				continue;
			}

			// select one (according to probability)
			// first we split up the Interval between 0 and 1 according to
			// reaction probabilities. (should be 1 or more)
			float probability = random.nextFloat();

			reactionLoop: for (Reaction reaction : reactions) {
				assert reaction.getReactionType() == Reaction.ReactionType.Transform;

				if (Util.ASSERTS_ENABLED) {
					ParticleClass eductClass1 = reaction.getEduct1();
					ParticleClass eductClass2 = reaction.getEduct2();

					// check: either 1→1 and 2→2, or 1→2 and 2→1:
					assert pc1 == eductClass1 && pc2 == eductClass2 || pc2 == eductClass1
							&& pc1 == eductClass2;
				}

				// check if it is the selected reaction
				if (probability > reaction.getProbability()) {
					// Same pick as in MergerSimple: the draw is reduced by each skipped reaction's
					// probability, and a draw past their sum picks none.
					probability -= reaction.getProbability();
					continue;
				}

				// check if it has enough kineticEnergy
				if (kineticEnergy < reaction.getActivationEnergy()) {
					// If the picked reaction lacks activation energy, the search ends here and no
					// other reaction is tried.
					break;
				}

				// check if the collision energy suffices
				float dE = reaction.getEnergyDifference();
				// For an endothermic reaction (dE < 0) the collision energy must cover -2·dE, the
				// same bound ResponseSchwab2 asserts for f1 and f2.
				if (c.getCollisionEnergy() < -2 * dE) {
					break; // collision energy would be < 0
				}

				// fine then, create reaction products
				Particle p1 = simulation.createParticle(reaction.getProduct1());
				Particle p2 = simulation.createParticle(reaction.getProduct2());

				// remove educts, add product
				simulation.removeParticles(e1, e2);
				// Two removed and two added keep the particle count that is asserted at the end.
				simulation.addParticles(p1, p2);

				// assign old position and velocity

				p1.position[0] = e1.position[0];
				// Products start at the educts' positions with their velocities; a response sets
				// the final velocities later.
				p1.position[1] = e1.position[1];
				p1.position[2] = e1.position[2];

				p1.velocity[0] = e1.velocity[0];
				p1.velocity[1] = e1.velocity[1];
				p1.velocity[2] = e1.velocity[2];

				p2.position[0] = e2.position[0];
				p2.position[1] = e2.position[1];
				p2.position[2] = e2.position[2];

				p2.velocity[0] = e2.velocity[0];
				p2.velocity[1] = e2.velocity[1];
				p2.velocity[2] = e2.velocity[2];

				// save created particles
				c.product1 = p1;
				// The response reads these products and energyDiff.
				c.product2 = p2;

				// save energy difference of the reaction
				c.energyDiff = dE;

				// transformation successfull
				++count;

				// break out of loop, move to next collision
				break reactionLoop;
			}
		}

		// save the transform count
		int oldCount = (int) simulation.getProperty(Transformer.TRANSFORM_COUNT);
		// TransformCount builds up across calls; each call adds only its own transformations.
		simulation.putProperty(Transformer.TRANSFORM_COUNT, oldCount + count);

		if (Util.ASSERTS_ENABLED) {
			// transformations should not effect total particle count
			assert particleCount == simulation.getTotalParticleCount();
		}
	}
}
