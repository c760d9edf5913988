/*
 * Writes the heap to the file named by the HEAPDUMPFILE console property, or to the default name
 * when that is unset or empty, gzip-compressing when the name ends in ".gz".
 * HeapDumpUtil.isPortableDump() picks the format: portable dumps write straight to the byte
 * stream, classic ones through a PrintWriter. Progress and errors go to the passed Observable, and
 * a one-line status is returned.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

public class HeapDumpFileCommand extends HeapDumpAbstractCommand {
	public static final String FILE_PROPERTY = "HEAPDUMPFILE";
	public static final String GZIP_EXTENSION = ".gz";
	public static final String NOUN = "F";

	private static final String DESC= "Writes a portable heapdump file to disk";

	public HeapDumpFileCommand(HeapDumpBaseCmds heapDumpBaseCmds, Observable cmdPlugin) {
		super(NOUN, heapDumpBaseCmds, cmdPlugin, DESC);
	}

	public boolean checkUserInput(CommandDetails cmdDetails) {
		boolean validInput = false;
		// Only the noun "F" matches; HeapDumpBaseCmds runs the first command whose check passes.
		if (cmdDetails.getNoun().equals(NOUN)) {
			validInput = true;
		}
		return validInput;
	}

	/**
	 * @param cmdDetails this command's CommandDetails object including the command itself
	 * @return status message
	 */
	public String action(CommandDetails cmdDetails, Observable cmdPlugin) {
		String fileName = HeapDumpConsole.getProperty(FILE_PROPERTY);

		if (fileName == null || fileName.equals("")) {
			fileName = HeapDumpUtil.getDefaultFileName();
		}

		File f = new File(fileName);

		cmdPlugin.notifyObservers("Now dumping heapdump file " + f.getAbsolutePath());
		cmdPlugin.notifyObservers("\n");

		OutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			if (fileName.endsWith(GZIP_EXTENSION)) {
				cmdPlugin.notifyObservers("Writing Compressed Heapdump\n");
				// The gzip stream wraps the file stream, so closing it also closes the file.
				fos = new GZIPOutputStream(fos);
			}

			PrintWriter pw = new PrintWriter(fos);
			int totalObjects = 0;

			if (HeapDumpUtil.isPortableDump()) {
				cmdPlugin.notifyObservers("Writing Heapdump in Portable Format");
				totalObjects = HeapDumpUtil.doPortableHeapDump(fos);
			} else {
				cmdPlugin.notifyObservers("Writing Heapdump in Classic Format");
				totalObjects = HeapDumpUtil.doClassicHeapDump(pw);
			}

			cmdPlugin.notifyObservers("Heapdump complete, number of objects processed = " + totalObjects);
			// Closing the PrintWriter flushes and closes the wrapped streams, which also finishes
			// portable dumps written directly to fos and writes the gzip trailer.
			pw.close();

			return "Heapdump Successful";

		} catch (Exception e) {
			cmdPlugin.notifyObservers("Error writing Heapdump: ");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			cmdPlugin.notifyObservers((sw.toString()));
			try {
				// A failing close is ignored so the failure status is still returned.
				if (null != fos) fos.close();
			} catch (IOException x) {
			}
			return ("Heapdump failed");
		}
	}

}
