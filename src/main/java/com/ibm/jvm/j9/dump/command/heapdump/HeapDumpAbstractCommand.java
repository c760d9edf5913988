package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/**
 * A heap dump command: all of them share the verb HEAPDUMP and differ in their noun. They may
 * run once a dump and its metadata are set and "dis os" has walked the heap.
 */
public abstract class HeapDumpAbstractCommand extends Command {
	public static final String VERB = "HEAPDUMP";

	/**
	 * @param noun the noun that selects this command
	 * @param plugin the plugin that runs it
	 * @param observable where its output goes (may be null: action is handed the plugin)
	 * @param description its line in "cmds"
	 */
	public HeapDumpAbstractCommand(String noun, HeapDumpBaseCmds plugin, Observable observable, String description) {
		// The three flags are, in Command's order: a dump set, metadata set and "dis os" run. The
		// observable is not kept here.
		super(VERB, noun, plugin, true, true, true, description);
	}

	/** @return true for the verb of the heap dump commands (already upper case) */
	public static boolean isAcceptedVerb(String verb) {
		// Case-sensitive: the verb must already be upper case, as CommandDetails gives it.
		return VERB.equals(verb);
	}

	/** @return true when this command takes the input (its noun) */
	public abstract boolean checkUserInput(CommandDetails cmdDetails);

	/**
	 * Runs the command.
	 * @param cmdPlugin receives the progress messages
	 * @return the status message
	 */
	public abstract String action(CommandDetails cmdDetails, Observable cmdPlugin);
}
