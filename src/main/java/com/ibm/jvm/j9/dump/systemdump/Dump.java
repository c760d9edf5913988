package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

/**
 * A system dump file: the memory ranges it holds, reads of that memory in the dump's byte
 * order, and its address spaces, processes and threads. Each dump format registers its class
 * with registerDumpSupport, and getDumptype picks the class that accepts a file.
 */
public abstract class Dump extends RandomAccessFile {
	/**
	 * Formats are tried in the order they registered. The first one that accepts a file wins.
	 */
	private static Vector dumpTypes = new Vector();
	/**
	 * Named as strings so that a format class absent from the classpath is simply skipped.
	 */
	private static final String[] DUMP_CLASSES = { "com.ibm.jvm.j9.dump.systemdump.Elfdump",
			"com.ibm.jvm.j9.dump.systemdump.ZOSdump" };
	private static final int MAX_FRAMES = 64;

	protected boolean bIs32Bit = true;
	protected boolean bIsLittleEndian = false;
	protected String dumpName;
	protected J9AddressSpace[] addressSpaces;
	private int systemType;
	private MemoryRange[] memoryRanges;

	public Dump(String name) throws FileNotFoundException {
		this(name, "r");
	}

	public Dump(String name, String mode) throws FileNotFoundException {
		super(name, mode);
		dumpName = name;
	}

	public static void registerDumpSupport(Class dumpClass) {
		// Registering the same class again has no effect and does not change its place in the
		// order.
		if (!dumpTypes.contains(dumpClass)) {
			dumpTypes.add(dumpClass);
		}
	}

