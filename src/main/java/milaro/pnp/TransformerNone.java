package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Simulation;

/**
 * a transformer that does nothing.
 * 
 * use to disable transformations.
 */
public class TransformerNone implements Transformer {

	/**
	 * Collisions keep their previous products and energyDiff, and TRANSFORM_COUNT is not updated.
	 */
	public void transform(Collision[] collisions, Simulation s) {
		// nothing to do here
	}

}
