package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutput;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutputToFile;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

/**
 * Supplies the core console commands (quit, help, output routing, workdir, script execution,
 * plugin loading) and dispatches them by verb in go.
 */
public class BaseCommands extends CommandPlugin {
	private Observer observer;
	private BaseCommands mySelf = this;
	private Command[] myCommands;

	public BaseCommands() {
		// The array length must equal the number of entries filled in below, or the extra slots
		// stay null.
		myCommands = new Command[12];

		myCommands[0] = new Command("quit", null, mySelf, false, false, false, "Terminates jdmpview session");
		myCommands[1] = new Command("help", "*", mySelf, false, false, false, "Provides generic and specific help");
		myCommands[2] = new Command("cmds", "*", mySelf, false, false, false, "Shows available commands");
		myCommands[3] = new Command("synonyms", "*", mySelf, false, false, false, "Shows substitutions and short forms for commands");
		myCommands[4] = new Command("set", "out", mySelf, false, false, false, "Sets the output destination (terminal or file)");
		myCommands[5] = new Command("add", "out", mySelf, false, false, false, "Appends additional output destination");
		myCommands[6] = new Command("rem", "out", mySelf, false, false, false, "Removes an output destination");
		myCommands[7] = new Command("dis", "out", mySelf, false, false, false, "Displays output destinations");
		myCommands[8] = new Command("set", "workdir", mySelf, false, false, false, "Defines a writeable location for work files");
		// Catch-all for "set" nouns other than OUT and WORKDIR, which goSet stores as console
		// properties.
		myCommands[9] = new Command("set", "*", mySelf, false, false, false, "Generic command - use \"help set\" for more details");
		myCommands[10] = new Command("ex", "*", mySelf, false, false, false, "Execute commands from a file");
		myCommands[11] = new Command("regcp", "*", mySelf, false, false, false, "Loads a command plugin class and registers its commands");

	}

	/**
	 * This method is the entry point to the "go" action of this plugin.
	 * 
	 * It is passed the command string (in both upper case and the way it was
	 * entered by the user)
	 * 
	 * @param incomingCommand String containing a command to be processed
	 * @param originalCommand the command as originally entered by the user
	 * @return String containing error message or null on successful processing
	 */
	public String go(String incomingCommand, String originalCommand) {
		String result = null;
		CommandDetails cmdDetails = new CommandDetails(incomingCommand);

		// Falls back to the processed command so the "NOUN=" search below always has a string to
		// scan.
		if (null == originalCommand)
			originalCommand = new String(incomingCommand);

		// Records whether the user typed "NOUN=", so goSet can tell "set x=" (remove) from a bare
		// "set x" (show).
		cmdDetails.equalFound = analyseOriginalInput(originalCommand, cmdDetails.getNoun());

		String cmdVerb = cmdDetails.getVerb();
		String cmdNoun = cmdDetails.getNoun();
		
		// Verbs are tested one after another with no else, so a verb matched by none of these
		// returns null.
		if (cmdVerb.equals("SET")) {
			result = goSet(cmdNoun, cmdDetails);
		}

		if (cmdVerb.equals("HELP")) {
			String requestedHelp = null;
			// With extra words the help key becomes noun, underscore, then the upper-cased and
			// synonym-mapped rest; noun SET with rest OUT gives "SET_OUT".
			if (!cmdDetails.getRest().toUpperCase().trim().equals("")) {
				requestedHelp = cmdDetails.getRest().toUpperCase();
				String nounConversion = (String) Console.getCmdConversions().get(requestedHelp);
				if (null != nounConversion)
					requestedHelp = nounConversion;

				result = doHelpCmd(cmdNoun + "_" + requestedHelp);
			} else
				result = doHelpCmd(cmdNoun);
		}

		// "Q" is accepted as a short form of QUIT.
		if (cmdVerb.equals("QUIT") || cmdVerb.equals("Q")) {
			result = doQuitCmd();
		}

		if (cmdVerb.equals("REGCP")) {
			// Uses the original-case noun because Java class names are case-sensitive.
			result = doRegisterCommandPlugin(cmdDetails.getNounOriginal());
		}

		if (cmdVerb.equals("CMDS")) {
			doListAvailableCommands();
		}

		if (cmdVerb.equals("SYNONYMS")) {
			doShowSynonyms();
		}

		if (cmdVerb.equals("ADD") && cmdNoun.equals("OUT")) {
			result = doSetOut(cmdDetails.getRest(), true);
		}

		if (cmdVerb.equals("REM") && cmdNoun.equals("OUT")) {
			result = Console.removeOutput(cmdDetails.getRest());
		}

		if (cmdVerb.equals("DIS") && cmdNoun.equals("OUT")) {
			result = doDisOut();
		}

		if (cmdVerb.equals("EX")) {
			result = doExecute(cmdDetails);
		}

		return result;

	}

