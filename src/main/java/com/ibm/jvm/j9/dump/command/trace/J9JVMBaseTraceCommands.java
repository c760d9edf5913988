package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.j9.dump.command.CommandPlugin;

/**
 * The trace commands. SKELETON: finished by the trace work.
 */
public class J9JVMBaseTraceCommands {
	public J9JVMBaseTraceCommands(CommandPlugin plugin) { }
	public String traceFormat(String rest) { return null; }
	public String traceExtract(String rest) { return null; }
	public String traceSummary(String rest) { return null; }
	public String traceDisplay(String rest) { return null; }
	public String traceThreads(String rest) { return null; }
	public String traceEntries(String rest) { return null; }
	public String traceIVS(String noun, String rest) { return null; }
	public String traceDatadir(String rest) { return null; }
	public String traceSet(String rest) { return null; }
	public String traceOutfilename(String rest) { return null; }
}
