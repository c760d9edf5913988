package com.ibm.jvm.j9.dump.command.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** The trace commands on the sample core, its metadata and TraceFormat.dat. */
public class TraceCommandsTest {
	private static final String DEPOSIT = ">sample.Account.deposit amount=100 owner=Alice";
	private static final String RUN = ">sample.Worker.run task=0xcafe";
	private static final String WITHDRAW_EXIT = "<sample.Account.withdraw rc=-1";

	/** Runs the console: set dump on the sample core, then the lines. */
	private static String trace(String... lines) throws Exception {
		return ConsoleRun.onCore(lines);
	}

	private static File temp(String name) throws Exception {
		return new File(Files.createTempDirectory("trace").toFile(), name);
	}

	@Test
	public void helpAndUnknownSubcommand() throws Exception {
		String out = trace("trace", "trace help", "trace bogus");
		assertTrue(out, out.split("outfilename").length > 3);
		assertTrue(out, out.contains("Unrecognised TRACE subcommand \"BOGUS\""));
	}

	@Test
	public void summary() throws Exception {
		String out = trace("trace summary");
		assertTrue(out, out.contains("Trace file header : 0x30000000, 64 bytes"));
		assertTrue(out, out.contains("Trace buffers     : 3 (768 bytes)"));
		assertTrue(out, out.contains("0x20001000 (main) : 2 buffer(s), 5 entries"));
		assertTrue(out, out.contains("0x20001100 (Worker-1) : 1 buffer(s), 4 entries"));
		assertTrue(out, out.contains("2024-01-01 12:00:00.000001000 to 2024-01-01 12:00:00.000006000 UTC (5000 ns)"));
	}

	@Test
	public void displayMergesBuffersInTimeOrder() throws Exception {
		String out = trace("trace display", "trace dis");
		assertTrue(out, out.contains("12:00:00.000001000 0x20001000 Entry " + DEPOSIT));
		int deposit = out.indexOf(DEPOSIT), run = out.indexOf(RUN), exit = out.indexOf(WITHDRAW_EXIT);
		assertTrue(out, deposit < run && run < exit && out.indexOf(RUN, exit) > 0);
		// templates: %d signed, %x, %s, %p without symbols; an unknown tracepoint shows its bytes
		assertTrue(out, out.contains(">sample.Account.withdraw amount=-5"));
		assertTrue(out, out.contains("waiting for lock on sample.Account held by Worker-2"));
		assertTrue(out, out.contains("native call to 0x40000210 from withdraw"));
		assertTrue(out, out.contains("?     unknown tracepoint 0x99, arguments: ef be ad de"));
		assertEquals(out, 2, out.split(" 9 trace entries shown").length - 1);
	}

	@Test
	public void threadsSelectAndList() throws Exception {
		String out = trace("trace threads", "trace threads 0x20001100", "trace display");
		assertTrue(out, out.contains("0x20001000 (main) : 5 entries"));
		assertTrue(out, out.contains("Trace threads selected: 0x20001100"));
		String shown = out.substring(out.indexOf("Trace entries in time order"));
		assertTrue(out, shown.contains(RUN) && !shown.contains(DEPOSIT));
		assertTrue(out, shown.contains(" 4 trace entries shown"));
	}

	@Test
	public void entriesLimit() throws Exception {
		String out = trace("trace entries 2", "trace entries", "trace display");
		assertTrue(out, out.contains("Trace entries shown: 2"));
		assertTrue(out, out.contains(RUN) && !out.contains(">sample.Account.withdraw"));
		assertTrue(out, out.contains(" 2 trace entries shown"));
	}

	@Test
	public void switchesChangeTheDisplay() throws Exception {
		String out = trace("trace indent on", "trace verbose on", "trace symbolic on", "trace display",
				"trace indent off", "trace verbose off", "trace symbolic off", "trace display");
		String on = out.substring(0, out.indexOf("Trace INDENT is off")), off = out.substring(out.indexOf("Trace INDENT is off"));
		assertTrue(on, on.contains("0x00000040 0x17a637614a0c87d0 Entry   >sample.Account.withdraw"));
		assertTrue(on, on.contains("Event     native call to libj9sample.so::j9_run+0x10 from withdraw"));
		assertTrue(on, on.contains("0x00000011 0x17a637614a0c9388 Exit  <sample.Account.deposit balance=95"));
		assertTrue(off, off.contains("0x20001000 Entry >sample.Account.withdraw amount=-5"));
		assertTrue(off, off.contains("native call to 0x40000210"));
	}

	@Test
	public void datadirWithoutFormatFile() throws Exception {
		File empty = temp("x").getParentFile();
		String out = trace("trace datadir", "trace datadir " + empty, "trace display", "trace datadir /no/such/dir");
		assertTrue(out, out.contains("Trace DATADIR: " + new File(ConsoleRun.sample("core.dmp")).getParent()));
		assertTrue(out, out.contains("No TraceFormat.dat in " + empty));
		assertTrue(out, out.contains("is not a folder: DATADIR unchanged"));
		assertFalse(out, out.contains(DEPOSIT));
	}

	@Test
	public void formatWritesOutfilename() throws Exception {
		File file = temp("trace.fmt");
		String out = trace("trace outfilename " + file, "trace outfilename", "trace format");
		assertTrue(out, out.contains("Trace OUTFILENAME: " + file));
		assertTrue(out, out.contains(" 9 trace entries written to " + file));
		String written = new String(Files.readAllBytes(file.toPath()));
		assertTrue(written, written.contains(DEPOSIT) && written.indexOf(DEPOSIT) < written.indexOf(RUN));
	}

	@Test
	public void extractWritesHeaderAndBuffers() throws Exception {
		File file = temp("trace.trc");
		String out = trace("trace extract " + file);
		assertTrue(out, out.contains("Trace file header: 64 bytes from 0x30000000"));
		assertTrue(out, out.contains("Trace buffer 3: 256 bytes from 0x30003008 (thread 0x20001000)"));
		assertTrue(out, out.contains(" 832 bytes written to " + file));
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(832, bytes.length);
		assertEquals("TRACEHDR", new String(bytes, 0, 8));
	}

	@Test
	public void setListsTheSettings() throws Exception {
		String out = trace("trace set indent=on", "trace set entries 4", "trace set");
		assertTrue(out, out.contains("INDENT      : on"));
		assertTrue(out, out.contains("ENTRIES     : 4"));
		assertTrue(out, out.contains("THREADS     : all"));
		assertTrue(out, out.contains("OUTFILENAME : " + ConsoleRun.sample("core.dmp") + ".fmt"));
	}

	/** Rule: the length counts the whole entry; 0 or one running past the buffer ends it. */
	@Test
	public void entryDecoding() {
		ByteBuffer bb = ByteBuffer.allocate(64); // big endian, 8-byte pointers
		bb.putLong(0, 0x20001200L);
		bb.putShort(8, (short) 22).putInt(10, 7).putLong(14, 99L).putLong(22, -1L);
		bb.putShort(30, (short) 14).putInt(32, 8).putLong(36, 100L);
		Vector entries = J9TraceBuffer.decode(bb.array(), false, 8);
		assertEquals(2, entries.size());
		J9TraceBuffer.Entry first = (J9TraceBuffer.Entry) entries.get(0);
		assertEquals(0x20001200L, first.getThreadId());
		assertEquals(7, first.getTracepoint());
		assertEquals(99L, first.getTimestamp());
		assertEquals(8, first.getArguments().length);
		bb.putShort(44, (short) 21); // runs past the 64 bytes
		assertEquals(2, J9TraceBuffer.decode(bb.array(), false, 8).size());
	}
}
