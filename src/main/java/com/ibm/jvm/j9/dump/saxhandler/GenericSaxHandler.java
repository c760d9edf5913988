package com.ibm.jvm.j9.dump.saxhandler;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.J9XMLHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.xml.sax.SAXException;

/**
 * Parses the metadata XML. SKELETON: finished by the metadata work.
 */
public class GenericSaxHandler {
	public GenericSaxHandler(File xml, J9XMLHandler handler, CommandPlugin plugin) throws SAXException, FileNotFoundException {
	}

	/** @return the GPF details, or null when there was no GPF */
	public static StringBuffer getGpfSb() { return null; }
}
