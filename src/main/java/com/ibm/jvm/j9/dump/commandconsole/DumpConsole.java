package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.Dump;

/**
 * A console that works on one system dump: it adds the dump commands to the base ones.
 */
public class DumpConsole extends Console {
	protected static Dump theDump;

	public DumpConsole(String title, boolean runLoop) {
		super(title);
		DumpBaseCmds dumpCmds = new DumpBaseCmds();
		registerCommandSet(dumpCmds.getCommandSet());
		// Makes this console an observer of the dump commands, so the output they report reaches
		// it.
		dumpCmds.addObserver(this);
		if (runLoop) {
			mainLoop();
		}
	}

	public static Dump getTheDump() {
		return theDump;
	}

	public static void setTheDump(Dump dump) {
		theDump = dump;
	}

	/**
	 * Registers commands that become available later in a session, and routes the output of
	 * their plugin to the console.
	 */
	public static void addInAdditionalCommands(Command[] commands, CommandPlugin plugin) {
		registerCommandSet(commands);
		// The plugin reports to mySelf, as a static method has no this.
		plugin.addObserver(mySelf);
	}
}
