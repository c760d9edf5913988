package com.ibm.jvm.j9.dump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program as the README does, in a new JVM with the typed lines on its standard
 * input, and gives back what it printed. Writes the sample files once per test JVM.
 */
public class ConsoleRun {
	public static final String J9_CONSOLE = "com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole";

	private static File samples;

	/** @return the folder holding the sample files of stubs/SampleDumps */
	public static synchronized File samples() throws Exception {
		// Written once per test JVM. It is synchronized so two callers never both write the files.
		if (null == samples) {
			samples = Files.createTempDirectory("samples").toFile();
			// SampleDumps lives in the default package, which a named package can't import, so it
			// is reached by reflection.
			Class.forName("SampleDumps").getMethod("writeAll", File.class).invoke(null, samples);
		}
		return samples;
	}

	/** @return the path of a sample file */
	public static String sample(String name) throws Exception {
		return new File(samples(), name).getPath();
	}

	/** Runs J9JVMConsole: "set dump" of the sample core, then the lines. */
	public static String onCore(String... lines) throws Exception {
		String[] all = new String[lines.length + 1];
		all[0] = "set dump " + sample("core.dmp");
		System.arraycopy(lines, 0, all, 1, lines.length);
		return console(all);
	}

	/** Fails unless the output holds every part. */
	public static void has(String out, String... parts) {
		for (String p : parts) {
			org.junit.Assert.assertTrue("missing <" + p + "> in:\n" + out, out.contains(p));
		}
	}

	/** Runs J9JVMConsole with no arguments. */
	public static String console(String... lines) throws Exception {
		return run(J9_CONSOLE, new String[0], lines);
	}

	/** @return the started program, its standard error joined to its standard output */
	public static Process start(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the test JVM's own java and class path, so the child sees the same classes.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// Standard error joins standard output so one stream drains both; an unread second pipe
		// could fill and block the child.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** @return standard output and standard error of the run */
	public static String run(String mainClass, String[] args, String... lines) throws Exception {
		Process p = start(mainClass, args);
		OutputStream in = p.getOutputStream();
		for (String line : lines) {
			in.write((line + "\n").getBytes());
		}
		// Closing standard input gives the console end of input, so it stops after the last line.
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[8192];
		// read gives -1 at end of stream, which ends the loop.
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// Waits only after the output has ended, so all of it is in hand.
		p.waitFor();
		return out.toString();
	}
}
