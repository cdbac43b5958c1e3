package milaro.pnp;

import java.util.Random;
import java.util.Set;

import milaro.exp.ParticleClass;
import milaro.exp.Reaction;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public class DecayerSimple implements Decayer {

    public void decay(Particle[] particles, Simulation simulation) {
        Random random = simulation.getExperiment().getRandom();

        int count = 0;
        for (Particle particle : particles) {
            ParticleClass particleClass = particle.particleClass;
            Set<Reaction> decayReactions = particleClass.getDecayReactions();
            if (!decayReactions.isEmpty()) {
                // One draw per particle walks the reactions, subtracting each probability. With
                // 0.2 and 0.3 and a draw of 0.35, the first fails, leaving 0.15, and the second is
                // chosen. Draws above the summed probabilities cause no decay.
                float probability = random.nextFloat();
                for (Reaction decay : decayReactions) {
                    if (decay.getProbability() >= probability) {
                        final Particle p1 = simulation.createParticle(decay.getProduct1());
                        final Particle p2 = simulation.createParticle(decay.getProduct2());
                        // The educt leaves the simulation and both products enter it before their
                        // motion is set.
                        simulation.removeParticle(particle);
                        simulation.addParticles(p1, p2);
                        decay(particle, p1, p2, random);
                        ++count;
                        // a particle decays at most once
                        break;
                    }
                    probability -= decay.getProbability();
                }
            }
        }

        // save the decay count
        int oldCount = (Integer) simulation.getProperty(DECAY_COUNT);
        simulation.putProperty(DECAY_COUNT, oldCount + count);
    }

    /**
     * 1. position
     *
     * - inherit the educt's position
     *
     * 2. speed
     *
     * - add / subtract a random direction scaled by the educt's speed
     * - inherit energy of educt = 1/2 m speed^2
     *
     */
    private static void decay(Particle educt, Particle p1, Particle p2, Random random) {

        // 1.

        p1.position[0] = educt.position[0];
        p1.position[1] = educt.position[1];
        p1.position[2] = educt.position[2];
        p2.position[0] = educt.position[0];
        p2.position[1] = educt.position[1];
        p2.position[2] = educt.position[2];

        // 2.

        float nX = 2 * random.nextFloat() - 1;
        float nY = 2 * random.nextFloat() - 1;
        float nZ = 2 * random.nextFloat() - 1;

        final float n1 = (float) Math.sqrt(nX*nX + nY*nY + nZ*nZ);
        nX /= n1;
        nY /= n1;
        nZ /= n1;

        final float[] ve = educt.velocity;
        final float[] vp1 = p1.velocity;
        final float[] vp2 = p2.velocity;
        final float vSq = ve[0]*ve[0] + ve[1]*ve[1] + ve[2]*ve[2];

        // The products start at the educt velocity plus and minus the educt speed along that
        // direction.
        final float v = (float)Math.sqrt(vSq);
        vp1[0] = ve[0] + v * nX;
        vp1[1] = ve[1] + v * nY;
        vp1[2] = ve[2] + v * nZ;

        vp2[0] = ve[0] - v * nX;
        vp2[1] = ve[1] - v * nY;
        vp2[2] = ve[2] - v * nZ;

        // scale vp1 and vp2 to satisfy conservation of energy:
        //    m1/2 * |v1|^2 + m2/2 * |v2|^2  =  m-educt/2 * |v|^2

        float vp1Sq = vp1[0]*vp1[0] + vp1[1]*vp1[1] + vp1[2]*vp1[2];
        float vp2Sq = vp2[0]*vp2[0] + vp2[1]*vp2[1] + vp2[2]*vp2[2];
        // Common factor so that the products' total kinetic energy equals the educt's. With educt
        // mass 2 and velocity (1,0,0), direction (0,1,0) and product masses 1, the squared speeds
        // are 2 each. factorSq = 2*1/(2+2) = 0.5, so each product ends at speed 1 and energy 1/2.
        // An educt at rest leaves both products at rest.
        final float factorSq = (vSq == 0) ? 0 : educt.mass * vSq
                / (       p1.mass * vp1Sq+        p2.mass * vp2Sq);
        final float factor = (float) Math.sqrt(factorSq);
        vp1[0] *= factor;
        vp1[1] *= factor;
        vp1[2] *= factor;
        vp2[0] *= factor;
        vp2[1] *= factor;
        vp2[2] *= factor;
    }
}
