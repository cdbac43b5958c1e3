/*
 * Sets the velocities of the two products of every unmerged collision so that momentum is kept and
 * the center-of-mass kinetic energy changes by the collision's energy difference; the outgoing
 * axis is chosen at random. Each collision is worked out in double precision in four steps: the
 * center velocity, the relative energy, the new speeds from the products' reduced mass, and then a
 * random unit direction. When Java assertions are enabled, the code also checks momentum and
 * energy for each collision. It also sums energies, including class energies, over all unmerged
 * collisions before and after, and prints a report on a mismatch.
 */
package milaro.pnp;

import java.util.Arrays;
import java.util.Random;

import milaro.Util;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ResponseSchwab2 implements Response {

	// response conserving momentum and energy including the reaction's
	// energy difference

	public void response(Collision[] collisions, Simulation simulation) {
		final double zero = 0;

		double momentumX = zero;
		double momentumY = zero;
		double momentumZ = zero;

		double kinEnergy = zero;

		double totalEnergyInCollisions = zero;

		// These are the totals for the educts; after the loop they are compared with the same sums
		// over the products.
		if (Util.ASSERTS_ENABLED) {

			// sum up the energy of all particles involved in collisions that are not merged, as
			// the sum after them does
			for (Collision c : collisions) {
				if (c.alreadyMerged)
					continue;
				Particle e1 = c.educt1;
				Particle e2 = c.educt2;

				float[] v1 = e1.velocity;
				float[] v2 = e2.velocity;

				double v1Sq = v1[0] * v1[0] + v1[1] * v1[1] + v1[2] * v1[2];
				double v2Sq = v2[0] * v2[0] + v2[1] * v2[1] + v2[2] * v2[2];

				totalEnergyInCollisions += e1.mass * v1Sq / 2
						+ e1.particleClass.getEnergy() + e2.mass * v2Sq / 2
						+ e2.particleClass.getEnergy();
			}
		}

		Random random = simulation.getExperiment().getRandom();

		for (Collision c : collisions) {
			if (c.alreadyMerged)
				continue;

			Particle p1 = c.educt1;
			Particle p2 = c.educt2;
			Particle p3 = c.product1;
			Particle p4 = c.product2;

			// dH is added to the kinetic energy, so a positive value speeds the products up and a
			// negative one slows them down.
			double dH = c.energyDiff;

			final double m1 = p1.mass;
			final double m2 = p2.mass;

			final double m3 = p3.mass;
			final double m4 = p4.mass;

			float[] v1 = p1.velocity;
			float[] v2 = p2.velocity;
			float[] v3 = p3.velocity;
			float[] v4 = p4.velocity;

			final double v1X = v1[0];
			final double v1Y = v1[1];
			final double v1Z = v1[2];
			final double v2X = v2[0];
			final double v2Y = v2[1];
			final double v2Z = v2[2];

			if (Util.ASSERTS_ENABLED) {
				// save total momentum

				momentumX = m1 * v1X + m2 * v2X;
				momentumY = m1 * v1Y + m2 * v2Y;
				momentumZ = m1 * v1Z + m2 * v2Z;

				// save total system energy

				kinEnergy = m1 * p1.speedSq / 2 + m2 * p2.speedSq / 2;

				final double speedSq1 = v1X * v1X + v1Y * v1Y + v1Z * v1Z;
				final double speedSq2 = v2X * v2X + v2Y * v2Y + v2Z * v2Z;

				assert Util.eq(p1.speedSq, speedSq1);
				assert Util.eq(p2.speedSq, speedSq2);

				float e1 = p1.storedEnergy;
				float e2 = p2.storedEnergy;
				float e3 = p3.storedEnergy;
				float e4 = p4.storedEnergy;

				assert Util.eq(dH, e1 + e2 - e3 - e4);
			}

			// Zentrumsgeschwindigkeit

			final double m = m1 + m2;
			final double vcmX = (m1 * v1X + m2 * v2X) / m;
			final double vcmY = (m1 * v1Y + m2 * v2Y) / m;
			final double vcmZ = (m1 * v1Z + m2 * v2Z) / m;

			// Schwerpunktssystem: quasi-Schwerpunkt als eigenes Bezugssystem
			double uX = v1X - vcmX;
			double uY = v1Y - vcmY;
			double uZ = v1Z - vcmZ;

			double wX = v2X - vcmX;
			double wY = v2Y - vcmY;
			double wZ = v2Z - vcmZ;

			double uSq = uX * uX + uY * uY + uZ * uZ;
			double wSq = wX * wX + wY * wY + wZ * wZ;

			// This is the products' reduced mass.
			final double massRatio = m3 * m4 / (m3 + m4);

			// f1 and f2 each equal twice the educts' kinetic energy in the center frame. With m1
			// 1, m2 3, v1 (4,0,0) and v2 zero, the center moves at 1, uSq is 9 and wSq is 1, so
			// each gives 12, twice 6.
			double f1 = uSq * m * m1 / m2;
			double f2 = wSq * m * m2 / m1;

			// A negative dH whose size exceeds that energy would leave a negative value under the
			// square root below.
			assert f1 >= -2 * dH;
			assert f2 >= -2 * dH;

			// calculate new velocities such that total energy and momentum
			// conservation
			// conditions hold
			final double speed3 = Math.sqrt(massRatio * (f1 + 2 * dH)) / m3;
			final double speed4 = -Math.sqrt(massRatio * (f2 + 2 * dH)) / m4;

			assert Util.eq(m3 * speed3, -m4 * speed4);

			// normal from impact

			// random point in [-1,1]³, normalized to unit length
			double nX = random.nextDouble() * 2 - 1;
			double nY = random.nextDouble() * 2 - 1;
			double nZ = random.nextDouble() * 2 - 1;
			double n = Math.sqrt(nX * nX + nY * nY + nZ * nZ);
			nX /= n;
			nY /= n;
			nZ /= n;

			// new velocities

			v3[0] = (float) (vcmX + speed3 * nX);
			v3[1] = (float) (vcmY + speed3 * nY);
			v3[2] = (float) (vcmZ + speed3 * nZ);

			v4[0] = (float) (vcmX + speed4 * nX);
			v4[1] = (float) (vcmY + speed4 * nY);
			v4[2] = (float) (vcmZ + speed4 * nZ);

			// The cached squared speeds are refreshed so that the energy checks here, and other
			// code that reads speedSq, see the new velocities.
			p3.speedSq = v3[0] * v3[0] + v3[1] * v3[1] + v3[2] * v3[2];
			p4.speedSq = v4[0] * v4[0] + v4[1] * v4[1] + v4[2] * v4[2];

			if (Util.ASSERTS_ENABLED) {
				// check conservation of momentum

				assert Util.eq(momentumX, m3 * v3[0] + m4 * v4[0]);
				assert Util.eq(momentumY, m3 * v3[1] + m4 * v4[1]);
				assert Util.eq(momentumZ, m3 * v3[2] + m4 * v4[2]);

				// check conservation of energy

				assert Util.eq(kinEnergy + dH, m3 * p3.speedSq / 2 + m4
						* p4.speedSq / 2);
			}
		}

		if (Util.ASSERTS_ENABLED) {
			// aggregate all collisions to check conservation

			double totalEnergyInCollisionsAfter = 0;

			for (Collision c : collisions) {
				if (c.alreadyMerged)
					continue;

				Particle p1 = c.product1;
				Particle p2 = c.product2;

				float[] v1 = p1.velocity;
				float[] v2 = p2.velocity;

				double v1Sq = (v1[0] * v1[0] + v1[1] * v1[1] + v1[2] * v1[2]) / 2;
				double v2Sq = (v2[0] * v2[0] + v2[1] * v2[1] + v2[2] * v2[2]) / 2;

				totalEnergyInCollisionsAfter += p1.mass * v1Sq
						+ p1.particleClass.getEnergy() + p2.mass * v2Sq
						+ p2.particleClass.getEnergy();
			}

			// The static count caps these reports at ten across all calls and instances.
			if (!Util.eq(totalEnergyInCollisions, totalEnergyInCollisionsAfter)
					&& count < 10) {
				// report problem if at least slightly worrysome

				double a = totalEnergyInCollisionsAfter - totalEnergyInCollisions;
				double b = totalEnergyInCollisionsAfter + totalEnergyInCollisions;
				// This is the difference relative to the mean of both totals: 100 before and 102
				// after gives about 1.98 percent.
				double percent = 200 * a / b;

				// The first stack frame identifies the place in this method where the report is
				// made.
				System.out.print("at " + new Throwable().getStackTrace()[0]
						+ ": totalEnergyInCollisions=");
				System.out.printf("% 8.2f (%+7.2f%%),%ncollisions=%s%n",
						totalEnergyInCollisions, percent,
						Arrays.asList(collisions).toString());

				count++;
			}
		}
	}
	private static int count = 0;
}
