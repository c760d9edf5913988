package com.ibm.jvm.j9.dump.command.heapdump;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * SKELETON: finished by the heap dump work.
 */
public class HeapDumpUtil {
	public static String getDefaultFileName() { return "heapdump.phd"; }
	public static boolean isPortableDump() { return true; }
	public static int doPortableHeapDump(OutputStream out) throws IOException { return 0; }
	public static int doClassicHeapDump(PrintWriter out) { return 0; }
}
