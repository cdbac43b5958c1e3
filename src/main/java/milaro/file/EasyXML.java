package milaro.file;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML file parser tuned for milaroExperiment.
 * 
 *
 */
public class EasyXML {

	/**
	 * The buffered reader for xml input used by EasyXML. Only overrides
	 * {@link BufferedReader#close()} and provides a method {@link reallyClose()}.
	 * 
	 * A buffered reader is needed
	 * because the XML parser need reset functionality, which is provided
	 * by {@link BufferedReader#mark(int)} and {@link BufferedReader#reset()}.
	 * These methods are not provided 
	 * by {@link java.io.FileReader}) or {@link java.io.FileInputStream}.
	 * The validator closes its input, so closing is suppressed until
	 * the document has been parsed as well.
	 * 
	 */
	private static class SpecialReader extends BufferedReader {
		/**
		 * The buffer size is not important for milaroExperiment.
		 */
		static int BUFFER_SIZE = 100*1024+1;
		/**
		 * Marking at construction lets init() rewind to the start after validation. Inputs longer
		 * than BUFFER_SIZE characters lose the mark, and the later reset() then throws an
		 * IOException.
		 */
		SpecialReader(Reader r) throws IOException { super(r, BUFFER_SIZE); mark(BUFFER_SIZE); }
		/** Overrides but does not do anything. */
		@Override
		public void close() throws IOException { }
		/** Real close method. */
		void reallyClose() throws IOException { super.close(); }
	}

	// the current (and initially the document) element
	private Element currentElement;
	// the parsed document
	private Document document;
	
	/**
	 * Parses an XML file described by a filename.
	 * 
	 * @param fileName
	 * @throws BadExperimentFileException
	 */
	public EasyXML(String fileName) throws BadExperimentFileException {
		// A missing file is rethrown unchecked, so it surfaces as IllegalArgumentException rather
		// than BadExperimentFileException.
		try { init( new FileReader(fileName) ); }
		catch (FileNotFoundException e) { throw new IllegalArgumentException(e); }
	}

	/**
	 * Parses an XML file specified by a Reader.
	 * 
	 * @param reader
	 * @throws BadExperimentFileException
	 */
	public EasyXML(Reader reader) throws BadExperimentFileException {
		init(reader);
	}
	
	/**
	 * Internal parsing function.
	 * 
	 * @param reader
	 * @throws BadExperimentFileException
	 */
	private void init(Reader reader) throws BadExperimentFileException {
		Throwable t = null;
		try {
			// The schema is read as a class path resource located next to this class.
			Source schemaSource = new StreamSource(getClass().getResource("experiment.xsd").openStream());
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema = schemaFactory.newSchema(schemaSource);
			Validator validator = schema.newValidator();
			// no external DTDs or schemas may be fetched while validating
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			SpecialReader sr = new SpecialReader(reader);
			// The input is validated first. The validator's close() on the SpecialReader is
			// ignored, so the same reader can still be parsed afterwards.
			validator.validate(new StreamSource(sr));
			// Rewinds to the mark set in the SpecialReader constructor, so the parser sees the
			// same characters the validator saw.
			sr.reset();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Documents with a DOCTYPE declaration are rejected. A parser that does not support
			// this feature throws ParserConfigurationException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(sr));
			sr.reallyClose();
		} catch (SAXException saxe) { t = saxe; }
		catch (ParserConfigurationException pce) { t = pce; }
		catch (IOException ioe) { t = ioe; }
		// All three checked failures are reported as one exception type, with the original as its
		// cause. The reader that reallyClose did not reach is closed first.
		if (t != null) {
			try { reader.close(); } catch (IOException ioe) { }
			throw new BadExperimentFileException(t);
		}
		// Navigation starts at the root element.
		currentElement = document.getDocumentElement();
	}

	/**
	 * Returns the number of XML subelements with some tag.
	 * 
	 * @param tagName
	 * @return
	 */
	public int getCount(String tagName) {
		// Counts matching elements at any depth below the current element, not only direct
		// children.
		return currentElement.getElementsByTagName(tagName).getLength();
	}

	/**
	 * Enters an XML subelement with some tag and makes it the current
	 * element.
	 * If there are several subelements with the same tag, only the first
	 * is entered. For other subelements, temporarily enter one,
	 * do the evaluation, then exit and proceed to the next with
	 * {@link next()}. The first `next' will take the next subelement.
	 * Every `enter' must be matched by an `exit'.
	 * 
	 * @param tagName
	 */
	public void enter(String tagName) {
		// item(0) is the first match in document order at any depth. It is null when there is
		// none, and null fails the instanceof test.
		Node node = currentElement.getElementsByTagName(tagName).item(0);
		if (node instanceof Element)
			currentElement = (Element)node;
		else
			throw new IllegalArgumentException("no such element " + tagName);
	}

