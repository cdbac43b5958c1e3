/*
 * Builds small experiments whose properties name the plug-and-play step classes, creates the steps
 * through Simulation's factory methods and runs them in a fixed loop. experiment() always sets
 * DistributorRandom and DetectorSimple and then adds one more property naming the step under test,
 * which can override either of them. run() adds the initial particles and distributes them. It
 * then repeats position, time, reflect, measure, detect, merge, transform, response and decay.
 * Other tests build collisions by hand to check single steps. Each simulation writes a binary log
 * under the temporary directory, and every test closes its logger.
 */
package milaro.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.Dialogs;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.pnp.Decayer;
import milaro.pnp.DecayerSimple;
import milaro.pnp.DecayerWithEnergy;
import milaro.pnp.Detector;
import milaro.pnp.DetectorPartitionized;
import milaro.pnp.DetectorSimple;
import milaro.pnp.Distributor;
import milaro.pnp.Merger;
import milaro.pnp.MergerEnergyConservation;
import milaro.pnp.Reflector;
import milaro.pnp.Response;
import milaro.pnp.ResponseLV;
import milaro.pnp.Transformer;
import milaro.pnp.TransformerSimple;

/** The plug-and-play steps that experiment properties name, and the pipeline that runs them. */
class PlugAndPlayTest {

    /**
     * Each row is a property key followed by the class names under milaro.pnp that may be set for
     * it.
     */
    static final String[][] STEPS = {
        { "Distributor", "DistributorNone", "DistributorRandom", "DistributorMaxwellBoltzmann" },
        { "Reflector", "ReflectorSimple", "ReflectorThrough" },
        { "Detector", "DetectorNone", "DetectorSimple", "DetectorPartitionized" },
        { "Merger", "MergerSimple", "MergerEnergyConservation" },
        { "Transformer", "TransformerNone", "TransformerSimple" },
        { "Response", "ResponseNone", "ResponseSchwab", "ResponseSchwab2", "ResponseLV", "ResponseFunnySticky" },
        { "Decayer", "DecayerNone", "DecayerSimple", "DecayerWithEnergy" },
    };

    /** A crowded box in which A+A merge to B, A+B transform to B+A and B decays to A+A. */
    static Experiment experiment(File dir, String key, String step) throws Exception {
        // Same as below, with no extra properties.
        return experiment(dir, key, step, "");
    }

    /**
     * The tested step's property comes after the defaults, so for Distributor or Detector the key
     * appears twice; the test below expects the later value to be the one created.
     */
    static Experiment experiment(File dir, String key, String step, String properties) throws Exception {
        return new Experiment(new StringReader(milaro.file.ExperimentFileTest.HEAD
                + "Description='pnp' InitialTemperature='5' TimeStep='1' RandomSeed='3' Width='6' Height='6' Depth='6' Color='#fff'>"
                + "<ParticleClass Name='A' InitialCount='20' Radius='0.5' Mass='1' Energy='1' Color='#f00'/>"
                + "<ParticleClass Name='B' InitialCount='10' Radius='0.5' Mass='2' Energy='3' Color='#0f0'/>"
                + "<Reaction Description='m' ReactionType='Merge'><Reagent Name='A'/><Reagent Name='A'/><Reagent Name='B'/></Reaction>"
                + "<Reaction Description='t' ReactionType='Transform'><Reagent Name='A'/><Reagent Name='B'/><Reagent Name='B'/><Reagent Name='A'/></Reaction>"
                + "<Reaction Description='d' Probability='0.5' ReactionType='Decay'><Reagent Name='B'/><Reagent Name='A'/><Reagent Name='A'/></Reaction>"
                + "<Property Key='BinaryLog' Value='" + new File(dir, "pnp.binlog").getPath() + "'/>"
                + "<Property Key='Distributor' Value='milaro.pnp.DistributorRandom'/>"
                + "<Property Key='Detector' Value='milaro.pnp.DetectorSimple'/>"
                + "<Property Key='" + key + "' Value='milaro.pnp." + step + "'/>" + properties + "</Experiment>"));
    }

