/*
 * Runs the command console through the ConsoleRun helpers and checks the text it prints back.
 * console(...) feeds the given lines to the J9 console as input. run(...) also takes a main class
 * and start arguments. Each test works out its expected text from the order of its commands. For
 * example, what a set prints depends on which output destinations are active at that moment.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static com.ibm.jvm.j9.dump.ConsoleRun.has;
import static com.ibm.jvm.j9.dump.ConsoleRun.J9_CONSOLE;
import static com.ibm.jvm.j9.dump.ConsoleRun.console;
import static com.ibm.jvm.j9.dump.ConsoleRun.run;
import static com.ibm.jvm.j9.dump.ConsoleRun.sample;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starting the console and its own (base) commands. */
public class ConsoleCommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The file sits under the rule's temporary root, which JUnit removes after each test. Tests
	 * may therefore reuse names such as cmds.txt.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void startsWithoutArgumentsAndEndOfInputQuits() throws Exception {
		// Given no input lines, end of input alone must end the session with the quit message.
		String out = console();
		has(out, "Command Console", "Ready....", "Quitting - bye");
	}

	@Test
	public void optionsActedOnBeforeThePrompt() throws Exception {
		File dir = tmp.newFolder("work");
		File outFile = new File(tmp.getRoot(), "out.txt");
		File cmds = write("cmds.txt", "set COLOUR red\n");
		// The set in the -i file runs at start-up, and its output goes to the -o file. The later
		// "set" listing goes there too, so the console's own text never shows COLOUR.
		String out = run(J9_CONSOLE, new String[] { "-w" + dir, "-o" + outFile, "-i" + cmds }, "set");
		has(out, "WORKDIR set to " + dir);
		assertFalse(out.contains("COLOUR"));
		String file = read(outFile);
		int ran = file.indexOf("COLOUR successfully set");
		// A position above 0 and before "Ready...." shows that the -i commands ran before the
		// prompt was printed.
		assertTrue(file, ran > 0 && ran < file.indexOf("Ready...."));
		has(file, "WORKDIR : " + dir, "Quitting - bye");
	}

	@Test
	public void badStartsPrintTheUsage() throws Exception {
		has(run(J9_CONSOLE, new String[] { "-x" }), "Invalid invocation -x", "Usage info");
		// A lone argument that is not an existing file counts as a bad start, just like an unknown
		// option.
		has(run(J9_CONSOLE, new String[] { tmp.getRoot() + "/none" }), "is not an existent file", "Usage info");
	}

	@Test
	public void genericConsoleHasBaseCommandsOnly() throws Exception {
		String out = run(Console.class.getName(), new String[0], "cmds");
		has(out, "Generic", "rem out", "regcp", "Quitting - bye");
		// The padded "set dump" text is the help line that the DumpBaseCmds plugin adds (see
		// registerCommandPlugin). Its absence shows the generic Console starts without that
		// plugin.
		assertFalse(out.contains("set dump            "));
	}

	@Test
	public void quitAndItsSynonyms() throws Exception {
		for (String q : new String[] { "quit", "q", "exit", "end" }) {
			// The set follows the quit word, so it must never run, whichever synonym ends the
			// session.
			String out = console(q, "set SHAPE round");
			has(out, "Quitting - bye");
			assertFalse(q, out.contains("SHAPE"));
		}
	}

	@Test
	public void helpCmdsSynonymsAndUnknownCommands() throws Exception {
		// "help d mem" and "help dis os" must both find the dis entries, so an abbreviated verb is
		// matched. The unknown topic "no such" comes back upper-cased, with an underscore for the
		// space.
		String out = console("help", "help set out", "help d mem", "help dis os", "help no such", "cmds", "synonyms",
				"bogus word");
		has(out, "VERB [NOUN [PARAMETERS]]", "set out DEST:", "dis mem ADDR[,LEN]", "dis os [CLASS]",
				" No help found for \"NO_SUCH\"", "add out             Appends", "SYN ==> SYNONYMS",
				"\" bogus word \" not recognised as a valid command.");
	}

	@Test
	public void outputDestinations() throws Exception {
		File f = new File(tmp.getRoot(), "a.txt");
		File g = new File(tmp.getRoot(), "b.txt");
		// The commands run as follows. COLOUR goes to a.txt only. "add out *" adds the console, so
		// "dis out" lists #0 FILE:a.txt and #1 *. Removing a.txt sends SHAPE to the console alone.
		// "set out *" then replaces every destination, including b.txt, so SIZE reaches only the
		// console.
		String out = console("set out " + f, "set COLOUR red", "add out *", "dis out", "rem out " + f,
				"set SHAPE round", "add out FILE:" + g, "set out *", "set SIZE big", "rem out nothing");
		has(read(f), "COLOUR successfully set");
		assertFalse(out.contains("COLOUR"));
		has(out, "#0  FILE:" + f, "#1  *", "SHAPE successfully set", "SIZE successfully set",
				"No output destination \"nothing\"");
		assertFalse(read(f).contains("SHAPE"));
		assertFalse(read(g).contains("SIZE"));
	}

	@Test
	public void workdir() throws Exception {
		File dir = tmp.newFolder("wd");
		// A missing directory and /proc are both rejected. A bare "set workdir" prints the current
		// value, and "set workdir=" clears it, so the last query finds it unset.
		String out = console("set workdir " + dir, "set workdir " + dir + "/missing", "set workdir /proc",
				"set workdir", "set workdir=", "set workdir");
		has(out, "WORKDIR set to " + dir, "\"" + dir + "/missing\" is not an existing valid directory",
				"\"/proc\" is not an existing valid directory", "\n" + dir + "\n", "WORKDIR is not set");
	}

	@Test
	public void properties() throws Exception {
		// The second set of COLOUR reports the old value, and a bare "set COLOUR" prints just
		// "blue". The first "set SHAPE=" removes SHAPE, so the second removal reports "not found".
		String out = console("set COLOUR red", "set COLOUR blue", "set COLOUR", "set SHAPE=round", "set",
				"set SHAPE=", "set SHAPE", "set SHAPE=");
		has(out, "COLOUR successfully set", "COLOUR successfully changed from \"red\"", "\nblue\n",
				"COLOUR : blue", "SHAPE : round", "SHAPE successfuly removed", "SHAPE is not set", "SHAPE not found");
	}

	@Test
	public void executeCommandFile() throws Exception {
		// Lines starting with # are skipped and lines starting with ! are echoed. The expected
		// count of 2 counts only the two set lines, not the comment or the echo.
		File cmds = write("cmds.txt", "# set HIDDEN 1\n!shown line\nset COLOUR red\nset SHAPE round\n");
		String out = console("ex " + cmds, "ex " + cmds + ".none");
		has(out, "!shown line", "COLOUR successfully set", "SHAPE successfully set", "(2 command lines processed)",
				"File \"" + cmds + ".none\" not found");
		assertFalse(out.contains("HIDDEN"));
	}

	@Test
	public void registerCommandPlugin() throws Exception {
		// regcp loads a plugin by class name into the generic console. After that, "cmds" lists
		// "set dump" and the plugin's command can open the sample core. A name with no class
		// behind it is reported together with ClassNotFoundException.
		String out = run(Console.class.getName(), new String[0], "regcp com.ibm.jvm.j9.dump.command.DumpBaseCmds",
				"cmds", "set dump " + sample("core.dmp"), "regcp no.such.Plugin");
		// "Recognised as" is sent to the plugin's observer: the console must be it
		has(out, "set dump            Identifies", "Recognised as a 32-bit little-endian ELF dump.",
				"no.such.Plugin", "ClassNotFoundException");
	}
}
