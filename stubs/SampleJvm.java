/*
 * Stands in for the JVM's structures in the sample core (heaps of objects, J9Class structures
 * with their statics, Java thread structures, monitors, byte codes, jitted code) and for the
 * metadata XML an extraction tool writes beside the dump (the elements J9XMLHandler reads).
 *
 * Layout (P = 4, little-endian), all in 0x10000000-0x2fffffff:
 *   HEAPS[0] 0x10000000 (0x800), HEAPS[1] 0x10100000 (0x400): objects and free chunks. An object:
 *     class pointer, flags, lock word, then an array's count and elements, or an instance's
 *     fields at their offsets; sizes round up to 8. A free chunk: word 1 (low bit set), then its
 *     size. Each segment ends with a free chunk up to its end. HEAPS[0] starts with the
 *     java/lang/Class objects of every class (16 bytes each, in CLASS_NAMES order).
 *   CLASSES 0x18000000: J9Class i at CLASSES + 0x100 * i (class object, instance size, super);
 *     its statics' values from +0x40, 8 bytes apart.
 *   THREADS 0x20001000/0x20001100/0x20001200 (thread structures: native id, monitor waited on):
 *     main (0x4d2, Runnable, the GPF's failing thread), Worker-1 (0x4d3) and Worker-2 (0x4d4),
 *     Blocked on each other's monitors: the deadlock.
 *   MONITORS 0x20002000, 0x40 apart (owner, object): Account A's monitor (owner Worker-1),
 *     Account B's (owner Worker-2), the Object main locked, and two free system monitors.
 *   LOADER 0x20003000 the class loader; BYTECODES 0x20010000 and JITCODE 0x20020000 the methods'
 *     byte codes and jitted code.
 * Objects (free chunks at 0x100000e0, 0x100001a8, 0x10000200, 0x10000288-end, 0x10100030,
 * 0x101000e0, 0x10100190-end):
 *   HEAPS[0]: class objects 0x10000000 + 0x10 * i; [C "Alice" 0x10000100, String 0x10000120;
 *     [C "Bob" 0x10000138, String 0x10000150; [C "Central Bank" 0x10000168, String 0x10000190
 *     (Account.bankName); Account A 0x100001c0 (lock 0x20001102), B 0x100001e0 (lock 0x20001202);
 *     [I 0x10000230 (5 ints, 40 bytes), [Z 0x10000258, [F 0x10000270.
 *   HEAPS[1]: Object 0x10100000 (lock 0x20001002); Account C 0x10100010; [C/String "Worker-1"
 *     0x10100040/0x10100060, Worker 0x10100078; [C/String "Worker-2" 0x10100090/0x101000b0,
 *     Worker 0x101000c8; [J 0x10100108, [B 0x10100128, [S 0x10100140, [D 0x10100158,
 *     [Ljava/lang/String; 0x10100170 (Alice, Bob, null).
 * 38 objects: 14 java/lang/Class, 24 others (664 bytes); 3 locked.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SampleJvm {
	public static final long[] HEAPS = { 0x10000000L, 0x10100000L };
	public static final int[] HEAP_SIZES = { 0x800, 0x400 };
	public static final long CLASSES = 0x18000000L;
	public static final long[] THREADS = { 0x20001000L, 0x20001100L, 0x20001200L };
	public static final String[] THREAD_NAMES = { "main", "Worker-1", "Worker-2" };
	public static final long MONITORS = 0x20002000L;
	public static final long LOADER = 0x20003000L;
	public static final long BYTECODES = 0x20010000L;
	public static final long JITCODE = 0x20020000L;
	public static final String JVM_VERSION = "Sample VM 2.4 (JRE 1.6.0 Linux x86-32 build 20080101)";
	public static final String JIT_VERSION = "r9_20080101_1200";

	public static final String[] CLASS_NAMES = { "java/lang/Object", "java/lang/Class", "java/lang/String", "sample/Account",
			"sample/Worker", "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J", "[Ljava/lang/String;" };
	static final int OBJECT = 0, CLASS = 1, STRING = 2, ACCOUNT = 3, WORKER = 4;
	/** Instance size of each class (arrays: the header). */
	static final int[] SIZES = { 16, 16, 24, 32, 24, 16, 16, 16, 16, 16, 16, 16, 16, 16 };
	/** Instance fields per class: name, signature, offset. */
	static final Object[][][] FIELDS = { {}, { { "vmRef", "I", 12 } },
			{ { "value", "[C", 12 }, { "count", "I", 16 }, { "hash", "I", 20 } },
			{ { "id", "I", 12 }, { "balance", "J", 16 }, { "owner", "Ljava/lang/String;", 24 }, { "next", "Lsample/Account;", 28 } },
			{ { "name", "Ljava/lang/String;", 12 }, { "from", "Lsample/Account;", 16 }, { "to", "Lsample/Account;", 20 } } };
	/** Methods per class: name, signature, byte code length, jitted. */
	static final Object[][][] METHODS = { { { "<init>", "()V", 1, false }, { "hashCode", "()I", 6, true } }, {},
			{ { "length", "()I", 5, true }, { "charAt", "(I)C", 12, false } },
			{ { "<init>", "(ILjava/lang/String;)V", 16, false }, { "deposit", "(J)V", 14, true },
					{ "withdraw", "(J)Z", 20, true }, { "transfer", "(Lsample/Account;J)V", 24, false } },
			{ { "run", "()V", 30, true } } };

	static ByteBuffer[] heap = new ByteBuffer[2];
	static int[] top;
	static StringBuffer xml;

	public static String addTo(SampleDumps.Core core, File dir) throws IOException {
		top = new int[2];
		xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<j9dump>\n");
		xml.append("  <jvm version=\"" + JVM_VERSION + "\"/>\n  <jit version=\"" + JIT_VERSION + "\"/>\n");
		String[][] env = { { "PATH", "/opt/sample/jre/bin:/usr/bin:/bin" }, { "JAVA_HOME", "/opt/sample/jre" },
				{ "LD_LIBRARY_PATH", "/opt/sample/lib" }, { "LANG", "C" } };
		for (int i = 0; i < env.length; i++) {
			xml.append("  <env name=\"" + env[i][0] + "\" value=\"" + env[i][1] + "\"/>\n");
		}
		xml.append("  <gpf failingThread=\"0x" + Long.toHexString(THREADS[0]) + "\" failingNativeThread=\"0x"
				+ Long.toHexString(SampleDumps.NATIVE_THREAD_IDS[0]) + "\">\nUnhandled exception\nType=Segmentation error\n"
				+ "Signal_Number=0000000B Signal_Code=00000001\nEIP=0x" + Long.toHexString(SampleDumps.FRAMES[0][0])
				+ " InaccessibleAddress=0x00000000\nModule=" + SampleDumps.LIB_PATH + " Module_base_address=0x"
				+ Long.toHexString(SampleDumps.LIB_BASE) + "\n  </gpf>\n");

		// The heaps: class objects, then the objects the program made, with free chunks between
		xml.append("  <heap name=\"Default heap\">\n");
		for (int h = 0; h < 2; h++) {
			heap[h] = core.segment(HEAPS[h], HEAP_SIZES[h]);
			xml.append("    <objects start=\"0x" + Long.toHexString(HEAPS[h]) + "\" end=\"0x"
					+ Long.toHexString(HEAPS[h] + HEAP_SIZES[h]) + "\"/>\n");
		}
		xml.append("  </heap>\n");
		for (int c = 0; c < CLASS_NAMES.length; c++) {
			long obj = object(0, CLASS, 0);
			heap[0].putInt(at(obj) + 12, (int) classAddr(c));		// vmRef
		}
		free(0, 0x20);
		long alice = string(0, "Alice"), bob = string(0, "Bob"), bank = string(0, "Central Bank");
		free(0, 0x18);
		long a = account(0, 1, 1500, alice, 0, THREADS[1]);
		long b = account(0, 2, 250, bob, a, THREADS[2]);
		free(0, 0x30);
		array(0, "[I", new long[] { 1, 2, 3, 5, 8 });
		array(0, "[Z", new long[] { 1, 0, 1 });
		array(0, "[F", new long[] { Float.floatToIntBits(1.5f), Float.floatToIntBits(-2.25f) });
		free(0, HEAP_SIZES[0] - top[0]);

		long locked = object(1, OBJECT, THREADS[0]);
		account(1, 3, 0, 0, a, 0);
		free(1, 0x10);
		long[] workers = new long[2];
		for (int w = 0; w < 2; w++) {
			long name = string(1, THREAD_NAMES[w + 1]);
			workers[w] = object(1, WORKER, 0);
			heap[1].putInt(at(workers[w]) + 12, (int) name).putInt(at(workers[w]) + 16, (int) (w == 0 ? a : b));
			heap[1].putInt(at(workers[w]) + 20, (int) (w == 0 ? b : a));
		}
		free(1, 0x28);
		array(1, "[J", new long[] { 1L << 40, -1 });
		array(1, "[B", new long[] { 0x4a, 0x39, -1 });
		array(1, "[S", new long[] { 7, -7 });
		array(1, "[D", new long[] { Double.doubleToLongBits(3.25) });
		array(1, "[Ljava/lang/String;", new long[] { alice, bob, 0 });
		free(1, HEAP_SIZES[1] - top[1]);

		// J9Class structures with their statics, methods with byte codes and jitted code
		ByteBuffer classes = core.segment(CLASSES, 0x1000);
		ByteBuffer bytecodes = core.segment(BYTECODES, 0x400);
		ByteBuffer jitcode = core.segment(JITCODE, 0x400);
		core.segment(LOADER, 0x10);
		xml.append("  <classloader id=\"0x" + Long.toHexString(LOADER) + "\" object=\"0x0\"/>\n");
		Object[][][] statics = new Object[CLASS_NAMES.length][][];
		statics[ACCOUNT] = new Object[][] { { "count", "I", 3L }, { "bankName", "Ljava/lang/String;", bank },
				{ "rate", "D", Double.doubleToLongBits(2.5) }, { "open", "Z", 1L } };
		statics[WORKER] = new Object[][] { { "started", "I", 2L } };
		int bc = 0, jit = 0, methodId = 0;
		for (int i = 0; i < CLASS_NAMES.length; i++) {
			int base = 0x100 * i;
			long superClass = (i == OBJECT) ? 0 : classAddr(OBJECT);
			classes.putInt(base, (int) (HEAPS[0] + 16 * i)).putInt(base + 4, SIZES[i]).putInt(base + 8, (int) superClass);
			xml.append("  <class id=\"0x" + Long.toHexString(classAddr(i)) + "\" name=\"" + CLASS_NAMES[i] + "\" super=\"0x"
					+ Long.toHexString(superClass) + "\" loader=\"0x" + Long.toHexString(LOADER) + "\" size=\"" + SIZES[i]
					+ "\" object=\"0x" + Long.toHexString(HEAPS[0] + 16 * i) + "\">\n");
			for (int f = 0; i < FIELDS.length && f < FIELDS[i].length; f++) {
				xml.append("    <field name=\"" + FIELDS[i][f][0] + "\" sig=\"" + FIELDS[i][f][1] + "\" offset=\"" + FIELDS[i][f][2] + "\"/>\n");
			}
			for (int s = 0; null != statics[i] && s < statics[i].length; s++) {
				int where = base + 0x40 + 8 * s;
				classes.putLong(where, ((Long) statics[i][s][2]).longValue());
				xml.append("    <static name=\"" + statics[i][s][0] + "\" sig=\"" + statics[i][s][1] + "\" address=\"0x"
						+ Long.toHexString(CLASSES + where) + "\"/>\n");
			}
			for (int m = 0; i < METHODS.length && m < METHODS[i].length; m++) {
				int length = ((Integer) METHODS[i][m][2]).intValue();
				// These byte codes are only filler (0x2a upward) with a single return, 0xb1, as
				// the last byte, whatever the method's signature. In a real JVM, a method's byte
				// codes are the ones compiled from its source and stored in its class file.
				for (int k = 0; k < length; k++) {
					bytecodes.put(bc + k, (byte) ((k == length - 1) ? 0xb1 : 0x2a + k)); // ends with "return"
				}
				xml.append("    <method id=\"0x" + Long.toHexString(CLASSES + 0xe00 + 0x10 * methodId++) + "\" name=\""
						+ METHODS[i][m][0].toString().replace("<", "&lt;").replace(">", "&gt;") + "\" sig=\"" + METHODS[i][m][1]
						+ "\" bcstart=\"0x" + Long.toHexString(BYTECODES + bc) + "\" bcend=\"0x" + Long.toHexString(BYTECODES + bc + length - 1));
				bc += (length + 15) & ~15;
				if (((Boolean) METHODS[i][m][3]).booleanValue()) {
					jitcode.put(jit, new byte[] { 0x55, (byte) 0x89, (byte) 0xe5, (byte) 0x90, (byte) 0xc9, (byte) 0xc3 });
					xml.append("\" jitstart=\"0x" + Long.toHexString(JITCODE + jit) + "\" jitend=\"0x" + Long.toHexString(JITCODE + jit + 0x3f));
					jit += 0x40;
				}
				xml.append("\"/>\n");
			}
			xml.append("  </class>\n");
		}

		// Threads and monitors: Worker-1 waits on B's monitor (Worker-2's), Worker-2 on A's (Worker-1's)
		ByteBuffer threads = core.segment(THREADS[0], 0x300);
		ByteBuffer monitors = core.segment(MONITORS, 0x140);
		String[] states = { "Runnable", "Blocked", "Blocked" };
		long[] waitsOn = { 0, MONITORS + 0x40, MONITORS };
		for (int t = 0; t < 3; t++) {
			threads.putInt(0x100 * t, (int) SampleDumps.NATIVE_THREAD_IDS[t]).putInt(0x100 * t + 4, (int) waitsOn[t]);
			xml.append("  <thread id=\"0x" + Long.toHexString(THREADS[t]) + "\" name=\"" + THREAD_NAMES[t] + "\" state=\""
					+ states[t] + "\" native=\"0x" + Long.toHexString(SampleDumps.NATIVE_THREAD_IDS[t]) + "\""
					+ ((0 == waitsOn[t]) ? "" : " monitor=\"0x" + Long.toHexString(waitsOn[t]) + "\"") + "/>\n");
		}
		Object[][] mons = { { "sample/Account@0x" + Long.toHexString(a), THREADS[1], a },
				{ "sample/Account@0x" + Long.toHexString(b), THREADS[2], b },
				{ "java/lang/Object@0x" + Long.toHexString(locked), THREADS[0], locked },
				{ "JIT sampler monitor", 0L, 0L }, { "Thread table mutex", 0L, 0L } };
		for (int m = 0; m < mons.length; m++) {
			monitors.putInt(0x40 * m, (int) ((Long) mons[m][1]).longValue()).putInt(0x40 * m + 4, (int) ((Long) mons[m][2]).longValue());
			xml.append("  <monitor id=\"0x" + Long.toHexString(MONITORS + 0x40 * m) + "\" name=\"" + mons[m][0] + "\" owner=\"0x"
					+ Long.toHexString(((Long) mons[m][1]).longValue()) + "\" object=\"0x" + Long.toHexString(((Long) mons[m][2]).longValue()) + "\"/>\n");
		}
		xml.append(SampleTrace.addTo(core, dir));
		return xml.append("</j9dump>\n").toString();
	}

	static long classAddr(int i) {
		return CLASSES + 0x100 * i;
	}

	static int at(long addr) {
		return (int) (addr & 0xfffff);
	}

	/** Allocates an instance of class c in heap h with that lock owner (0: not locked). */
	static long object(int h, int c, long lockOwner) {
		return header(h, classAddr(c), SIZES[c], lockOwner);
	}

	static long header(int h, long j9class, int size, long lockOwner) {
		long addr = HEAPS[h] + top[h];
		heap[h].putInt(top[h], (int) j9class).putInt(top[h] + 8, (int) ((0 == lockOwner) ? 0 : lockOwner | 0x2));
		top[h] += (size + 7) & ~7;
		return addr;
	}

	static void free(int h, int size) {
		heap[h].putInt(top[h], 1).putInt(top[h] + 4, size);
		top[h] += size;
	}

	static long account(int h, int id, long balance, long owner, long next, long lockOwner) {
		long addr = object(h, ACCOUNT, lockOwner);
		heap[h].putInt(at(addr) + 12, id).putLong(at(addr) + 16, balance).putInt(at(addr) + 24, (int) owner).putInt(at(addr) + 28, (int) next);
		return addr;
	}

	static long string(int h, String text) {
		long[] chars = new long[text.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = text.charAt(i);
		}
		long value = array(h, "[C", chars);
		long addr = object(h, STRING, 0);
		heap[h].putInt(at(addr) + 12, (int) value).putInt(at(addr) + 16, chars.length);
		return addr;
	}

	/** Allocates an array of that class holding the values. */
	static long array(int h, String name, long[] values) {
		int c = java.util.Arrays.asList(CLASS_NAMES).indexOf(name);
		char kind = name.charAt(1);
		int width = "BZ".indexOf(kind) >= 0 ? 1 : "CS".indexOf(kind) >= 0 ? 2 : "JD".indexOf(kind) >= 0 ? 8 : 4;
		int start = top[h];
		long addr = header(h, classAddr(c), 16 + values.length * width, 0);
		heap[h].putInt(start + 12, values.length);
		for (int i = 0; i < values.length; i++) {
			int p = start + 16 + i * width;
			if (width == 1) heap[h].put(p, (byte) values[i]);
			else if (width == 2) heap[h].putShort(p, (short) values[i]);
			else if (width == 4) heap[h].putInt(p, (int) values[i]);
			else heap[h].putLong(p, values[i]);
		}
		return addr;
	}
}