    /**
     * Creates the steps as Mediator.setExperiment does and runs them in the order of
     * Mediator.display for a number of time steps. Gives the class names of the steps.
     */
    static List<String> run(Simulation simulation, int steps) throws InterruptedException {
        for (ParticleClass pc : simulation.getExperiment().getParticleClasses().values()) {
            for (int i = 0; i < pc.getInitialCount(); i++) {
                simulation.addParticle(simulation.createParticle(pc));
            }
        }
        // All seven steps are created before any of them runs, so a class that cannot be loaded
        // fails here, not in the middle of the loop.
        Distributor distributor = simulation.createParticleDistributor();
        Reflector reflector = simulation.createWallReflector();
        Detector detector = simulation.createCollisionDetector();
        Merger merger = simulation.createReactionMerger();
        Transformer transformer = simulation.createReactionTransformer();
        Response response = simulation.createCollisionResponse();
        Decayer decayer = simulation.createParticleDecayer();
        distributor.distribute(simulation.getParticles(), simulation);
        Positioner positioner = new Positioner();
        // This first updateTime starts the running time that getRunningTime reports.
        simulation.updateTime();
        for (int i = 0; i < steps; i++) {
            // Sleeps so that successive updateTime calls see time pass.
            Thread.sleep(2);
            // The array is taken once per step for positioning through detection; the decayer gets
            // a fresh array, because merges and transforms can change the particles.
            Particle[] particles = simulation.getParticles();
            positioner.position(particles, simulation);
            simulation.updateTime();
            reflector.reflect(particles, simulation);
            simulation.measure();
            // The same collision array goes through merge, transform and response, in that order.
            Collision[] collisions = detector.detect(particles, simulation);
            merger.merge(collisions, simulation);
            transformer.transform(collisions, simulation);
            response.response(collisions, simulation);
            decayer.decay(simulation.getParticles(), simulation);
        }
        List<String> names = new ArrayList<String>();
        // Class names in pipeline order, so the caller can check which implementation a property
        // chose.
        for (Object step : new Object[] { distributor, reflector, detector, merger, transformer, response, decayer }) {
            names.add(step.getClass().getName());
        }
        return names;
    }

    @Test
    void everyNamedStepIsCreatedAndRuns(@TempDir File dir) throws Exception {
        // Each step class gets its own simulation and experiment and runs 30 steps.
        for (String[] steps : STEPS) {
            for (int i = 1; i < steps.length; i++) {
                Simulation simulation = new Simulation();
                simulation.setExperiment(experiment(dir, steps[0], steps[i]));
                // The chosen class must be among those created, which shows the property was read.
                assertTrue(run(simulation, 30).contains("milaro.pnp." + steps[i]), steps[i]);
                // DistributorNone leaves every particle at rest on one spot, where DecayerSimple decays them
                for (Particle p : simulation.getParticles()) {
                    for (int axis = 0; axis < 3; axis++) {
                        assertFalse(Float.isNaN(p.position[axis]) || Float.isNaN(p.velocity[axis]), steps[i] + " " + p);
                    }
                }
                simulation.getLogger().close();
            }
        }
    }

