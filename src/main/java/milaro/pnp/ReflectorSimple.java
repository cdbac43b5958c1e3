/*
 * Keeps each listed particle inside the box from the origin to the cached bounds: on each axis, a
 * sphere that crosses a wall is mirrored back off it, and that velocity component is reversed.
 */
package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ReflectorSimple implements Reflector {

	public void reflect(Particle[] particles, Simulation s) {

		for (Particle p : particles) {
			float r = p.radius;
			float big = 2 * r;

			float[] x = p.position;
			float[] v = p.velocity;
			float[] bounds = s.cache.bounds;

			if (x[0] + r > bounds[0]) {
				v[0] = -v[0];
				// The center is mirrored about bounds minus radius: with bounds 10 and radius 1, x
				// 9.5 becomes 8.5.
				x[0] = 2 * bounds[0] - big - x[0];
			} else if (x[0] - r < 0) {
				v[0] = -v[0];
				x[0] = big - x[0];
			}

			if (x[1] + r > bounds[1]) {
				v[1] = -v[1];
				x[1] = 2 * bounds[1] - big - x[1];
			} else if (x[1] - r < 0) {
				v[1] = -v[1];
				x[1] = big - x[1];
			}

			if (x[2] + r > bounds[2]) {
				v[2] = -v[2];
				x[2] = 2 * bounds[2] - big - x[2];
			} else if (x[2] - r < 0) {
				v[2] = -v[2];
				x[2] = big - x[2];
			}
		}
	}

}
