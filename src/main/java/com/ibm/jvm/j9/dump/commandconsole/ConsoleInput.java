package com.ibm.jvm.j9.dump.commandconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the console's commands from standard input, one line at a time.
 */
public class ConsoleInput {
	private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * @return the next line; "quit" at the end of the input, so the session ends as quit does
	 */
	public String getInput() {
		String line = null;
		// A failed read leaves line null, so an I/O error ends the session just as the end of
		// input does.
		try {
			line = reader.readLine();
		} catch (IOException e) {
		}
		return (null == line) ? "quit" : line;
	}
}
