/*
 * Gives particles random non-overlapping positions inside the experiment box and independent
 * Gaussian velocity components. distribute runs the position step first and then the velocity
 * step, with a standard deviation read from the experiment; DistributorMaxwellBoltzmann calls the
 * position step on its own.
 */
package milaro.pnp;

import java.util.Random;

import milaro.Util;
import milaro.exp.Experiment;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class DistributorRandom implements Distributor {

    public static final float VOLUME_RATIO = 15;

    public static final String KEY_DISTRIBUTOR_RANDOM_STDDEV = "DistributorRandom.stdDev";
    public static final float DEFAULT_DISTRIBUTOR_RANDOM_STDDEV = 1;


    public void distribute(Particle[] particles, Simulation simulation) {
        distributePosition(particles, simulation);
        distributeVelocity(particles, simulation, simulation.getExperiment().
                        getFloat(KEY_DISTRIBUTOR_RANDOM_STDDEV, DEFAULT_DISTRIBUTOR_RANDOM_STDDEV));
    }


    public void distributePosition(Particle[] particles, Simulation simulation) {
        Experiment exp = simulation.getExperiment();
        Random random = exp.getRandom();

        // check particleVolume  <==>  boxVolume  ratio
        float boxVolume = exp.getWidth() * exp.getHeight() * exp.getDepth();
        float particlesVolume = 0;
        for (Particle particle : particles) {
            float radius = particle.radius;
            particlesVolume += radius * radius * radius;
        }

        // Rough crowding test on summed radius cubes: a 10x10x10 box holding 100 particles of
        // radius 0.5 gives 15 * 12.5 / 1000 = 0.1875 and passes; any ratio above 1 throws before
        // placement.
        float ratio = VOLUME_RATIO * particlesVolume / boxVolume;

        if (ratio > 1) {
            throw new IllegalArgumentException("Too small a box (need to enlarge by ca. " +
                    String.format("%1.1f", ratio) + " times)");
        }
        nextParticle:
        for (Particle particle : particles) {
            float radius = particle.radius;
            float[] center = particle.position;
            // Range for the center so the whole sphere fits: center = radius + nextFloat * (size -
            // 2 radius), which lies in [radius, size - radius).
            float[] bounds = {exp.getWidth() - 2 * radius,
                    exp.getHeight() - 2 * radius,
                    exp.getDepth() - 2 * radius};
            // retry until the particle overlaps none of the particles placed before it
            for (int count = 0; ; count++) {
                // Attempts 0 through 100 are allowed, so a particle gets 101 tries before
                // placement gives up with an exception.
                if (count > 100) {
                    throw new IllegalArgumentException("Not enough place for this particle: " + particle);
                }
                center[0] = radius + random.nextFloat() * bounds[0];
                center[1] = radius + random.nextFloat() * bounds[1];
                center[2] = radius + random.nextFloat() * bounds[2];
                // Only particles earlier in the array are checked: reaching the particle itself
                // means it overlaps none of them, and it is accepted; an overlap breaks out to
                // draw a new position.
                for (Particle particle2 : particles) {
                    if (particle2 == particle)
                        continue nextParticle;
                    if (particle.overlaps(particle2)) {
                        break;
                    }
                }
            }
        }

        // The verification below runs only with assertions enabled.
        if (!Util.ASSERTS_ENABLED) {
            return;
        }

        if (Util.ASSERTS_ENABLED) {
            for (Particle p : particles) {
                float r = p.radius;
                float[] center = p.position;
                float[] bounds = {exp.getWidth(), exp.getHeight(), exp.getDepth()};
                assert center[0] - r >= 0;
                assert center[0] + r <= bounds[0];
                assert center[1] - r >= 0;
                assert center[1] + r <= bounds[1];
                assert center[2] - r >= 0;
                assert center[2] + r <= bounds[2];
            }

            // overall check if no collisions with existing particles found

            DetectorSimple scd = new DetectorSimple();
            // DetectorSimple must report no collisions among the placed particles.
            Collision[] collided = scd.detect(particles, simulation);
            assert collided.length == 0;
        }
    }


    public void distributeVelocity(Particle[] particles, Simulation simulation, float stdDev) {
        Random random = simulation.getExperiment().getRandom();
        for (Particle particle : particles) {
            float[] velocity = particle.velocity;
            // Every particle gets the same standard deviation regardless of mass.
            velocity[0] = (float) random.nextGaussian() * stdDev;
            velocity[1] = (float) random.nextGaussian() * stdDev;
            velocity[2] = (float) random.nextGaussian() * stdDev;
        }
    }
}
