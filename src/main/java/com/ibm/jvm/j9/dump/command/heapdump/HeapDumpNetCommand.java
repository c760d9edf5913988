package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/**
 * SKELETON: finished by the heap dump work.
 */
public class HeapDumpNetCommand extends HeapDumpAbstractCommand {
	public HeapDumpNetCommand(HeapDumpBaseCmds plugin, Observable observable) {
		super("NET", plugin, observable, "Sends a heapdump over the network");
	}

	public boolean checkUserInput(CommandDetails cmdDetails) { return false; }

	public String action(CommandDetails cmdDetails, Observable cmdPlugin) { return null; }
}