	/**
	 * @return the dump, opened by the first registered format that accepts the file, or null
	 * @throws FileNotFoundException when there is no such file
	 */
	public static Dump getDumptype(String name) throws FileNotFoundException {
		for (int i = 0; i < DUMP_CLASSES.length; i++) {
			try {
				// Class.forName initialises the class, which runs the static block that calls
				// registerDumpSupport.
				Class.forName(DUMP_CLASSES[i]); // its static block registers it
			} catch (ClassNotFoundException e) {
			}
		}
		// This probe handle is separate from the Dump opened below, which opens the file again by
		// name.
		RandomAccessFile file = new RandomAccessFile(name, "r");
		try {
			for (int i = 0; i < dumpTypes.size(); i++) {
				Class type = (Class) dumpTypes.get(i);
				Method check = type.getMethod("isSupportedDump", new Class[] { RandomAccessFile.class });
				// isSupportedDump is static, hence the null target.
				if (((Boolean) check.invoke(null, new Object[] { file })).booleanValue()) {
					return (Dump) type.getConstructor(new Class[] { String.class }).newInstance(new Object[] { name });
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Hands on to the static findDebugFiles of the dump's own class.
	 *
	 * @return the files found, or null when the format has none
	 */
	public static Vector findDebugFiles(String sharedObjectPath, Dump dump, boolean includeModules) {
		try {
			// getDeclaredMethod looks only at the dump's own class, not its superclasses. A format
			// without the method yields null through the catch.
			Method find = dump.getClass().getDeclaredMethod("findDebugFiles",
					new Class[] { String.class, Dump.class, boolean.class });
			return (Vector) find.invoke(null, new Object[] { sharedObjectPath, dump, Boolean.valueOf(includeModules) });
		} catch (Exception e) {
			return null;
		}
	}

	public boolean is32bit() {
		return bIs32Bit;
	}

	public void set32Bit(boolean is32) {
		bIs32Bit = is32;
	}

	public boolean isLittleEndian() {
		return bIsLittleEndian;
	}

	public void setLittleEndian(boolean little) {
		bIsLittleEndian = little;
	}

	public int getSystemType() {
		return systemType;
	}

	public void setSystemType(int type) {
		systemType = type;
	}

	public String getSystemTypeAsString(int type) {
		switch (type) {
		case 2:
			return "ELF";
		case 3:
			return "z/OS";
		default:
			return "unknown";
		}
	}

	public String getDumpName() {
		return dumpName;
	}

	public int getAddressSpaceCount() {
		return (null == addressSpaces) ? 0 : addressSpaces.length;
	}

	/** Only one address space is supported: the first. */
	public int getCurrentAS() {
		return 0;
	}

	public String getCurrentASName() {
		return getAddressSpace(getCurrentAS()).getName();
	}

	public J9AddressSpace getAddressSpace(int index) {
		if (null == addressSpaces || index < 0 || index >= addressSpaces.length) {
			return null;
		}
		return addressSpaces[index];
	}

	/** @return the JVM of the current process; null before the metadata is read */
	public J9Jvm getCurrentJvm() {
		J9AddressSpace space = getAddressSpace(getCurrentAS());
		J9Process process = (null == space) ? null : space.getProcess(space.getCurrentProcess());
		return (null == process) ? null : process.getJvm();
	}

	/** @return the JVM's environment variables from the metadata, or null */
	public Properties getEnvVars() {
		J9Jvm jvm = getCurrentJvm();
		return (null == jvm) ? null : jvm.getEnvVars();
	}

	/** @return the dump's memory ranges in ascending address order */
	public MemoryRange[] getMemoryRanges() {
		// The sorted ranges are cached. refreshMemoryRanges drops the cache so the next call reads
		// the ranges again.
		if (null == memoryRanges) {
			MemoryRange[] raw = getRawMemoryRanges();
			if (null != raw) {
				Arrays.sort(raw, new Comparator() {
					public int compare(Object a, Object b) {
						// Compared unsigned so that high addresses sort last. For example,
						// 0xffff800000000000, which is negative as a long, comes after 0x400000.
						return Long.compareUnsigned(((MemoryRange) a).getVaddr(), ((MemoryRange) b).getVaddr());
					}
				});
			}
			memoryRanges = raw;
		}
		return memoryRanges;
	}

	public void refreshMemoryRanges() {
		memoryRanges = null;
	}

	protected abstract MemoryRange[] getRawMemoryRanges();

	/**
	 * Reads memory from the file, going on into the next range where ranges meet.
	 *
	 * @return the bytes, fewer than asked when the memory ends; null when the address is not in
	 *         the dump
	 */
	protected byte[] getRawMemoryBytes(long addr, int size) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// seekToMemoryAddress returns only the bytes left in one range, so the loop continues
			// into the range that follows. For example, with ranges [0x1000,0x1010) and
			// [0x1010,0x1100), a 0x20-byte read at 0x1008 takes 8 bytes from the first and 0x18
			// from the second.
			while (bytes.size() < size) {
				long left = seekToMemoryAddress(addr);
				if (left <= 0) {
					break;
				}
				// The cast cannot overflow because the value is at most size - bytes.size(), which
				// is an int.
				byte[] part = new byte[(int) Math.min(left, size - bytes.size())];
				readFully(part);
				bytes.write(part);
				addr += part.length;
			}
		} catch (IOException e) {
		}
		// A read error keeps the bytes read so far. Null means not one byte was read.
		return (bytes.size() == 0) ? null : bytes.toByteArray();
	}

	public byte[] getMemoryBytes(long addr, int size) {
		return getRawMemoryBytes(addr, size);
	}

	/** @return the index (in getMemoryRanges) of the range holding the address, or -1 */
	public int findWhichMemoryRange(long addr) {
		return findWhichMemoryRange(addr, -1);
	}

	/** @return the index of the range of that address space holding the address, or -1 */
	public int findWhichMemoryRange(long addr, int asid) {
		MemoryRange[] ranges = getMemoryRanges();
		for (int i = 0; null != ranges && i < ranges.length; i++) {
			MemoryRange r = ranges[i];
			// Written as addr - vaddr < size, unsigned, so that a range ending at the top of
			// memory still matches. With vaddr 0xfffffffffffff000 and size 0x1000, vaddr + size
			// wraps to 0, but the difference test holds.
			if (Long.compareUnsigned(addr, r.getVaddr()) >= 0 && Long.compareUnsigned(addr - r.getVaddr(), r.getSize()) < 0
					&& (asid == -1 || asid == r.getAsid())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the file pointer to the bytes of the address.
	 *
	 * @return the bytes left in its range; 0 when the address is not in the dump
	 */
	public long seekToMemoryAddress(long addr) {
		// If ranges overlap, the lowest-addressed range holding the address is used.
		int index = findWhichMemoryRange(addr);
		if (-1 == index) {
			return 0;
		}
		MemoryRange r = getMemoryRanges()[index];
		try {
			seek(r.getFileoffset() + (addr - r.getVaddr()));
		} catch (IOException e) {
			return 0;
		}
		return r.getSize() - (addr - r.getVaddr());
	}

	/** Reads 4 bytes at the file pointer in the dump's byte order. */
	public int readIntEx() throws IOException {
		int value = readInt();
		// RandomAccessFile reads big-endian, so the bytes are swapped for a little-endian dump.
		return bIsLittleEndian ? Integer.reverseBytes(value) : value;
	}

	/** Reads 8 bytes at the file pointer in the dump's byte order. */
	public long readLongEx() throws IOException {
		long value = readLong();
		return bIsLittleEndian ? Long.reverseBytes(value) : value;
	}

	/** Reads 2 bytes at the file pointer in the dump's byte order. */
	public short readShortEx() throws IOException {
		short value = readShort();
		return bIsLittleEndian ? Short.reverseBytes(value) : value;
	}

	/** Reads a pointer (4 or 8 bytes) at the file pointer. */
	public long readPtr() throws IOException {
		// The mask keeps a 32-bit pointer unsigned. For example, 0x80000000 stays 0x80000000L
		// instead of becoming 0xffffffff80000000.
		return bIs32Bit ? (readIntEx() & 0xFFFFFFFFL) : readLongEx();
	}

	/** Reads the pointer held at a memory address. */
	public long readPtr(long addr) throws IOException {
		if (seekToMemoryAddress(addr) <= 0) {
			throw new IOException("Address 0x" + Long.toHexString(addr) + " is not in the dump");
		}
		return readPtr();
	}

	/** Reads a NUL-terminated string at the file pointer. */
	public String readString() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b = read();
		// Stops at a NUL byte or at end of file (read returns -1). The bytes are decoded in the
		// platform's default charset.
		while (b > 0) {
			bytes.write(b);
			b = read();
		}
		return bytes.toString();
	}

	/**
	 * Walks the frame-pointer chain of a native thread: each frame holds the caller's frame
	 * pointer and, one pointer above it, the return address. The program counter and the
	 * return addresses are kept in the thread as its native frames.
	 */
	public void analyseStack(GenericThread thread) {
		NativeThreadContext context = thread.getContext();
		if (null == context) {
			return;
		}
		int ptrSize = bIs32Bit ? 4 : 8;
		// Cleared so that walking the same thread again does not repeat its frames.
		thread.nativeFrames.clear();
		thread.nativeFrames.add(Long.valueOf(context.getPc()));
		long bp = context.getBp();
		// Stack size is taken unsigned. For example, start 0x1000 and size 0x2000 give an end of
		// 0x3000.
		long stackEnd = thread.getStackstart() + (thread.getStacksize() & 0xFFFFFFFFL);
		try {
			while (bp != 0 && thread.nativeFrames.size() < MAX_FRAMES
					&& (thread.getStacksize() == 0 || (bp >= thread.getStackstart() && bp < stackEnd))) {
				long next = readPtr(bp);
				long returnAddress = readPtr(bp + ptrSize);
				if (0 == returnAddress) {
					break;
				}
				thread.nativeFrames.add(Long.valueOf(returnAddress));
				// The caller's frame must lie above this one. A pointer that does not move upward
				// would loop or run backwards, so the walk stops.
				if (next <= bp) {
					break;
				}
				bp = next;
			}
		} catch (IOException e) {
		}
	}

	/** The "dis sys" summary. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\tDump name : " + dumpName);
		sb.append("\n\tSystem type : " + getSystemTypeAsString(systemType));
		sb.append("\n\tArchitecture : " + (bIs32Bit ? "32bit" : "64bit") + " "
				+ (bIsLittleEndian ? "little endian" : "big endian"));
		sb.append("\n\tAddress spaces : " + getAddressSpaceCount());
		MemoryRange[] ranges = getMemoryRanges();
		sb.append("\n\tMemory ranges : " + ((null == ranges) ? 0 : ranges.length));
		J9Jvm jvm = getCurrentJvm();
		if (null != jvm) {
			sb.append("\n\tJVM version : " + jvm.getVersion());
			sb.append("\n\tJIT version : " + J9JVMConsole.getJitVersion());
		}
		return sb.toString();
	}
}