    @Test
    void reactionsChangeTheParticles(@TempDir File dir) throws Exception {
        Simulation simulation = new Simulation();
        simulation.setExperiment(experiment(dir, "Transformer", "TransformerSimple"));
        run(simulation, 60);
        simulation.getLogger().close();
        // the running time counts from the first update, as Mediator shows it
        assertEquals("00:00", String.format("%1$tH:%1$tM", simulation.getRunningTime()));
        int a = 0, b = 0;
        for (Particle p : simulation.getParticles()) {
            // Any particle not of class A counts as B, the only other class.
            if (p.particleClass.getName().equals("A")) a++; else b++;
        }
        // merges take two A for one B, decays give two A for one B: the total changes
        assertNotEquals(30, a + b);
        // every particle stays in the box
        for (Particle p : simulation.getParticles()) {
            for (int axis = 0; axis < 3; axis++) {
                assertTrue(p.position[axis] >= 0 && p.position[axis] <= 6, "" + p);
            }
        }
        // each decay of B --> A + A adds one particle and one to DecayCount
        for (Decayer decayer : new Decayer[] { new DecayerSimple(), new DecayerWithEnergy() }) {
            for (int i = 0; i < 20; i++) {
                // Twenty fresh B particles, each with the decay probability of 0.5 that the
                // experiment gives.
                simulation.addParticle(simulation.createParticle(simulation.getExperiment().getParticleClass("B")));
            }
            int particles = simulation.getTotalParticleCount();
            // DECAY_COUNT is read before decaying, so that its change can be matched to the growth
            // in particles.
            int decays = (Integer) simulation.getProperty(Decayer.DECAY_COUNT);
            decayer.decay(simulation.getParticles(), simulation);
            int decayed = simulation.getTotalParticleCount() - particles;
            assertTrue(decayed > 0, decayer.toString());
            assertEquals(decays + decayed, simulation.getProperty(Decayer.DECAY_COUNT), decayer.toString());
        }
    }

    @Test
    void detectorSimpleFindsEachOverlapOnce(@TempDir File dir) throws Exception {
        Simulation simulation = new Simulation();
        Experiment experiment = experiment(dir, "Distributor", "DistributorNone");
        simulation.setExperiment(experiment);
        Particle[] p = new Particle[4];
        for (int i = 0; i < p.length; i++) {
            p[i] = simulation.createParticle(experiment.getParticleClass(0));
            // x is 1, 1.6, 2.2 and 2.8: neighbours are 0.6 apart, less than the radius sum of 1.0,
            // and particles one apart are 1.2 apart.
            p[i].position[0] = 1 + i * 0.6f;   // neighbours overlap, others don't
            p[i].position[1] = p[i].position[2] = 1;
        }
        Collision[] collisions = new DetectorSimple().detect(p, simulation);
        // Pairs 0-1, 1-2 and 2-3 all overlap, yet only 0-1 and 2-3 are returned, because a
        // particle already in a collision is not paired again.
        assertEquals(2, collisions.length);
        assertSame(p[0], collisions[0].educt1);
        assertSame(p[1], collisions[0].educt2);
        assertSame(p[2], collisions[1].educt1);
        assertSame(p[3], collisions[1].educt2);
        // p3 at x = 5 is 2.2 from p2, so only the 0-1 collision remains.
        p[3].position[0] = 5;
        assertEquals(1, new DetectorSimple().detect(p, simulation).length);
        simulation.getLogger().close();
    }

    /**
     * Places a particle on the line y = z = 1 with all three velocity components equal to v, so
     * speedSq is 3v²; it is added to the simulation as well as returned.
     */
    static Particle particle(Simulation simulation, String particleClass, float x, float v) {
        Particle p = simulation.createParticle(simulation.getExperiment().getParticleClass(particleClass));
        p.position[0] = x;
        p.position[1] = p.position[2] = 1;
        p.velocity[0] = p.velocity[1] = p.velocity[2] = v;
        p.speedSq = 3 * v * v;
        simulation.addParticle(p);
        return p;
    }

