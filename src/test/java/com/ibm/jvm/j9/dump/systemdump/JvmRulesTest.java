package com.ibm.jvm.j9.dump.systemdump;

import static com.ibm.jvm.j9.dump.ConsoleRun.has;
import static com.ibm.jvm.j9.dump.ConsoleRun.console;
import static com.ibm.jvm.j9.dump.ConsoleRun.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the JVM's data in the dump - the heap walk over free chunks, object sizes,
 * lock words, the deadlock chain and the names index - run from the console's start on the sample
 * files of stubs/SampleJvm (see its top comment for the addresses).
 */
public class JvmRulesTest {
	@Test
	public void heapWalkSizesLocksAndNamesIndex() throws Exception {
		File work = Files.createTempDirectory("work").toFile();
		// The workdir is set before the dump so that the names index is written there.
		String out = console("set workdir " + work, "set dump " + sample("core.dmp"), "dis os", "dis object 0x10100000",
				"dis object 0x10000230");
		File index = new File(work, "core.dmp.names");
		has(out, "Names index file in use is: " + index, "lock:  0x20001002 - locked by thread 0x20001000 (main)",
				"class: [I", "array of 5 elements:\n\t\t[0] = 1 (0x1)", "[4] = 8 (0x8)", "lock:  0x0\n");
		List<String> lines = Files.readAllLines(index.toPath());
		// every object in address order; free chunks (0x100000e0, 0x100001a8, 0x10000200, ...) stepped over
		assertEquals(38 + 14, lines.size());
		assertEquals("0x10000000 java/lang/Class 16", lines.get(0));
		assertTrue(lines.contains("0x10000100 [C 32"));		// after the free chunk at 0x100000e0: "Alice"
		assertTrue(lines.contains("0x100001c0 sample/Account 32"));
		assertTrue(lines.contains("0x10000230 [I 40"));		// 16 + 5 * 4, rounded up to 8
		assertTrue(lines.contains("0x10100108 [J 32"));
		assertTrue(lines.contains("0x10100128 [B 24"));		// 16 + 3, rounded up to 8
		assertTrue(lines.contains("0x10100170 [Ljava/lang/String; 32"));
		assertEquals("0x10100170 [Ljava/lang/String; 32", lines.get(37));
		// Three Account objects of 32 bytes each: 96.
		assertTrue(lines.contains("# sample/Account 3 96"));
		// No line may start at the address of a free chunk.
		for (String free : new String[] { "0x100000e0", "0x100001a8", "0x10000200", "0x10100030", "0x101000e0" })
			for (String line : lines)
				assertFalse(line, line.startsWith(free));
	}

	@Test
	public void deadlockChainRules() throws Exception {
		// main waits on Account A's monitor, owned by Worker-1 which is in the deadlock: hung on it
		String hung = withThreads("name=\"main\" state=\"Runnable\" native=\"0x4d2\"",
				"name=\"main\" state=\"Blocked\" native=\"0x4d2\" monitor=\"0x20002000\"");
		// The replacement leaves main blocked on monitor 0x20002000.
		has(hung, "Thread 0x20001000 (main) \n\t has become hung on a deadlock between two (or more) other threads.",
				"It is trying to obtain a lock on object 0x100001c0 using monitor 0x20002000",
				"Thread 0x20001100 (Worker-1) is participating in a deadlock");
		// Worker-2 runs: Worker-1 waits on a monitor whose owner waits on nothing
		String none = withThreads("name=\"Worker-2\" state=\"Blocked\" native=\"0x4d4\" monitor=\"0x20002000\"",
				"name=\"Worker-2\" state=\"Runnable\" native=\"0x4d4\"");
		// The change makes Worker-2 runnable.
		has(none, "No deadlocks detected");
		assertFalse(none, none.contains("participating"));
	}

	/** Runs dis os and deadlock on the sample core with the metadata's thread element changed. */
	private static String withThreads(String from, String to) throws Exception {
		File dir = Files.createTempDirectory("deadlock").toFile();
		// The core is copied so that the edited metadata can sit beside it under the name
		// core.dmp.xml.
		Files.copy(new File(sample("core.dmp")).toPath(), new File(dir, "core.dmp").toPath());
		String xml = new String(Files.readAllBytes(new File(sample("core.dmp.xml")).toPath()), "UTF-8");
		// Without this check, a from string that is missing would leave the metadata unchanged and
		// the test would check nothing.
		assertTrue(xml.contains(from));
		Files.write(new File(dir, "core.dmp.xml").toPath(), xml.replace(from, to).getBytes("UTF-8"));
		return console("set dump " + new File(dir, "core.dmp"), "dis os", "deadlock");
	}
}
