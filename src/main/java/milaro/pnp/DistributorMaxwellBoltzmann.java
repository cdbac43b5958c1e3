/*
 * Places particles like DistributorRandom, then draws each velocity component from a normal
 * distribution whose spread depends on the particle's mass and the initial temperature.
 */
package milaro.pnp;

import java.util.Random;

import milaro.exp.Experiment;
import milaro.sim.Particle;
import milaro.sim.Simulation;

/**
 * Distribute the particles uniformly (i.e. partially like DistributorRandom) in the three-dimensional space
 * and additionally distribute them randomly so their speeds follow the Maxwell-Boltzmann distribution.
 */
public class DistributorMaxwellBoltzmann implements Distributor {
    public static String  KEY_BOLTZMANN_CONSTANT = "BoltzmannConstant";
    public static float DEFAULT_BOLTZMANN_CONSTANT = 1;

    private DistributorRandom distributorRandom = new DistributorRandom();

    public void distribute(Particle[] particles, Simulation simulation) {
        distributorRandom.distributePosition(particles, simulation);

        final Experiment exp = simulation.getExperiment();
        final Random random = exp.getRandom();
        // The Boltzmann constant comes from the experiment and defaults to 1.
        final float k = exp.getFloat(KEY_BOLTZMANN_CONSTANT, DEFAULT_BOLTZMANN_CONSTANT);

        final float temperature = exp.getInitialTemperature();
        for (Particle particle : particles) {
            // Standard deviation is sqrt(k*T/m): with k = 1 and T = 4, a mass-1 particle gets 2
            // and a mass-4 particle gets 1, so heavier particles move slower.
            final float stdDev = (float) Math.sqrt(k * temperature / particle.mass);
            final float[] velocity = particle.velocity;
            velocity[0] = (float) random.nextGaussian() * stdDev;
            velocity[1] = (float) random.nextGaussian() * stdDev;
            velocity[2] = (float) random.nextGaussian() * stdDev;
        }
    }
}
