package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Simulation;

/**
 * Product velocities keep whatever values the transformer gave them.
 */
public class ResponseNone implements Response {
	// no response – pass through

	public void response(Collision[] collisions, Simulation s) {
		// do nothing at all
		
	}
}
