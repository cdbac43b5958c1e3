package milaro.pnp;

import java.util.Random;

import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ResponseFunnySticky implements Response {

	// both products leave in the same random direction from the center of mass

	public void response(Collision[] collisions, Simulation simulation) {
		Random random = simulation.getExperiment().getRandom();

		for (Collision c : collisions) {
			if (c.alreadyMerged)
				continue;

			// Expects product1 and product2 to be set for every collision that is not merged.
			Particle p1 = c.educt1;
			Particle p2 = c.educt2;

			// Only p1's mark is checked; both are marked, so the same pair listed the other way
			// round is skipped too.
			if (p1.get(ResponseSchwab.RESPONSE_DONE_WITH) == p2) {
				continue;
			}
			p1.put(ResponseSchwab.RESPONSE_DONE_WITH, p2);
			p2.put(ResponseSchwab.RESPONSE_DONE_WITH, p1);

			float m1 = p1.mass;
			float m2 = p2.mass;
			float m = m1 + m2;

			float[] v1 = p1.velocity;
			float[] v2 = p2.velocity;

			float v1X = v1[0];
			float v1Y = v1[1];
			float v1Z = v1[2];
			float v2X = v2[0];
			float v2Y = v2[1];
			float v2Z = v2[2];

			// find center «of mass»

			float vcmX = (m1 * v1X + m2 * v2X) / m;
			float vcmY = (m1 * v1Y + m2 * v2Y) / m;
			float vcmZ = (m1 * v1Z + m2 * v2Z) / m;

			// velocity from center «of mass»

			float uX = v1X - vcmX;
			float uY = v1Y - vcmY;
			float uZ = v1Z - vcmZ;

			float wX = v2X - vcmX;
			float wY = v2Y - vcmY;
			float wZ = v2Z - vcmZ;

			// The lengths of u and w become the products' speeds away from the centre-of-mass
			// velocity.
			float u = (float) Math.sqrt(uX * uX + uY * uY + uZ * uZ);
			float w = (float) Math.sqrt(wX * wX + wY * wY + wZ * wZ);
			// w is kept positive, so both products move the same way

			// normal from impact
			float nX = random.nextFloat() * 2 - 1;
			float nY = random.nextFloat() * 2 - 1;
			float nZ = random.nextFloat() * 2 - 1;
			float n = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
			nX /= n;
			nY /= n;
			nZ /= n;

			// new velocities
			float[] pv1 = c.product1.velocity;
			float[] pv2 = c.product2.velocity;
			pv1[0] = vcmX + u * nX;
			pv1[1] = vcmY + u * nY;
			pv1[2] = vcmZ + u * nZ;
			pv2[0] = vcmX + w * nX;
			pv2[1] = vcmY + w * nY;
			pv2[2] = vcmZ + w * nZ;
		}
	}

}