	/**
	 * Advances from the current subelement to its next sibling.
	 * If the end is not reached, it replaces
	 * the current element by its next sibling and returns `true'.
	 * If the end is reached, the current element is not changed
	 * and `false' is returned.
	 * 
	 * @return true if the current element can be changed
	 */
	public boolean next() {
		// Text and comment nodes, such as whitespace between tags, are skipped. The next element
		// is taken whatever its tag name.
		for (Node node = currentElement.getNextSibling(); node != null;
			node = node.getNextSibling() ) {
			if (node instanceof Element) {
				currentElement = (Element)node;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the parent of the current subelement to be the current
	 * element. This `cancels' a previous `enter' or `next'.
	 * If there is no parent, it raises an IllegalArgumentException.
	 */
	public void exit() {
		Node node = currentElement.getParentNode();
		// At the root element the parent is the Document, which is not an Element, so exit()
		// throws there.
		if (node instanceof Element)
			currentElement = (Element)node;
		else
			throw new IllegalArgumentException("no parent element");
	}

	/**
	 * Returns a String representation of an XML attribute
	 * of the current element. 
	 * If the attribute does not exist, an empty String is returned.
	 * @param attribute
	 * @return
	 */
	public String getString(String attribute) {
		// DOM returns "" for a missing attribute, so a missing attribute and an empty one look the
		// same.
		return currentElement.getAttribute(attribute);
	}

	/**
	 * Returns a float representation of an XML attribute
	 * of the current element. 
	 * If the attribute does not exist or is no valid finite float,
	 * a {@link NumberFormatException} is thrown.
	 * @param attribute
	 * @return
	 */
	public float getFloat(String attribute) {
		String s = getString(attribute);
		try {
			float f = Float.parseFloat(s);
			// parseFloat accepts "NaN" and "Infinity". They are rejected here and get the same
			// message as unparsable text.
			if (! Float.isNaN(f) && ! Float.isInfinite(f) ) return f;
		}
		catch (NumberFormatException nfe) { }
		throw new NumberFormatException("'" + s + "' for attribute " + attribute);
	}

	/**
	 * Returns a float representation of an XML attribute
	 * of the current element. 
	 * If the attribute does not exist, the default value is returned.
	 * If the value is no valid finite float,
	 * a {@link NumberFormatException} is thrown.
	 * 
	 * @param attribute
	 * @param defaultValue
	 * @return
	 */
	public float getFloat(String attribute, float defaultValue) {
		// An attribute present but empty also yields the default.
		return getString(attribute).equals("") ?
				defaultValue : getFloat(attribute);
}

	/**
	 * Returns an int representation of an XML attribute
	 * of the current element. 
	 * If some of the information given by
	 * {@link java.lang.NumberFormatException} is helpful,
	 * it is gathered in the message called by `getMessage()'.
	 * @param attribute
	 * @return
	 */
	public int getInt(String attribute) {
		try { return Integer.parseInt(getString(attribute)); }
		catch (NumberFormatException nfe) {
			throw new NumberFormatException("'" + nfe.getMessage() + "' for attribute " + attribute);
		}
	}
	
	/** 
	 * Returns a Color represented by the given SVG Tiny input.
	 * 
	 * @return
	 * @throws NumberFormatException if string does not designate a color
	 */
	public Color getColor(String attribute) {
		try { return getColorRaw(attribute); }
		catch (NumberFormatException nfe) {
			throw new NumberFormatException(
					"bad color specification '" + getString(attribute) + "' for attribute " + attribute
					);
		}
	}

	/** 
	 * Returns a Color represented by the given SVG Tiny input.
	 * 
	 * @return
	 * @throws NumberFormatException if string does not designate a color
	 */
	private Color getColorRaw(String attribute) {
		String value = getString(attribute).trim();
		int len = value.length();
		// Each entry is the hex digit times 17, so "#f80" gives the same colour as "#ff8800".
		int[] oneDigitHex = 
			new int[] { 0, 17, 34, 51, 68, 85, 102, 119,
					       136, 153, 170, 187, 204, 221, 238, 255 };
		if (len > 0 && value.charAt(0) == '#') {
			if (len == 4)
				return new Color(
						oneDigitHex[Integer.parseInt(value.substring(1, 2), 16)],
						oneDigitHex[Integer.parseInt(value.substring(2, 3), 16)],
						oneDigitHex[Integer.parseInt(value.substring(3, 4), 16)]
				);
			if (len == 7)
				return new Color(
						Integer.parseInt(value.substring(1, 3), 16),
						Integer.parseInt(value.substring(3, 5), 16),
						Integer.parseInt(value.substring(5, 7), 16)
				);
		}
		else if (len > 1 && value.charAt(0) == '(' && value.charAt(len-1) == ')') {
			// Components are separated by runs of spaces, for example "(1 0.5 0)". The Color
			// constructor throws IllegalArgumentException for values outside 0.0 to 1.0.
			String[] rgb = value.substring(1, len-1).split("[ ]+", 3);
			if (rgb.length == 3)
				return new Color(
						Float.parseFloat(rgb[0]),
						Float.parseFloat(rgb[1]),
						Float.parseFloat(rgb[2])
				);
		}
		// This is also reached for '#' forms of any length other than 4 or 7, for example
		// "#12345", and for fewer than three components in parentheses.
		throw new NumberFormatException("'" + value + "' not a color format");
	}

	/**
	 * Returns the text content of the current element.
	 * 
	 * @return
	 */
	public String getText() {
		// Returns the concatenated text of all descendants, not only the direct text children.
		return currentElement.getTextContent();
	}

}