    @Test
    void collisionStepsHandleEveryCollision(@TempDir File dir) throws Exception {
        Simulation simulation = new Simulation();
        simulation.setExperiment(experiment(dir, "Distributor", "DistributorNone"));
        // A + A --> B with momenta that cancel: the product gets the energy in some direction
        Collision headOn = new Collision(particle(simulation, "A", 1, 2), particle(simulation, "A", 1.5f, -2));
        new MergerEnergyConservation().merge(new Collision[] { headOn }, simulation);
        assertTrue(headOn.alreadyMerged);
        Particle b = simulation.getParticles()[0];
        float speedSq = b.velocity[0] * b.velocity[0] + b.velocity[1] * b.velocity[1] + b.velocity[2] * b.velocity[2];
        // Each A has speedSq 12 and mass 1, so the kinetic energy in is 2 × ½ × 12 = 12. Class
        // energies give 1 + 1 − 3 = −1, leaving 11 for B of mass 2, so its speed squared is 2 × 11
        // / 2 = 11.
        assertEquals(2 * (12 - 1) / b.mass, speedSq, 1e-3, "" + b);
        // Removed so that it plays no part in the next cases.
        simulation.removeParticle(b);

        // A + B --> B + A: an educt taken by an earlier collision skips only its own collision
        Particle a1 = particle(simulation, "A", 1, 1);
        // The first two collisions share a1: the first transforms it and the second is skipped.
        // The third has its own educts, so two transforms are counted.
        Collision[] collisions = {
            new Collision(a1, particle(simulation, "B", 1.5f, 0)),
            new Collision(a1, particle(simulation, "B", 0.5f, 0)),
            new Collision(particle(simulation, "A", 4, 1), particle(simulation, "B", 4.5f, 0)),
        };
        new TransformerSimple().transform(collisions, simulation);
        assertEquals(2, simulation.getProperty(Transformer.TRANSFORM_COUNT));
        // The third collision's first product is a B, from A + B --> B + A.
        assertEquals("B", collisions[2].product1.particleClass.getName());

        // ResponseLV gives the pair its random velocities, each component in [0, mass)
        Collision pair = new Collision(particle(simulation, "A", 1, -5), particle(simulation, "A", 1.5f, 5));
        new ResponseLV().response(new Collision[] { pair }, simulation);
        for (Particle p : new Particle[] { pair.product1, pair.product2 }) {
            for (int axis = 0; axis < 3; axis++) {
                assertTrue(p.velocity[axis] >= 0 && p.velocity[axis] < p.mass, "" + p);
            }
        }
        simulation.getLogger().close();
    }

    @Test
    void detectorPartitionizedKeepsEachParticleInItsCell(@TempDir File dir) throws Exception {
        Simulation simulation = new Simulation();
        // COUNT_PER_PARTITION is set to 1, so the 6-wide box is cut into more than one cell.
        simulation.setExperiment(experiment(dir, "Detector", "DetectorPartitionized",
                "<Property Key='" + DetectorPartitionized.COUNT_PER_PARTITION + "' Value='1'/>"));
        run(simulation, 10);
        // the steps after the detector move particles and add products; a further call sorts them again
        simulation.createCollisionDetector().detect(simulation.getParticles(), simulation);
        Partition[][][] partitions = simulation.getPartitions();
        assertTrue(partitions.length > 1);
        for (Particle p : simulation.getParticles()) {
            int[] cell = { p.partition.ix, p.partition.iy, p.partition.iz };
            int[] cells = { partitions.length, partitions[0].length, partitions[0][0].length };
            for (int axis = 0; axis < 3; axis++) {
                // A cell index along an axis is floor(position × cells / 6), 6 being the box size;
                // with 4 cells, x = 2.0 gives floor(1.33) = 1.
                assertEquals((int) Math.floor(p.position[axis] * cells[axis] / 6), cell[axis], "" + p);
            }
        }
        simulation.getLogger().close();
    }

    @Test
    void unknownStepShowsTheProblem(@TempDir File dir) throws Exception {
        Simulation simulation = new Simulation();
        simulation.setExperiment(experiment(dir, "Merger", "MergerNowhere"));
        try (Dialogs dialogs = new Dialogs(0)) {
            // MergerNowhere names no class, so the factory throws SimulationPNPException wrapping
            // a ClassNotFoundException and shows a dialog with this title.
            SimulationPNPException e = assertThrows(SimulationPNPException.class, simulation::createReactionMerger);
            assertTrue(e.getCause() instanceof ClassNotFoundException);
            assertTrue(dialogs.saw("Simulation Plug-and-Play Problem"));
        }
        simulation.getLogger().close();
    }
}
