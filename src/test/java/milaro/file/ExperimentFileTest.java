/*
 * Tests reading, validation and saving of experiment XML files. Reading goes through the
 * Experiment constructor on a string or a file. The schema test feeds variants of a minimal valid
 * header and expects BadExperimentFileException for each one. The round-trip test saves with
 * ExperimentSaver and compares the string form of the reloaded experiment. HEAD is shared with the
 * other test classes, so they can build experiments in the schema's namespace.
 */
package milaro.file;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.exp.Experiment;
import milaro.exp.Reaction;

/** Experiment files: read and validated by EasyXML against the schema, written by ExperimentSaver. */
public class ExperimentFileTest {

    /**
     * Opens the Experiment start tag with its namespace and leaves it unclosed, so each caller
     * appends the attributes and the closing '>' or '/>'.
     */
    public static final String HEAD = "<?xml version='1.0'?><Experiment xmlns='http://milaro.yce.ch/experiment.xsd' ";

    static Experiment read(String xml) throws BadExperimentFileException {
        return new Experiment(new StringReader(xml));
    }

    @Test
    void defaultExperimentIsReadWithEveryReactionType() throws Exception {
        // Read relative to the working directory, so the test must run from the project root.
        Experiment e = new Experiment(new FileReader("SampleExperiments/DefaultExperiment.xml"));
        assertEquals("Default Experiment", e.getDescription());
        assertEquals(3, e.getParticleClassesCount());
        assertEquals(20f, e.getWidth());
        // The default file sets no RandomSeed.
        assertFalse(e.hasRandomSeed());
        assertEquals(new Color(0x33, 0x66, 0xaa), e.getColor());
        assertEquals(Reaction.ReactionType.Merge, e.getReactions().get(0).getReactionType());
        assertEquals(Reaction.ReactionType.Transform, e.getReactions().get(1).getReactionType());
        assertEquals(Reaction.ReactionType.Decay, e.getReactions().get(2).getReactionType());
        assertEquals("milaro.pnp.DistributorMaxwellBoltzmann", e.getString("Distributor"));
        // A class equals neither null nor the string of its name.
        assertFalse(e.getParticleClass(0).equals(null) || e.getParticleClass(0).equals("A"));
        // the packed resource is the same file
        assertEquals(new String(Files.readAllBytes(new File("SampleExperiments/DefaultExperiment.xml").toPath())),
                new String(milaro.app.Main.class.getResourceAsStream("DefaultExperiment.xml").readAllBytes()));
    }

    @Test
    void schemaRefusesWhatTheReadersCannotTake() {
        // A minimal valid header; the bad cases below change one thing each.
        String ok = "Description='d' TimeStep='1' Width='1' Height='1' Depth='1' Color='#fff'>";
        // A colour may also be three components in parentheses, each from 0 to 1.
        assertDoesNotThrow(() -> read(HEAD + ok + "<ParticleClass Name='A' InitialCount='1' Radius='0.1' Mass='1' Energy='1' Color='(1 0.5 0)'/></Experiment>"));
        // Of the two reaction cases, the first has a ReactionType the schema lacks and the second
        // is a Merge with a single reagent.
        String[] bad = {
            HEAD + "TimeStep='1' Width='1' Height='1' Depth='1' Color='#fff'/>",                 // no Description
            HEAD + ok.replace("TimeStep='1'", "TimeStep='NaN'") + "</Experiment>",              // not a finite number
            HEAD + ok.replace("#fff", "#ffff") + "</Experiment>",                               // not a colour
            HEAD + ok.replace("#fff", "(2 0 0)") + "</Experiment>",                             // component above 1
            HEAD + ok + "<Other/></Experiment>",                                                // unknown element
            HEAD + ok.replace(">", " Speed='1'>") + "</Experiment>",                            // unknown attribute
            HEAD + ok + "<Reaction Description='r' ReactionType='Fuse'><Reagent Name='A'/><Reagent Name='A'/><Reagent Name='A'/></Reaction></Experiment>",
            HEAD + ok + "<Reaction Description='r' ReactionType='Merge'><Reagent Name='A'/></Reaction></Experiment>",
            "<Experiment Description='d' TimeStep='1' Width='1' Height='1' Depth='1' Color='#fff'/>", // no namespace
            "not xml",
        };
        for (String xml : bad) {
            // The XML is the failure message, so an accepted case shows which input it was.
            assertThrows(BadExperimentFileException.class, () -> read(xml), xml);
        }
    }

    @Test
    void savedExperimentLoadsBackTheSame(@TempDir File dir) throws Exception {
        // Quotes, angle brackets, an ampersand and non-ASCII letters in the description test that
        // the saver escapes and encodes them.
        Experiment e = read(HEAD + "Description='It&apos;s &lt;new&gt; &amp; &quot;hot&quot; über Ω' InitialTemperature='2.5' TimeStep='0.5'"
                + " RandomSeed='7' Width='10' Height='11' Depth='12' Color='#102030'>"
                + "<ParticleClass Name='A' InitialCount='3' Radius='0.5' Mass='1' Energy='4' Color='#f00'/>"
                + "<ParticleClass Name='B b' InitialCount='0' Radius='1' Mass='2' Energy='9' Color='#00ff00'/>"
                + "<Reaction Description='merge' Probability='0.25' ReactionType='Merge' ActivationEnergy='1.5'>"
                + "<Reagent Name='A'/><Reagent Name='A'/><Reagent Name='B b'/></Reaction>"
                + "<Reaction Description='decay' ReactionType='Decay'><Reagent Name='B b'/><Reagent Name='A'/><Reagent Name='A'/></Reaction>"
                + "<Property Key='Detector' Value='milaro.pnp.DetectorSimple'/></Experiment>");
        File file = new File(dir, "saved.xml");
        ExperimentSaver.saveAsXML(e, file);
        // Read here with FileReader's default charset, and below by the XML parser according to
        // the file's declaration; the two results agreeing shows that the two encodings match.
        Experiment back = new Experiment(new FileReader(file));
        assertEquals(e.toString(), back.toString());
        assertEquals("It's <new> & \"hot\" über Ω", back.getDescription());
        // the file is what its XML declaration says
        assertEquals(back.getDescription(), DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement().getAttribute("Description"));
        assertEquals(7, back.getRandomSeed());
        assertEquals(new Color(0x10, 0x20, 0x30), back.getColor());
        // The decay reaction has no Probability attribute and loads back with 1.
        assertEquals(1f, back.getReactions().get(1).getProbability());
        // The educt comes first among the reagents and the products after it, so the decay reads B
        // b --> A + A.
        assertEquals("B b --> A + A", back.getReactions().get(1).getEquation());

        // With no RandomSeed, the saved file must not gain one either.
        Experiment unseeded = read(HEAD + "Description='d' TimeStep='1' Width='1' Height='1' Depth='1' Color='#fff'/>");
        ExperimentSaver.saveAsXML(unseeded, file);
        assertFalse(new Experiment(new FileReader(file)).hasRandomSeed());
    }
}
