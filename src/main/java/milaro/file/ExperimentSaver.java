package milaro.file;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;

/**
 * Saves an Experiment class to a given file.
 * 
 */
public class ExperimentSaver {

	/**
	 * Writes the given experiment to the given file in compliance with
	 * the milaro XML format (a.k.a. valid milaro experiment file).
	 * 
	 * @param experiment
	 * @param file
	 * @throws IOException
	 */
	public static void saveAsXML(Experiment experiment, File file) throws IOException {
		// The bytes are ISO-8859-1, as the XML declaration says. The writer is closed even when a
		// write fails.
		BufferedWriter bw = new BufferedWriter(new FileWriter(file, StandardCharsets.ISO_8859_1));
		try {
			// The root start tag is left open here. The attribute writes below complete it, and the
			// '>' comes after Color.
			bw.write(
"<?xml version='1.0' encoding='ISO-8859-1'?>\n" +
"<!--\n" +
"                          s a c e s\n" +
"        Simple Artificial Chemistry Experiment System\n" +
"\n" +
"   A semester project Summer 2005 and a diploma project 2006\n" +
"             Berne University of Applied Sciences\n" +
"     HTI School of Engineering and Information Technology\n" +
"               Jordan Miller, Casey Brooks\n" +
"\n" +
"-->\n" +
"<Experiment\n" +
"  xmlns='http://milaro.yce.ch/experiment.xsd'\n"
			);
			bw.write("  Description='");
			bw.write(escape(experiment.getDescription()));
			bw.write("'\n");
			bw.write("  InitialTemperature='");
			// Numbers are written with Java's default string conversion, for example 0.5f becomes
			// "0.5".
			bw.write(experiment.getInitialTemperature()+"");
			bw.write("'\n");
			bw.write("  TimeStep='");
			bw.write(experiment.getTimestep()+"");
			bw.write("'\n");
			// RandomSeed is omitted entirely when the experiment has no seed.
			if (experiment.hasRandomSeed()) {
				bw.write("  RandomSeed='");
				bw.write(experiment.getRandomSeed()+"");
				bw.write("'\n");
			}
			bw.write("  Width='");
			bw.write(experiment.getWidth()+"");
			bw.write("'\n");
			bw.write("  Height='");
			bw.write(experiment.getHeight()+"");
			bw.write("'\n");
			bw.write("  Depth='");
			bw.write(experiment.getDepth()+"");
			bw.write("'\n");
			bw.write("  Color='");
			bw.write(toString(experiment.getColor()));
			bw.write("'>\n");
			// Particle classes are written before reactions, whose Reagent elements refer to them by
			// name.
			for (int i=0; i < experiment.getParticleClassesCount(); i++)
				save(experiment.getParticleClass(i), bw);
			for (Reaction reaction : experiment.getReactions())
				save(reaction, bw);
			for (String key : experiment.getProperties().keySet()) {
				bw.write("  <Property\n");
				bw.write("    Key='"); bw.write(escape(key)); bw.write("'\n");
				bw.write("    Value='"); bw.write(escape(experiment.getString(key))); bw.write("'/>\n");
			}
			bw.write("</Experiment>\n");
			
			bw.flush();
		} finally {
			bw.close();
		}
	}

	// writes a particle class to a buffered writer
	private static void save(ParticleClass pc, BufferedWriter bw) throws IOException {
		bw.write("  <ParticleClass\n");
		bw.write("    Name='");
		bw.write(escape(pc.getName()));
		bw.write("'\n");
		bw.write("    InitialCount='");
		bw.write(pc.getInitialCount()+"");
		bw.write("'\n");
		bw.write("    Radius='");
		bw.write(pc.getRadius()+"");
		bw.write("'\n");
		bw.write("    Mass='");
		bw.write(pc.getMass()+"");
		bw.write("'\n");
		bw.write("    Energy='");
		bw.write(pc.getEnergy()+"");
		bw.write("'\n");
		bw.write("    Color='");
		bw.write(toString(pc.getColor()));
		bw.write("'/>\n");
	}

	// writes a reaction to a buffered writer
	private static void save(Reaction reaction, BufferedWriter bw) throws IOException {
		bw.write("  <Reaction\n");
		bw.write("    Description='");
		bw.write(escape(reaction.getDescription()));
		bw.write("'\n");
		bw.write("    Probability='");
		bw.write(reaction.getProbability()+"");
		bw.write("'\n");
		bw.write("    ReactionType='");
		bw.write(reaction.getReactionType()+"");
		bw.write("'\n");
		// ActivationEnergy is written only when positive. Zero or negative values leave the
		// attribute out.
		if (reaction.getActivationEnergy() > 0) {
			bw.write("    ActivationEnergy='");
			bw.write(reaction.getActivationEnergy()+"");
			bw.write("'\n");
		}
		bw.write(">\n");
		for (ParticleClass reagent : reaction.getReagents() ) {
			bw.write("    <Reagent Name='");
			bw.write(escape(reagent.getName()));
			bw.write("'/>\n");
		}
		bw.write("  </Reaction>\n");
	}

	// escapes a text for use inside a single-quoted XML attribute
	private static String escape(String s) {
		if (s == null) return null;
		// '&' is replaced first, so the entities produced by the later replacements are not
		// escaped a second time. Characters outside ASCII become character references, which read
		// back the same whatever charset the file is read with.
		StringBuilder sb = new StringBuilder();
		for (int c : s.replace("&", "&amp;").replace("<", "&lt;")
				.replace("'", "&apos;").replace("\"", "&quot;").codePoints().toArray()) {
			if (c < 0x80) sb.appendCodePoint(c);
			else sb.append("&#").append(c).append(';');
		}
		return sb.toString();
	}

	// returns a String representation of a color 
	private static String toString(Color color) {
		// Writes "#rrggbb" in lowercase, which EasyXML reads back through its 7-character branch.
		// Alpha is dropped. For example, Color(255, 136, 0) becomes "#ff8800".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

}
