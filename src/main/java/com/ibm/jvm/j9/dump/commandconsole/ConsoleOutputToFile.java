package com.ibm.jvm.j9.dump.commandconsole;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An output destination that writes to a file, named "FILE:path".
 */
public class ConsoleOutputToFile extends ConsoleOutput {
	private PrintStream stream;

	/**
	 * @param destination "FILE:" followed by the path (the prefix in any case)
	 * @return false when the file cannot be opened for writing
	 */
	public boolean init(String destination) {
		try {
			// substring(5) drops the five characters of "FILE:"; autoflush pushes each println on
			// to the file.
			stream = new PrintStream(new FileOutputStream(destination.substring(5)), true);
			name = destination;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	protected PrintStream getStream() {
		return stream;
	}

	/**
	 * Needs a successful init first; stream is null until then.
	 */
	public void close() {
		stream.close();
	}
}
