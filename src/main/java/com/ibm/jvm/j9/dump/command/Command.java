package com.ibm.jvm.j9.dump.command;

/**
 * One verb/noun pair that a CommandPlugin offers to the console, with the
 * prerequisites ("set dump", "set metadata", "dis os") it needs before it may run.
 */
public class Command {
	private String verb;
	private String noun;
	private CommandPlugin commandObject;
	private boolean setDumpRun;
	private boolean setMetadataRun;
	private boolean disOsRun;
	private String description;

	public Command(String verb, String noun, CommandPlugin plugin, boolean setDumpRun,
			boolean setMetadataRun, boolean disOsRun, String description) {
		// Stored upper case, the case CommandDetails gives a typed verb, so matching a typed line
		// needs no case folding.
		this.verb = verb.toUpperCase();
		// A null or "*" noun is kept as "", the form Console.findInCommandList matches for "no noun".
		if (null == noun || noun.equals("*")) {
			this.noun = "";
		} else {
			this.noun = noun.toUpperCase();
		}
		this.commandObject = plugin;
		this.setDumpRun = setDumpRun;
		this.setMetadataRun = setMetadataRun;
		this.disOsRun = disOsRun;
		this.description = description;
	}

	public String getVerb() {
		return verb;
	}

	public String getNoun() {
		return noun;
	}

	public CommandPlugin getCommandObject() {
		return commandObject;
	}

	public boolean isSetDumpRun() {
		return setDumpRun;
	}

	public boolean isSetMetadataRun() {
		return setMetadataRun;
	}

	public boolean isDisOsRun() {
		return disOsRun;
	}

	/**
	 * One line of the "cmds" list: verb, noun and description.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(verb.toLowerCase());
		if (!noun.equals("")) {
			sb.append(" " + noun.toLowerCase());
		}
		// Pads verb and noun to 20 columns so the descriptions line up. "heapdump filename" is 17
		// characters and gets 3 blanks; a longer pair gets none and pushes its description right.
		while (sb.length() < 20) {
			sb.append(' ');
		}
		sb.append(description);
		return sb.toString();
	}
}
