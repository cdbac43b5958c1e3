/*
 * Gives the two products of every unmerged collision new velocities as an elastic bounce. In the
 * educts' center-of-mass frame each product keeps its educt's speed, but both are turned onto one
 * random axis and sent opposite ways. The pair's momentum and kinetic energy stay the same, and
 * only the direction is random.
 */
package milaro.pnp;

import java.util.Random;

import milaro.Util;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ResponseSchwab implements Response{

	// elastic response in a random direction within the center-of-mass frame

	public void response(Collision[] collisions, Simulation simulation) {
		Random random = simulation.getExperiment().getRandom();

		for (Collision c : collisions) {
			if (c.alreadyMerged)
				continue;

			Particle p1 = c.educt1;
			Particle p2 = c.educt2;

			// A pair that was already handled, for example because it is listed twice, is skipped.
			// Both particles are marked, so the check works whichever one is educt1.
			if (p1.get(RESPONSE_DONE_WITH) == p2) {
				continue;
			}
			p1.put(RESPONSE_DONE_WITH, p2);
			p2.put(RESPONSE_DONE_WITH, p1);

			final float m1 = p1.mass;
			final float m2 = p2.mass;
			final float m = m1 + m2;

			float[] v1 = p1.velocity;
			float[] v2 = p2.velocity;

			final float v1X = v1[0];
			final float v1Y = v1[1];
			final float v1Z = v1[2];
			final float v2X = v2[0];
			final float v2Y = v2[1];
			final float v2Z = v2[2];

			// Zentrumsgeschwindigkeit

			float iVelCenterX = (m1 * v1X + m2 * v2X) / m;
			float iVelCenterY = (m1 * v1Y + m2 * v2Y) / m;
			float iVelCenterZ = (m1 * v1Z + m2 * v2Z) / m;

			// Schwerpunktssystem: quasi-Schwerpunkt als eigenes Bezugssystem
			float uX = v1X - iVelCenterX;
			float uY = v1Y - iVelCenterY;
			float uZ = v1Z - iVelCenterZ;

			float wX = v2X - iVelCenterX;
			float wY = v2Y - iVelCenterY;
			float wZ = v2Z - iVelCenterZ;

			float u = (float) Math.sqrt(uX * uX + uY * uY + uZ * uZ);
			// w is negated so the products leave in opposite directions. With m1 1, m2 3, v1
			// (4,0,0) and v2 zero, the center moves at 1, u is 3 and w is -1, so m1·u equals
			// -m2·w.
			float w = -(float) Math.sqrt(wX * wX + wY * wY + wZ * wZ);

			assert Util.eq(m1 * u, -m2 * w);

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
			pv1[0] = iVelCenterX + u * nX;
			pv1[1] = iVelCenterY + u * nY;
			pv1[2] = iVelCenterZ + u * nZ;
			pv2[0] = iVelCenterX + w * nX;
			pv2[1] = iVelCenterY + w * nY;
			pv2[2] = iVelCenterZ + w * nZ;
		}
	}

}
