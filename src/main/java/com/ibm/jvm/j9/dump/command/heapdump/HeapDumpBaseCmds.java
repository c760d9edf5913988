package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class HeapDumpBaseCmds extends CommandPlugin {
	/**
	 * Holds a ArrayList of all commands for this plugin
	 */

	private ArrayList commandSet;

	/**
	 * Console property keys and values that choose between portable and classic heapdump output.
	 */
	public static final String FORMAT_PROPERTY = "HEAPDUMPFORMAT";
	public static final String CLASSIC_VALUE = "Classic";
	public static final String PORTABLE_VALUE = "Portable";

	public HeapDumpBaseCmds() {

		// Order matters, because go runs the first command whose checkUserInput accepts. The set
		// commands come first, then the file command and the net command.
		commandSet = new ArrayList(Arrays.asList(HeapDumpSetCommands.getHeapDumpSetCommands(this, null)));
		commandSet.add(new HeapDumpFileCommand(this, null));
		commandSet.add(new HeapDumpNetCommand(this, null));
		// Each construction resets the file name and the format to their defaults, with Portable
		// as the default format; the format goes first, as the default name follows it.
		Console.setProperty(FORMAT_PROPERTY, PORTABLE_VALUE);
		Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY, HeapDumpUtil.getDefaultFileName());
	}

	/**
	 * This method is the entry point to the "go" action of this plugin.
	 * 
	 * It is passed the command string (in both upper case and the way it was
	 * entered by the user)
	 * 
	 * @param incomingCommand String containing a command to be processed
	 * @param originalCommand the command as originally entered by the user
	 * @return result of the matching command, or an error message
	 */
	public String go(String incomingCommand, String originalCommand) {
		CommandDetails cmdDetails = new CommandDetails(incomingCommand);
		// Returns null for verbs outside this plugin instead of reporting an error.
		if (!HeapDumpAbstractCommand.isAcceptedVerb(cmdDetails.getVerb())) {
			return null;
		}

		Iterator i = commandSet.iterator();
		while (i.hasNext()) {
			HeapDumpAbstractCommand cmd = (HeapDumpAbstractCommand) i.next();
			if (cmd.checkUserInput(cmdDetails)) {

				return cmd.action(cmdDetails, this);
			}
		}

		// Reached when the verb is accepted but no command claims the noun.
		return "Noun not accepted";
	}

	/**
	 * This method is used to tidy up any outstanding states or processes (such
	 * as completing file output etc).
	 */
	public String cleanUp() {
		return null;
	}

	/**
	 * This method returns the Set of Command objects supported by this plugin.
	 * The main application adds these to an internal store so they can be
	 * accessed correctly thereafter.
	 * 
	 * @return Set of Command
	 */
	public Command[] getCommandSet() {
		// Builds a new array on every call.
		return (Command[]) commandSet.toArray(new Command[0]);
	}

}
