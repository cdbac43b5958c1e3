package milaro.pnp;

import java.util.Random;

import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ResponseLV implements Response {
	private ResponseSchwab responseSchwab;

	/**
	 * Marks the pairs this response gave random velocities, apart from the RESPONSE_DONE_WITH
	 * marks of the Schwab pass.
	 */
	private static final String LV_DONE_WITH = "ResponseLV.DoneWith";

	// Schwab response followed by random product velocities scaled by mass

	public void response(Collision[] collisions, Simulation simulation) {

		// Runs the Schwab response first, which marks every pair it handles with
		// RESPONSE_DONE_WITH; this pass keeps its own marks under LV_DONE_WITH.
		responseSchwab = new ResponseSchwab();
		responseSchwab.response(collisions, simulation);

		Random random = simulation.getExperiment().getRandom();

		for (Collision c : collisions) {
			if (c.alreadyMerged)
				continue;

			Particle p1 = c.educt1;
			Particle p2 = c.educt2;

			if (p1.get(LV_DONE_WITH) == p2) {
				continue;
			}
			p1.put(LV_DONE_WITH, p2);
			p2.put(LV_DONE_WITH, p1);

			// new random velocities
			float[] pv1 = c.product1.velocity;
			float[] pv2 = c.product2.velocity;
			// Each component is drawn from [0, mass), so it is never negative and heavier
			// particles get larger values.
			pv1[0] = random.nextFloat() * p1.mass;
			pv1[1] = random.nextFloat() * p1.mass;
			pv1[2] = random.nextFloat() * p1.mass;

			pv2[0] = random.nextFloat() * p2.mass;
			pv2[1] = random.nextFloat() * p2.mass;
			pv2[2] = random.nextFloat() * p2.mass;
		}
	}

}