	/**
	 * This method is called for cleanup - for instance before the console app
	 * quites.
	 * 
	 * It is used to tidy up any outstanding states or processes (such as
	 * completing file output etc)
	 */
	public String cleanUp() {
		return null;
	}

	/**
	 * This helper method defines processing for the "set" verb
	 * 
	 * @param cmdNoun
	 * @param details
	 */
	private String goSet(String cmdNoun, CommandDetails details) {
		String result = null;
		String rest = null;

		rest = details.getRest();

		if (null == cmdNoun || cmdNoun.equals("")) {
			result = Console.getProperty(null);

		} else {

			if (cmdNoun.equals("OUT")) {
				result = doSetOut(rest, false);
			} else if (cmdNoun.equals("IN")) {
				// nothing is done for IN
			} else if (cmdNoun.equals("WORKDIR")) {
				result = doSetWorkdir(rest.equals("") ? null : rest, details);
			} else {
				// Three cases: a value sets the property, "NOUN=" with nothing after removes it,
				// and a bare noun reports the current value or "is not set".
				if (null != rest && !rest.equals("")) {
					result = Console.setProperty(cmdNoun, rest);
				} else {
					if ((true == details.equalFound) && (null == rest || rest.equals(""))) {							
						result = Console.removeProperty(cmdNoun);
					} else {
						result = Console.getProperty(cmdNoun);
						if (result == null)
							result = new String(cmdNoun + " is not set");
					}
				}
			}

		}

		return result;
	}

	/**
	 * This method returns the Set of Command objects supported by this plugin.
	 * The main application adds these to an internal store so they can be
	 * accessed correctly thereafter.
	 * 
	 * @return Set of Commands
	 */
	public Command[] getCommandSet() {
		return myCommands;
	}

	/**
	 * Quit command handler
	 */
	private String doQuitCmd() {
		Console.quitConsole();

		return null;
	}

	/**
	 * Execute an external command file
	 * 
	 * @param cmdDetails
	 */
	private String doExecute(CommandDetails cmdDetails) {
		String result = null;
		// Rejoins the original-case noun and the rest with one space, so file names keep their
		// case and may contain a space.
		String fileToExecute = new String(cmdDetails.getNounOriginal() + " " + cmdDetails.getRest()).trim();

		if (fileToExecute.equals("")) {
			result = "No filename specified";
		} else {
			File toExecute = new File(fileToExecute);

			// isFile rules out directories as well as missing paths.
			if (toExecute.isFile() && toExecute.exists() && toExecute.canRead()) {
				try {
					int lineCount = 0;

					notifyObservers("Starting execution of \"" + fileToExecute + "\"" + "\n");
					BufferedReader lineBR = new BufferedReader(new FileReader(toExecute));
					String currentLine = lineBR.readLine();
					while (currentLine != null) {
						// Lines starting with "#" are skipped and lines starting with "!" are only
						// echoed, not run. Every other line goes through Console.handleInput, and
						// only those lines are counted in lineCount.
						if (currentLine.startsWith("#")) {
							// comment line
						} else if (currentLine.startsWith("!")) {
							// shell command line
							notifyObservers(currentLine);
						} else {

							notifyObservers("Attempting execution of: " + currentLine);
							Console.handleInput(currentLine, true);
							lineCount++;
						}
						currentLine = lineBR.readLine();
					}
					lineBR.close();

					notifyObservers("\nEnding execution of \"" + fileToExecute + "\" (" + lineCount + " command lines processed)\n");

				} catch (Exception e) {
					result = "Execution of \"" + fileToExecute + "\" stopped: " + e;
				}

			} else {
				result = "File \"" + fileToExecute + "\" not found , not readable, or directory";
			}
		}

		return result;
	}

