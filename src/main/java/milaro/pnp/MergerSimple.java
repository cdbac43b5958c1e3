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
 * Merges colliding pairs into one product via a Merge reaction and marks each used collision
 * alreadyMerged, so the later stages skip it.
 */
public class MergerSimple implements Merger {

	// easy merging

	public void merge(Collision[] collisions, Simulation simulation) {
		Random random = simulation.getExperiment().getRandom();

		// merge particle pairs
		int count = 0;
		for (Collision c : collisions) {
			Particle e1 = c.educt1;
			Particle e2 = c.educt2;
			assert e1 != e2;

			// if one of the educts is invalid (in case it was consumed in an
			// earlier collision)
			if (c.alreadyMerged)
				continue;

			assert simulation.contains(e1);
			assert simulation.contains(e2);

			// energy compared against the activation energy
			float kineticEnergy = e1.mass * e1.speedSq + e2.mass * e2.speedSq;

			ParticleClass pc1 = e1.particleClass;
			ParticleClass pc2 = e2.particleClass;

			// find merge reactions with the educts pc1 and pc2
			Set<Reaction> reactions = simulation.getExperiment().findReactions(
					Reaction.ReactionType.Merge, pc1, pc2);
			// if there are any of such reactions
			if (reactions.isEmpty()) {
				continue;
			}

			// select one (according to probability)
			// first we split up the Interval between 0 and 1 according to
			// reaction probabilities. (should be 1 or more)
			float probability = random.nextFloat();

			// for each possible reaction, from pc1+pc2 to p:
			for (Reaction reaction : reactions) {
				assert reaction.getReactionType() == Reaction.ReactionType.Merge;

				if (Util.ASSERTS_ENABLED) {
					ParticleClass eductClass1 = reaction.getEduct1();
					ParticleClass eductClass2 = reaction.getEduct2();

					// check: either pc1→educt1 and pc2→educt2, or pc2→educt1 and pc1→educt2
					assert pc1 == eductClass1 && pc2 == eductClass2
							|| pc2 == eductClass1 && pc1 == eductClass2;
				}

				// check if it is the selected reaction
				if (probability > reaction.getProbability()) {
					// The draw falls through each reaction's share; e.g. shares 0.3 and 0.5 and a
					// draw of 0.6 leave 0.3, which picks the second. A draw past the sum picks
					// none.
					probability -= reaction.getProbability();
					continue;
				}

				// check if it has enough activationEnergy
				if (kineticEnergy < reaction.getActivationEnergy()) {
					// If the picked reaction lacks activation energy, the search ends here and no
					// other reaction is tried.
					break;
				}

				// fine then, create the single reaction product
				Particle p = simulation.createParticle(reaction.getProduct1());

				// remove educts, add product
				simulation.removeParticles(e1, e2);
				simulation.addParticle(p);

				// assign position and velocity
				float m1 = e1.mass;
				float m2 = e2.mass;
				// m3 is the product's own mass, so m3 times the new velocity equals the educts'
				// summed momentum; e.g. masses 1 and 3 at speeds 2 and 0 with m3 = 4 give 0.5.
				float m3 = p.mass;

				// midpoint of the educts' positions
				p.position[0] = (e1.position[0] + e2.position[0]) / 2;
				p.position[1] = (e1.position[1] + e2.position[1]) / 2;
				p.position[2] = (e1.position[2] + e2.position[2]) / 2;

				// momentum of the educts carried over to the product
				p.velocity[0] = (m1 * e1.velocity[0] + m2 * e2.velocity[0]) / m3;
				p.velocity[1] = (m1 * e1.velocity[1] + m2 * e2.velocity[1]) / m3;
				p.velocity[2] = (m1 * e1.velocity[2] + m2 * e2.velocity[2]) / m3;

				// no separate products for a merge
				c.product1 = null;
				// With both products null, no pair is left for later stages to update.
				c.product2 = null;

				// collision has been used
				c.alreadyMerged = true;

				++count;

				// move on
				break;
			}
		}

		// save the merge count
		int oldCount = (int) simulation.getProperty("MergeCount");
		// MergeCount builds up across calls; each call adds only its own merges.
		simulation.putProperty("MergeCount", oldCount + count);
	}
}
