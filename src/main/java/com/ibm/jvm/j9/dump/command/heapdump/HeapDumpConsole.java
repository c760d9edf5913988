package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.commandconsole.Console;

/**
 * The heap dump commands' view of the console's settings.
 */
public class HeapDumpConsole {
	/**
	 * @param name a property name, e.g. HEAPDUMPFILE or HEAPDUMPFORMAT
	 * @return the value the console holds for it ("set NAME VALUE"), or null
	 */
	public static String getProperty(String name) {
		// Nothing is cached here, so a later "set" is seen at the next call.
		return Console.getProperty(name);
	}
}
