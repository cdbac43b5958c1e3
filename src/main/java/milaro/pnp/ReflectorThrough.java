/*
 * On each axis, a particle that pokes past a wall is moved so that it touches the opposite wall
 * instead, and its velocity is left unchanged.
 */
package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

public class ReflectorThrough implements Reflector {

	// makes particles go through the bounds (and reemerge at the other side)

	public void reflect(Particle[] particles, Simulation s) {

		for (Particle p : particles) {
			float r = p.radius;

			float[] x = p.position;
			float[] bounds = s.cache.bounds;

			if (x[0] + r > bounds[0]) {
				// With bounds 10 and radius 1, x 9.5 becomes 1, the lowest center value that is
				// still inside the box.
				x[0] = 0 + r;
			} else if (x[0] - r < 0) {
				x[0] = bounds[0] - r;
			}

			if (x[1] + r > bounds[1]) {
				x[1] = 0 + r;
			} else if (x[1] - r < 0) {
				x[1] = bounds[1] - r;
			}

			if (x[2] + r > bounds[2]) {
				x[2] = 0 + r;
			} else if (x[2] - r < 0) {
				x[2] = bounds[2] - r;
			}
		}
	}

}
