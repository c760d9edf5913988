/*
 * Stands in for the JVM's trace buffers in the sample core (the trace file header and a chain of
 * per-thread buffers) and for the trace format file (TraceFormat.dat) that goes with them.
 *
 * Layout (read by J9TraceBuffer and J9JVMBaseTraceCommands): each chain node holds the next
 * node's address at offset 0 and its data (256 bytes) at offset 8. The data: owning Java thread id
 * (4 bytes), then entries of length (2, the whole entry), tracepoint id (4), timestamp (8,
 * nanoseconds since 1970 UTC), arguments (4 bytes each for %d %x %p, NUL-ended text for %s); a
 * length of 0 ends the buffer.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

public class SampleTrace {
	static final long HEADER = 0x30000000L;
	static final int HEADER_LENGTH = 64;
	static final long[] NODES = { 0x30001000L, 0x30002000L, 0x30003000L };
	static final long[] OWNERS = { 0x20001000L, 0x20001100L, 0x20001000L };
	static final int SIZE = 256;
	static final int DATA = 8;
	/** 2024-01-01 12:00:00 UTC in nanoseconds */
	static final long BASE = 1704110400000000000L;

	static final String[] FORMATS = {
		"# Trace format file: one tracepoint a line - ID TYPE TEMPLATE",
		"# (%d %x %p take one pointer-sized argument, %s a NUL-terminated string)",
		"0x10 Entry >sample.Account.deposit amount=%d owner=%s",
		"0x11 Exit <sample.Account.deposit balance=%d",
		"0x20 Entry >sample.Worker.run task=0x%x",
		"0x21 Exit <sample.Worker.run",
		"0x30 Event native call to %p from %s",
		"0x31 Event waiting for lock on %s held by %s",
		"0x40 Entry >sample.Account.withdraw amount=%d",
		"0x41 Exit <sample.Account.withdraw rc=%d" };

	public static String addTo(SampleDumps.Core core, File dir) throws IOException {
		ByteBuffer header = core.segment(HEADER, HEADER_LENGTH);
		put(header, 0, "TRACEHDR");
		header.putInt(8, 1);				// version
		header.putInt(12, HEADER_LENGTH);
		header.putInt(16, SIZE);			// buffer size
		header.putInt(20, 4);				// pointer size
		put(header, 24, "TraceFormat.dat");

		ByteBuffer[] data = new ByteBuffer[NODES.length];
		int[] pos = new int[NODES.length];
		for (int i = 0; i < NODES.length; i++) {
			data[i] = core.segment(NODES[i], DATA + SIZE);
			data[i].putInt(0, (int) ((i + 1 < NODES.length) ? NODES[i + 1] : 0));	// next
			data[i].putInt(DATA, (int) OWNERS[i]);
			pos[i] = DATA + 4;
		}
		// main (buffers 0 and 2): deposit calls withdraw, which calls into the library
		pos[0] = entry(data[0], pos[0], 0x10, 1000, new Object[] { Integer.valueOf(100), "Alice" });
		pos[0] = entry(data[0], pos[0], 0x40, 2000, new Object[] { Integer.valueOf(-5) });
		pos[0] = entry(data[0], pos[0], 0x30, 3000, new Object[] { Integer.valueOf((int) SampleDumps.LIB_FUNCTION + 0x10), "withdraw" });
		pos[2] = entry(data[2], pos[2], 0x41, 4000, new Object[] { Integer.valueOf(-1) });
		pos[2] = entry(data[2], pos[2], 0x11, 5000, new Object[] { Integer.valueOf(95) });
		// Worker-1 (buffer 1); 0x99 has no line in the format file
		pos[1] = entry(data[1], pos[1], 0x20, 1500, new Object[] { Integer.valueOf(0xcafe) });
		pos[1] = entry(data[1], pos[1], 0x31, 2500, new Object[] { "sample.Account", "Worker-2" });
		pos[1] = entry(data[1], pos[1], 0x99, 3500, new Object[] { Integer.valueOf(0xdeadbeef) });
		pos[1] = entry(data[1], pos[1], 0x21, 6000, new Object[0]);

		PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "TraceFormat.dat")));
		for (int i = 0; i < FORMATS.length; i++) {
			pw.println(FORMATS[i]);
		}
		pw.close();

		return "  <traceheader address=\"0x" + Long.toHexString(HEADER) + "\" length=\"" + HEADER_LENGTH + "\"/>\n"
				+ "  <tracebuffer id=\"0x" + Long.toHexString(NODES[0]) + "\" size=\"" + SIZE + "\" next=\"0\" data=\""
				+ DATA + "\" unused=\"0x0\"/>\n";
	}

	/** Writes one entry at pos of a node's segment; returns the position after it. */
	static int entry(ByteBuffer b, int pos, int tracepoint, long time, Object[] args) {
		int p = pos + 14;
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Integer) {
				b.putInt(p, ((Integer) args[i]).intValue());
				p += 4;
			} else {
				p = put(b, p, (String) args[i]) + 1;
			}
		}
		b.putShort(pos, (short) (p - pos));
		b.putInt(pos + 2, tracepoint);
		b.putLong(pos + 6, BASE + time);
		return p;
	}

	/** Writes the text's bytes at the index; returns the index after them. */
	static int put(ByteBuffer b, int index, String text) {
		byte[] bytes = text.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			b.put(index + i, bytes[i]);
		}
		return index + bytes.length;
	}
}
