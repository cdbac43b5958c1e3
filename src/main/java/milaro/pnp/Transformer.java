package milaro.pnp;

import milaro.sim.Collision;
import milaro.sim.Simulation;

/**
 * Implementations fill product1, product2 and energyDiff, which ResponseSchwab2 reads for every
 * collision not marked alreadyMerged.
 */
public interface Transformer {

	// consider all those collisions and for those, which collided,
	// apply transform reactions; store the reaction products in
	// their collision

	/**
	 * contains the accumulated number of transformations.
	 */
	String TRANSFORM_COUNT = "TransformCount";

	/**
	 * transforms according to the Collisions and stores the resulting part. and
	 * coll. in the Collisions.
	 * <p>
	 * implementations should not change Collisions' educt1, educt2 or alredyMerged
	 */
	void transform(Collision[] collisions, Simulation s);

}
