/*
 * Writes a short binary log through a real Simulation and reads it back in two ways: Main run with
 * -tail, which prints each record as tab-separated lines, and ViewDataModel's lists. experiment()
 * builds a three-class experiment whose BinaryLog property points at the given file. writeLog()
 * fills that log with one measurement and two snapshots, then a closing Note, so readers can wait
 * for that Note. For the whole class the default time zone is moved away from UTC, so the time
 * checks show that logged times are UTC.
 */
package milaro.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.Dialogs;
import milaro.app.Main;
import milaro.app.gui.ViewDataModel;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.sim.Simulation;

/** The binary log as Simulation writes it, read back by BinaryLogRetriever (-tail) and ViewDataModel. */
public class BinaryLogTest {

    /**
     * Classes A, B and C start with 3, 1 and 0 particles, so the log records four particles; with
     * HistogramSize 4 the readers below see five intervals.
     */
    public static Experiment experiment(File log) throws Exception {
        return new Experiment(new StringReader(ExperimentFileTest.HEAD
                + "Description='log' TimeStep='1' Width='10' Height='10' Depth='10' Color='#fff'>"
                + "<ParticleClass Name='A' InitialCount='3' Radius='0.5' Mass='1' Energy='1' Color='#f00'/>"
                + "<ParticleClass Name='B' InitialCount='1' Radius='0.5' Mass='2' Energy='1' Color='#0f0'/>"
                + "<ParticleClass Name='C' InitialCount='0' Radius='0.5' Mass='1' Energy='1' Color='#00f'/>"
                + "<Property Key='BinaryLog' Value='" + log.getPath() + "'/>"
                + "<Property Key='Distributor' Value='milaro.pnp.DistributorRandom'/>"
                + "<Property Key='HistogramSize' Value='4'/></Experiment>"));
    }

    /** Writes a start record, one measurement and snapshots of four and of three particles. */
    public static void writeLog(Experiment experiment) {
        // There is no Mediator here: one particle is created per initial count, and the
        // Distributor named in the experiment places them.
        Simulation simulation = new Simulation();
        simulation.setExperiment(experiment);
        for (ParticleClass pc : experiment.getParticleClasses().values()) {
            for (int i = 0; i < pc.getInitialCount(); i++) {
                simulation.addParticle(simulation.createParticle(pc));
            }
        }
        simulation.createParticleDistributor().distribute(simulation.getParticles(), simulation);
        simulation.updateTime();
        simulation.measure();
        simulation.saveSnapshot();
        // Removing the first particle makes the second snapshot hold three particles, which the
        // readers can tell apart from the first.
        simulation.removeParticle(simulation.getParticles()[0]);
        simulation.saveSnapshot();
        // The Note is the last record, and every reader waits for it; closing the logger then ends
        // the file.
        simulation.getLogger().writeProperty("Note", "done");
        simulation.getLogger().close();
    }

    static TimeZone zone = TimeZone.getDefault();

    /** The log's times are UTC, whatever the machine's zone. */
    @BeforeAll
    static void awayFromUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
    }

    @AfterAll
    static void backToTheZone() {
        TimeZone.setDefault(zone);
    }

    /** The first time in the text, labelled UTC, is now. */
    static void assertUtcNow(String text) {
        // Matches an ISO local date-time with milliseconds directly followed by UTC; the lookahead
        // keeps UTC out of the group, so LocalDateTime.parse accepts it.
        Matcher m = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(?=UTC)").matcher(text);
        assertTrue(m.find(), text);
        long then = LocalDateTime.parse(m.group()).toInstant(ZoneOffset.UTC).toEpochMilli();
        // Must be within a minute of now; at +05:30, a time written in local time would be off by
        // five and a half hours.
        assertTrue(Math.abs(System.currentTimeMillis() - then) < 60000, m.group());
    }

    @Test
    void tailPrintsEveryRecord(@TempDir File dir) throws Exception {
        File log = new File(dir, "test.binlog");
        File xml = new File(dir, "log.xml");
        Experiment experiment = experiment(log);
        // -tail reads the experiment from this XML file and the log from the path given after it.
        ExperimentSaver.saveAsXML(experiment, xml);
        writeLog(experiment);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured by swapping System.out, and autoflush makes each printed line visible
        // to the polling below.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] { "-tail", xml.getPath(), log.getPath() });
            // Polled because the tail prints as it reads; the Note marks the end of the log.
            assertTrue(Dialogs.await(() -> out.toString().contains("PROPERTY\t")
                    && out.toString().contains("\tNote\tdone")), out.toString());
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        assertTrue(text.startsWith("LOG_FILE_START\t"), text);
        assertUtcNow(text);
        // One line per class with its initial count, in the order A, B, C.
        assertTrue(text.contains("PARTICLECLASS\tA\t3\nPARTICLECLASS\tB\t1\nPARTICLECLASS\tC\t0\n"), text);
        assertTrue(text.contains("\tParticleCount\t4\n"), text);
        assertTrue(text.contains("\tTemperature\t"), text);
        // A histogram header ending in 5 is followed by exactly five interval lines.
        assertTrue(text.matches("(?s).*HISTOGRAM\t[^\n]*\t5\n(INTERVAL\t\\d+\n){5}.*"), text);
        // The snapshot of four lists four particle lines, each of class A or B with six numbers,
        // before the snapshot of three; C has no particles.
        assertTrue(text.matches("(?s).*SNAPSHOT\t[^\n]*\t4\n(PARTICLE\t[AB](\t[-0-9.E]+){6}\n){4}SNAPSHOT\t[^\n]*\t3\n.*"), text);
        assertFalse(text.contains("ERROR"), text);

    }

    @Test
    void viewDataModelReadsTheMeasurements(@TempDir File dir) throws Exception {
        File log = new File(dir, "test.binlog");
        Experiment experiment = experiment(log);
        writeLog(experiment);
        ViewDataModel model = new ViewDataModel(experiment);
        assertTrue(Dialogs.await(() -> model.getOtherDataText().contains("\tNote\tdone")), model.getOtherDataText());
        // Counts per class in the order A, B, C, from the one measurement.
        assertArrayEquals(new int[] { 3, 1, 0 }, model.getParticleData().get(0).counts);
        assertEquals(4, model.getParticleData().get(0).totalCount);
        assertEquals(1, model.getTemperatures().size());
        assertEquals(1, model.getPressures().size());
        assertEquals(5, model.getHistograms().get(0).histogram.length);
        // The second snapshot's particle count appears in the other-data text.
        assertTrue(model.getOtherDataText().contains("Snapshot ParticleCount\t3"), model.getOtherDataText());
        assertFalse(model.getOtherDataText().contains("ERROR"), model.getOtherDataText());
        assertUtcNow(model.getOtherDataText());
    }
}
