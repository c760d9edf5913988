package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/**
 * A heap dump command. SKELETON: finished by the heap dump work.
 */
public abstract class HeapDumpAbstractCommand extends Command {
	public static final String VERB = "HEAPDUMP";

	public HeapDumpAbstractCommand(String noun, HeapDumpBaseCmds plugin, Observable observable, String description) {
		super(VERB, noun, plugin, true, true, true, description);
	}

	public static boolean isAcceptedVerb(String verb) {
		return VERB.equals(verb);
	}

	public abstract boolean checkUserInput(CommandDetails cmdDetails);

	public abstract String action(CommandDetails cmdDetails, Observable cmdPlugin);
}