	/**
	 * Help command handler
	 * 
	 * @param helpKey
	 */
	private String doHelpCmd(String helpKey) {
		String result = null;

		// A null key shows the GENERAL help text.
		if (null == helpKey) {
			notifyObservers(Console.getHelp("GENERAL"));
		} else {
			notifyObservers(Console.getHelp(helpKey));

		}
		return result;
	}

	/**
	 * Handler for CMDS command
	 */
	private String doListAvailableCommands() {
		StringBuffer list = new StringBuffer();

		notifyObservers("Known Commands"+"\n"+"==============\n");
		Vector allCommands = Console.getCommandList();
		// Append each name to list
		for (int i = 0; i < allCommands.size(); i++) {
			Command command = (Command) allCommands.get(i);
			list.append(command.toString() + "\n");
		}

		list.append("\n\n\t\"help command\" shows details of each command");
		list.append("\n\n\tNote: some supported commands may not be shown in the above\n\t");
		list.append("list as they only become available after successful issuance\n\t");
		list.append("of other commands (such as \"set dump\" or \"dis os\")");

		notifyObservers(list);

		return null;
	}

	/**
	 * Loads a command plugin specified on the command line (by name). It is
	 * expected that the plugin is on the classpath.
	 * 
	 * @param classnameToLoad
	 *            name of the plugin class to load
	 * @return null
	 */
	private String doRegisterCommandPlugin(String classnameToLoad) {
		notifyObservers("Registering " + classnameToLoad);
		// The plugin is loaded through the system class loader, so it must be on the classpath,
		// have an accessible no-argument constructor and extend CommandPlugin.
		ClassLoader sysCL = ClassLoader.getSystemClassLoader();

		try {
			Class cpClass = sysCL.loadClass(classnameToLoad); //$NON-NLS-1$
			CommandPlugin theCP = (CommandPlugin) cpClass.newInstance();

			DumpConsole.addInAdditionalCommands(theCP.getCommandSet(), theCP);
		} catch (ClassNotFoundException e) {
			Console.reportError("doRegisterCommandPlugin caught exception", e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			Console.reportError("doRegisterCommandPlugin caught exception", e); //$NON-NLS-1$
		} catch (InstantiationException e) {
			Console.reportError("doRegisterCommandPlugin caught exception", e); //$NON-NLS-1$
		}

		// This message is sent whether or not registration succeeded.
		notifyObservers("Finished registering ........");
		return null;
	}

	/**
	 * Handler for Synonyms command
	 */
	private void doShowSynonyms() {
		for (String from : (Set<String>) Console.getCmdConversions().keySet()) {
			String toWhat = (String) Console.getCmdConversions().get(from);
			notifyObservers(from + " ==> " + toWhat);
		}
	}

	/**
	 * Handler for the SET WORKDIR command
	 * 
	 * @param newWorkDir
	 * @param details
	 */
	private String doSetWorkdir(String newWorkDir,CommandDetails details) {
		String result = null;

		// "set workdir=" with no value removes the property, and a bare "set workdir" shows the
		// current value.
		if (null == newWorkDir && details.equalFound) {
			Console.removeProperty("WORKDIR");
		} else if (null == newWorkDir) {
			notifyObservers(null == Console.getProperty("WORKDIR") ? "WORKDIR is not set" : Console.getProperty("WORKDIR"));
		} else {
			File newWDasFile = new File(newWorkDir);

			if (newWDasFile.isDirectory()) {
				// check it has write access
				try {
					// Write access is tested by creating and then deleting a temporary file. An
					// IOException here means the directory cannot be used.
					File tempFile = File.createTempFile("jformat", "tmp", newWDasFile);
					tempFile.delete();

					// set the property (creating or changing as appropriate)
					String oldWorkdir = Console.getProperty("WORKDIR");
					Console.setProperty("WORKDIR", newWorkDir);

					if (null == oldWorkdir)
						notifyObservers("WORKDIR set to " + newWorkDir);
					else
						notifyObservers("WORKDIR changed from " + oldWorkdir + " to " + newWorkDir);

				} catch (IOException e) {
					// Can't write to that directory
					result = "\"" + newWorkDir + "\" is not an existing valid directory or cannot be written to";
				}
			} else
				result = "\"" + newWorkDir + "\" is not an existing valid directory or cannot be written to";
		}

		return result;
	}

	/**
	 * Sets or adds destinations to which application output is to be sent.
	 * 
	 * The application output can be sent to the console, to a file or to both.
	 * 
	 * @param destination
	 *            Name (prefixed with FILE: as appropriate) or "*"
	 * @param addDestination
	 *            boolean determining whether to replace existing destinations
	 *            (false) or add new ones (true)
	 */
	private String doSetOut(String destination, boolean addDestination) {
		String result = null;

		// "*" means the console. Command echo is turned off for console output and turned on for
		// file output.
		if (destination.equals("*")) {
			if (true == addDestination)
				notifyObservers(" output being directed to console");
			else
				notifyObservers(" output being re-directed to console only");

			Console.setOutput(null, addDestination);

			Console.setBCommandEcho(false);

		} else {
			// Any destination without the FILE: prefix gets it added, so "out.txt" becomes
			// "FILE:out.txt". The check ignores case, so "file:x" is kept as typed.
			if (false == destination.toUpperCase().startsWith("FILE:")) {
				File fileObj = new File(destination);
				if (null != fileObj) {
					destination = "FILE:" + destination;
				}
			}

			if (destination.toUpperCase().startsWith("FILE:")) {
				if (true == addDestination)
					notifyObservers(" output being " + " directed to " + "\"" + destination + "\"");
				else
					notifyObservers(" output being " + " re-directed to " + "\"" + destination + "\" only");

				ConsoleOutputToFile newOutput = new ConsoleOutputToFile();
				// If init fails, setOutput is never called and the current destinations stay as
				// they were.
				if (true == newOutput.init(destination)) {
					Console.setOutput(newOutput, addDestination);

					Console.setBCommandEcho(true);

				} else {
					result = " set output failure: " + "is \"" + destination + "\" a valid location?";
				}

			} else {
				result = " set output failure: " + "\"" + destination + "\" not recognised as valid location";
			}
		}
		return result;
	}

	/**
	 * Displays current output destinations.
	 * 
	 * @return null
	 */
	private String doDisOut() {

		ConsoleOutput[] allPs = Console.getOutput();
		for (int i = 0; i < allPs.length; i++) {
			// Destinations are numbered from 0.
			notifyObservers("#" + i + "  " + allPs[i].toString());
		}
		return null;
	}

	/**
	 * This method performs additional checks on a Command to determine whether
	 * it is valid for execution.
	 * 
	 * For the BaseCommands plugin no special checks are needed.
	 * 
	 * @param c
	 *            Command represents single command syntax
	 * @return null, as every command is accepted
	 */
	public String checkCommandValidity(Command c) {
		return null;
	}

	/**
	 * trawls input string looking for "NOUN=" syntax
	 * 
	 * @param originalCommand
	 * @param cmdNoun
	 */
	private static boolean analyseOriginalInput(String originalCommand, String cmdNoun) {
		// Case-insensitive search anywhere in the input, with no space allowed before the "=":
		// noun WORKDIR matches "set workdir=/tmp" but not "set workdir = /tmp".
		boolean equalFound = false;
		if (cmdNoun != null) {
			String equalsEntity = cmdNoun.toUpperCase() + "=";
			int equalsPosition = originalCommand.toUpperCase().indexOf(equalsEntity);
			if (-1 != equalsPosition) {
				equalFound = true;
			}
		}
		return equalFound;
	}

}
