package milaro.pnp;

import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Implementations move each given particle back toward the box [0, bounds] on every axis.
 */
public interface Reflector {

	// reflects all those, which collided on the actual wall.
	void reflect(Particle[] outOfBounds, Simulation s);

}
