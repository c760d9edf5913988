package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * One trace buffer held in the dump: the data area of one node of the chain that the
 * metadata names (see J9JVMConsole.addTraceBuffer).
 * 
 * Layout of the data, in the dump's byte order (P = the dump's pointer size):
 * 	the owning Java thread id (P bytes), then the entries, one after the other:
 * 	entry length (2 bytes, unsigned: counts the WHOLE entry, these 2 bytes included),
 * 	tracepoint id (4), timestamp (8: nanoseconds since 1970-01-01 00:00 UTC),
 * 	then the arguments (length - 14 bytes, read as the tracepoint's template says).
 * A length below 14 (0 included) or one that runs past the end of the buffer ends it.
 */
public class J9TraceBuffer {
	/** Bytes of an entry before its arguments: length, tracepoint id and timestamp. */
	public static final int ENTRY_HEADER = 14;

	private long dataAddress;
	private int size;
	private byte[] bytes;

	public J9TraceBuffer(long dataAddress, int size) {
		this.dataAddress = dataAddress;
		this.size = size;
	}

	public long getDataAddress() {
		return dataAddress;
	}

	public int getSize() {
		return size;
	}

	/**
	 * @return the buffer's bytes read from the dump (fewer when the dump's memory ends), or null
	 *         when the buffer is not in the dump
	 */
	public byte[] getBytes() {
		// The bytes are read once and kept. A null result is read again on the next call.
		if (null == bytes) {
			Dump dump = DumpConsole.getTheDump();
			bytes = (null == dump) ? null : dump.getMemoryBytes(dataAddress, size);
		}
		return bytes;
	}

	/** @return the owning Java thread id, 0 when the buffer can't be read */
	public long getThreadId() {
		Dump dump = DumpConsole.getTheDump();
		byte[] data = getBytes();
		int ptrSize = dump.is32bit() ? 4 : 8;
		if (null == data || data.length < ptrSize) {
			return 0;
		}
		return readPtr(wrap(data, dump.isLittleEndian()), 0, ptrSize);
	}

	/** @return the entries of the buffer (Entry), in the order they are held */
	public Vector getEntries() {
		Dump dump = DumpConsole.getTheDump();
		byte[] data = getBytes();
		if (null == data) {
			return new Vector();
		}
		return decode(data, dump.isLittleEndian(), dump.is32bit() ? 4 : 8);
	}

	/**
	 * Decodes the entries of a buffer's data (layout in the class comment).
	 * 
	 * @return Vector of Entry
	 */
	public static Vector decode(byte[] data, boolean littleEndian, int ptrSize) {
		Vector entries = new Vector();
		// Data too short for a thread id holds no entries.
		if (data.length < ptrSize) {
			return entries;
		}
		ByteBuffer bb = wrap(data, littleEndian);
		// Every entry of the buffer gets this one thread id.
		long threadId = readPtr(bb, 0, ptrSize);
		int pos = ptrSize;
		// Stops when fewer than 14 bytes are left for an entry header.
		while (pos + ENTRY_HEADER <= data.length) {
			// Masked to read the length unsigned: bytes 0xFF 0xFF give 65535, not -1.
			int length = bb.getShort(pos) & 0xFFFF;
			// A length under 14 would not step past its own header, and 0 would loop forever. A
			// length running past the end would overrun the data.
			if (length < ENTRY_HEADER || pos + length > data.length) {
				break;
			}
			// A length of 20 gives 6 argument bytes, copied from pos + 14.
			byte[] args = new byte[length - ENTRY_HEADER];
			System.arraycopy(data, pos + ENTRY_HEADER, args, 0, args.length);
			// The tracepoint id lies at pos + 2, after the length; the timestamp lies at pos + 6,
			// after the id.
			entries.add(new Entry(threadId, bb.getInt(pos + 2), bb.getLong(pos + 6), args));
			pos += length;
		}
		return entries;
	}

	/** @return the bytes as a buffer in the given byte order */
	public static ByteBuffer wrap(byte[] data, boolean littleEndian) {
		return ByteBuffer.wrap(data).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	/** @return the pointer-sized value at the index (unsigned when 4 bytes) */
	public static long readPtr(ByteBuffer bb, int index, int ptrSize) {
		// Masking keeps a 4-byte pointer such as 0x80000000 positive instead of sign-extended.
		return (4 == ptrSize) ? (bb.getInt(index) & 0xFFFFFFFFL) : bb.getLong(index);
	}

	/**
	 * One trace entry: the owning thread, tracepoint id, timestamp and the raw argument bytes.
	 */
	public static class Entry {
		private long threadId;
		private int tracepoint;
		private long timestamp;
		private byte[] arguments;

		Entry(long threadId, int tracepoint, long timestamp, byte[] arguments) {
			this.threadId = threadId;
			this.tracepoint = tracepoint;
			this.timestamp = timestamp;
			this.arguments = arguments;
		}

		public long getThreadId() {
			return threadId;
		}

		public int getTracepoint() {
			return tracepoint;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public byte[] getArguments() {
			return arguments;
		}
	}
}
