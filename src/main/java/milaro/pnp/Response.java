package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Simulation;

/**
 * Implementations set product velocities for collisions not marked alreadyMerged.
 */
public interface Response {
	/** property key storing the partner a particle has already responded to. */
	String RESPONSE_DONE_WITH = "ResponseDoneWith";

	void response(Collision[] collisions, Simulation s);
}
