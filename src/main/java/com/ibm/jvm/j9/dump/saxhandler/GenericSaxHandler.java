package com.ibm.jvm.j9.dump.saxhandler;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.J9XMLHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the metadata XML that was written beside a dump. Every element is handed to the
 * J9XMLHandler, which builds the JVM's view of the dump; this class keeps the details of a
 * &lt;gpf&gt; element (its attributes and text) for getGpfSb, and reports the text of each
 * &lt;error&gt; element (problems the extraction tool met) through Console.addError.
 */
public class GenericSaxHandler extends DefaultHandler {
	/**
	 * This is static, so getGpfSb returns what the most recent parse found, even after the handler
	 * itself is gone.
	 */
	private static StringBuffer gpfSb;

	private J9XMLHandler handler;
	private CommandPlugin plugin;
	private StringBuffer text;	// the text of the gpf or error element being read, else null

	/**
	 * Parses the file.
	 * @param plugin receives a one-line summary of what was read
	 * @throws FileNotFoundException when there is no such file
	 * @throws SAXException when the file is not well-formed XML or cannot be read
	 */
	public GenericSaxHandler(File xml, J9XMLHandler handler, CommandPlugin plugin) throws SAXException, FileNotFoundException {
		if (!xml.isFile()) {
			throw new FileNotFoundException(xml.getPath());
		}
		this.handler = handler;
		this.plugin = plugin;
		// Reset before each parse so that a dump without a gpf element does not report the
		// previous dump's GPF.
		gpfSb = null;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(xml, this);
		} catch (ParserConfigurationException pce) {
			throw new SAXException(pce);
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
		plugin.notifyObservers(handler.getSummary());
	}

	/** @return the GPF details, or null when there was no GPF */
	public static StringBuffer getGpfSb() {
		return gpfSb;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals("gpf")) {
			gpfSb = new StringBuffer();
			for (int i = 0; i < attributes.getLength(); i++) {
				// Writes one "name=value" line per attribute. endElement appends the element's
				// text after these lines.
				gpfSb.append(attributes.getQName(i) + "=" + attributes.getValue(i) + "\n");
			}
			text = new StringBuffer();
		}
		else if (qName.equals("error")) {
			text = new StringBuffer();
			// Error elements are not passed on to the J9XMLHandler. Gpf elements fall through and
			// are passed on.
			return;
		}
		try {
			handler.startElement(qName, attributes);
		} catch (RuntimeException e) {
			// A handler failure on one element is reported, and the parse goes on with the next
			// element.
			Console.addError("XML element <" + qName + "> not understood: " + e);
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (null != text) {
			// The parser may deliver one element's text in several calls, so the pieces are
			// appended. Text is kept only while inside gpf or error.
			text.append(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("gpf")) {
			gpfSb.append(text.toString().trim());
			text = null;
		}
		else if (qName.equals("error")) {
			Console.addError(text.toString().trim());
			text = null;
		}
	}
}
