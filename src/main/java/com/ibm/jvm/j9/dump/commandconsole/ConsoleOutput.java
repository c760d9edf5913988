package com.ibm.jvm.j9.dump.commandconsole;

import java.io.PrintStream;

/**
 * An output destination of the console: this one is the terminal (standard output),
 * named "*".
 */
public class ConsoleOutput {
	protected String name = "*";

	protected PrintStream getStream() {
		return System.out;
	}

	public void doOutput(Object s) {
		PrintStream ps = getStream();
		ps.println(s.toString());
		// Flushed after every line, so the text appears at once whatever stream a subclass
		// returns.
		ps.flush();
	}

	public String getName() {
		return name;
	}

	public void close() {
	}

	public String toString() {
		return name;
	}
}
