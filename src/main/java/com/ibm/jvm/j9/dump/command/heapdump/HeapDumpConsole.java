package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.commandconsole.Console;

/**
 * SKELETON: finished by the heap dump work.
 */
public class HeapDumpConsole {
	public static String getProperty(String name) { return Console.getProperty(name); }
}
