package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes the heap of the current dump as a heap dump, in the portable (binary) or the classic
 * (text) format. Both list every known class first (ascending address), then every object the
 * object iterator gives (as "dis os" walks them).
 * <p>
 * References: an instance refers to each pointer-aligned word after its 3-word header, within
 * its instance size, that holds the address of an object (J9Heap.checkForObject); a reference
 * array ("[L..." or "[[...") to its non-null elements; a primitive array to nothing; a class
 * to its java/lang/Class object when that is known.
 * <p>
 * Portable layout (big-endian; UTF = DataOutputStream.writeUTF; word = 4 bytes, 8 when the
 * dump is 64-bit; "sized" = 1, 2, 4 or 8 bytes as the flag code 0, 1, 2, 3 gives):
 * <pre>
 * header:  UTF "portable heap dump", int version 6, int flags (1 = 64-bit words),
 *          byte 1 (start of header), byte 4 + UTF full version, byte 2 (end of header)
 * dump:    byte 2 (start of dump), records, byte 3 (end of dump)
 * gap    = record address - address of the record before (0 before the first), signed
 * ref    = referenced address - record address, signed
 * flags  = gap code &lt;&lt; 6 | ref code &lt;&lt; 4
 * class:           byte 6, flags, sized gap, int instance size, word super class (0 = not known),
 *                  UTF name, int n, n sized refs
 * object (long):   byte 4, flags, sized gap, word class, int n, n sized refs
 * object array:    byte 8, flags, sized gap, word array class, int n, n sized refs (non-null
 *                  elements), int element count (nulls included)
 * primitive array: byte 7, byte type &lt;&lt; 5 | 0x10 (word gap and length), word gap, word element
 *                  count, word size in bytes; type 0 Z, 1 C, 2 F, 3 D, 4 B, 5 S, 6 I, 7 J
 * </pre>
 * Classic layout (text): "// Version: V"; per class "0xADDR [size] CLS name", per object
 * "0xADDR [size] OBJ name" (arrays by their class name, e.g. "[I"), each followed by one line
 * "\t0xREF 0xREF ..." when it has references; then "// Breakdown - Classes: n, Objects: n,
 * ObjectArrays: n, PrimitiveArrays: n" and "// EOF:  Total 'Objects',Refs(null) : o,r(z)" with
 * o objects and arrays, r references and z null elements of reference arrays.
 */
public class HeapDumpUtil {
	private static final String PHD_HEADER = "portable heap dump";
	private static final String PRIMITIVE_TYPES = "ZCFDBSIJ";

	/** Hands the object iterator a plugin without an observer: its messages are dropped. */
	private static final CommandPlugin QUIET = new CommandPlugin() {
		public String go(String toGo, String originalCommand) { return null; }
		public String cleanUp() { return null; }
		public Command[] getCommandSet() { return new Command[0]; }
	};

	/**
	 * @return the current dump's name with ".phd" (portable) or ".txt" (classic) appended;
	 * "heapdump" and that extension without a dump
	 */
	public static String getDefaultFileName() {
		Dump dump = DumpConsole.getTheDump();
		String base = (null == dump || null == dump.getDumpName()) ? "heapdump" : dump.getDumpName();
		return base + (isPortableDump() ? ".phd" : ".txt");
	}

	/** @return false only when HEAPDUMPFORMAT is Classic */
	public static boolean isPortableDump() {
		// An unset or unknown value counts as portable.
		return !HeapDumpBaseCmds.CLASSIC_VALUE.equalsIgnoreCase(HeapDumpConsole.getProperty(HeapDumpBaseCmds.FORMAT_PROPERTY));
	}

	/**
	 * Writes the portable heap dump (the stream is flushed, not closed).
	 * @return the number of objects written (classes not counted)
	 */
	public static int doPortableHeapDump(OutputStream out) throws IOException {
		// Uses its own buffer and flushes it at the end. The caller's stream is left open.
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out));
		// The word size follows the dump, not the running JVM.
		boolean is64 = !DumpConsole.getTheDump().is32bit();
		dos.writeUTF(PHD_HEADER);
		dos.writeInt(6);
		dos.writeInt(is64 ? 1 : 0);
		dos.writeByte(1);
		dos.writeByte(4);
		dos.writeUTF(getVersion());
		// The first 2 ends the header and the second starts the dump.
		dos.writeByte(2);
		dos.writeByte(2);

		// Carried from the classes into the objects, so the first object's gap is measured from
		// the last class.
		long previous = 0;
		J9Class[] classes = getSortedClasses();
		for (int i = 0; i < classes.length; i++) {
			long addr = getClassAddress(classes[i]);
			Vector refs = getClassReferences(classes[i]);
			int refCode = refSizeCode(refs, addr);
			dos.writeByte(6);
			// Example: a class at 0x1000 after one at 0xF80 has gap 128. That is one more than a
			// byte holds, so the code is 1 (short) and the flags are 0x40 | refCode << 4.
			dos.writeByte(sizeCode(addr - previous) << 6 | refCode << 4);
			writeSized(dos, sizeCode(addr - previous), addr - previous);
			dos.writeInt((int) classes[i].getInstanceSize());
			J9Class superclass = classes[i].getSuperclass();
			// 0 when the class has no known superclass.
			writeWord(dos, is64, (null == superclass) ? 0 : getClassAddress(superclass));
			dos.writeUTF(classes[i].getName());
			writeRefs(dos, refs, refCode, addr);
			previous = addr;
		}

		int count = 0;
		J9ObjectIterator objects = J9ObjectIterator.getObjectIterator(QUIET);
		while (objects.hasNext()) {
			J9Object obj = (J9Object) objects.next();
			long addr = obj.getObjectAddress();
			String name = getClassName(obj);
			long gap = addr - previous;
			if (isPrimitiveArray(name)) {
				// isPrimitiveArray guarantees the letter is in PRIMITIVE_TYPES, so type is 0..7
				// and fits 3 bits. "[I" gives 6 and the flag byte 0xD0.
				int type = PRIMITIVE_TYPES.indexOf(name.charAt(1));
				dos.writeByte(7);
				dos.writeByte(type << 5 | 0x10);
				// Primitive arrays always use full words for the gap, so no gap code is written;
				// 0x10 marks this.
				writeWord(dos, is64, gap);
				// The length word follows the 3-word header, the same offset getReferences reads
				// for reference arrays.
				writeWord(dos, is64, readPtr(addr + 3 * ptrSize()));
				writeWord(dos, is64, obj.getInstanceSize());
			} else {
				Vector refs = getReferences(obj, name);
				int refCode = refSizeCode(refs, addr);
				// Any name starting "[" that is not a primitive array is a reference array, "[[I"
				// included.
				boolean isArray = name.startsWith("[");
				dos.writeByte(isArray ? 8 : 4);
				dos.writeByte(sizeCode(gap) << 6 | refCode << 4);
				writeSized(dos, sizeCode(gap), gap);
				writeWord(dos, is64, getClassAddress(obj));
				writeRefs(dos, refs, refCode, addr);
				if (isArray) {
					// Counts the null elements that writeRefs left out, but only up to what
					// getReferences read (capped by the instance size).
					dos.writeInt(refs.size());
				}
			}
			// Gaps are signed, so an object below the previous record is still encoded, in a wider
			// code.
			previous = addr;
			count++;
		}
		dos.writeByte(3);
		dos.flush();
		return count;
	}

	/**
	 * Writes the classic heap dump (the writer is flushed, not closed).
	 * @return the number of objects written (classes not counted)
	 */
	public static int doClassicHeapDump(PrintWriter out) throws IOException {
		out.println("// Version: " + getVersion());
		J9Class[] classes = getSortedClasses();
		long refCount = 0;
		for (int i = 0; i < classes.length; i++) {
			long addr = getClassAddress(classes[i]);
			out.println("0x" + Long.toHexString(addr) + " [" + classes[i].getInstanceSize() + "] CLS " + classes[i].getName());
			// Class references count toward the Refs total, but classes are not in the object
			// total.
			refCount += printRefs(out, getClassReferences(classes[i]));
		}

		int objectCount = 0;
		int objectArrays = 0;
		int primitiveArrays = 0;
		long nullCount = 0;
		J9ObjectIterator objects = J9ObjectIterator.getObjectIterator(QUIET);
		while (objects.hasNext()) {
			J9Object obj = (J9Object) objects.next();
			String name = getClassName(obj);
			out.println("0x" + Long.toHexString(obj.getObjectAddress()) + " [" + obj.getInstanceSize() + "] OBJ " + name);
			if (isPrimitiveArray(name)) {
				primitiveArrays++;
			} else {
				Vector refs = getReferences(obj, name);
				if (name.startsWith("[")) {
					objectArrays++;
				} else {
					objectCount++;
				}
				int written = printRefs(out, refs);
				refCount += written;
				// Instance lists hold no zeros, so this adds only the null elements of reference
				// arrays.
				nullCount += refs.size() - written;
			}
		}
		// Arrays are included, matching the count doPortableHeapDump returns.
		int total = objectCount + objectArrays + primitiveArrays;
		out.println("// Breakdown - Classes: " + classes.length + ", Objects: " + objectCount
				+ ", ObjectArrays: " + objectArrays + ", PrimitiveArrays: " + primitiveArrays);
		out.println("// EOF:  Total 'Objects',Refs(null) : " + total + "," + refCount + "(" + nullCount + ")");
		out.flush();
		return total;
	}

	/** @return the JVM version the metadata gave, or "unknown" */
	private static String getVersion() {
		J9Jvm jvm = DumpConsole.getTheDump().getCurrentJvm();
		return (null == jvm || null == jvm.getVersion()) ? "unknown" : jvm.getVersion();
	}

	/** @return the known classes in ascending address order */
	private static J9Class[] getSortedClasses() {
		// Sorting the addresses and looking each one back up gives ascending order, so the gaps
		// between classes stay small and positive.
		Vector all = new Vector(J9JVMConsole.getKnownClassesByName().values());
		long[] addrs = new long[all.size()];
		for (int i = 0; i < addrs.length; i++) {
			addrs[i] = getClassAddress((J9Class) all.get(i));
		}
		Arrays.sort(addrs);
		J9Class[] sorted = new J9Class[addrs.length];
		for (int i = 0; i < addrs.length; i++) {
			sorted[i] = J9JVMConsole.getClass(addrs[i]);
		}
		return sorted;
	}

	private static long getClassAddress(J9Class aClass) {
		// A class id is its address in hex.
		return DumpUtils.parseLongHex(aClass.getId());
	}

	/** @return the address of the object's class: its J9Class, else its class pointer */
	private static long getClassAddress(J9Object obj) throws IOException {
		J9Class aClass = obj.getClassForObject();
		// Without a J9Class, the object's first word, its class pointer, stands for the class.
		return (null == aClass) ? readPtr(obj.getObjectAddress()) : getClassAddress(aClass);
	}

	private static String getClassName(J9Object obj) {
		J9Class aClass = obj.getClassForObject();
		// "<unknown>" neither starts with "[" nor is a primitive array, so such an object is
		// written as a plain instance.
		return (null == aClass || null == aClass.getName()) ? "<unknown>" : aClass.getName();
	}

	private static boolean isPrimitiveArray(String name) {
		// Exactly two characters: "[[I" and "[Ljava/lang/String;" are reference arrays.
		return name.length() == 2 && name.charAt(0) == '[' && PRIMITIVE_TYPES.indexOf(name.charAt(1)) >= 0;
	}

	/** @return the class's java/lang/Class object, when it is on the heap */
	private static Vector getClassReferences(J9Class aClass) {
		Vector refs = new Vector();
		long classObject = aClass.getClassAddress();
		// Only a class object the heap walk knows is given, so every reference points at an object
		// record.
		if (0 != classObject && null != J9Heap.checkForObject(classObject)) {
			refs.add(new Long(classObject));
		}
		return refs;
	}

	/**
	 * @return the references of an instance or a reference array (Long); a null element of a
	 * reference array is given as 0
	 */
	private static Vector getReferences(J9Object obj, String name) throws IOException {
		Vector refs = new Vector();
		int p = ptrSize();
		long addr = obj.getObjectAddress();
		if (name.startsWith("[")) {
			// Reference array layout: 3-word header, length word, then the elements from word 4.
			long length = readPtr(addr + 3 * p);
			// Caps the elements at what the instance size holds. With 8-byte words and size 64
			// that is (64 - 32) / 8 = 4, whatever length says.
			long room = (obj.getInstanceSize() - 4 * p) / p;
			for (long i = 0; i < Math.min(length, room); i++) {
				refs.add(new Long(readPtr(addr + (4 + i) * p)));
			}
		} else {
			// Every aligned word from offset 3p that fits whole. With p = 8 and size 40 these are
			// offsets 24 and 32.
			for (long offset = 3 * p; offset + p <= obj.getInstanceSize(); offset += p) {
				long value = readPtr(addr + offset);
				// Words that are not object addresses are dropped; a number that happens to equal
				// one counts as a reference.
				if (0 != value && null != J9Heap.checkForObject(value)) {
					refs.add(new Long(value));
				}
			}
		}
		return refs;
	}

	/** Prints the non-null references on one tabbed line. @return how many were printed */
	private static int printRefs(PrintWriter out, Vector refs) {
		StringBuffer sb = new StringBuffer();
		int printed = 0;
		for (Iterator i = refs.iterator(); i.hasNext();) {
			long ref = ((Long) i.next()).longValue();
			if (0 != ref) {
				// The first reference follows a tab, the others a blank.
				sb.append(0 == printed ? "\t0x" : " 0x").append(Long.toHexString(ref));
				printed++;
			}
		}
		if (printed > 0) {
			out.println(sb.toString());
		}
		return printed;
	}

	/** Writes the count and the non-null references relative to the record's address. */
	private static void writeRefs(DataOutputStream dos, Vector refs, int refCode, long addr) throws IOException {
		Vector nonNull = new Vector();
		for (Iterator i = refs.iterator(); i.hasNext();) {
			Long ref = (Long) i.next();
			if (0 != ref.longValue()) {
				nonNull.add(ref);
			}
		}
		// Only non-null references are counted; nulls show only in an array's element count.
		dos.writeInt(nonNull.size());
		for (Iterator i = nonNull.iterator(); i.hasNext();) {
			// Every reference of a record uses the one width refCode gives, which refSizeCode
			// chose wide enough for all of them.
			writeSized(dos, refCode, ((Long) i.next()).longValue() - addr);
		}
	}

	/** @return the size code wide enough for every non-null reference relative to addr */
	private static int refSizeCode(Vector refs, long addr) {
		// Starts at 0, so a record with no references gets the byte code.
		int code = 0;
		for (Iterator i = refs.iterator(); i.hasNext();) {
			long ref = ((Long) i.next()).longValue();
			if (0 != ref) {
				code = Math.max(code, sizeCode(ref - addr));
			}
		}
		return code;
	}

	/** @return 0, 1, 2 or 3 for the smallest of byte, short, int, long holding the signed value */
	private static int sizeCode(long value) {
		// 127 gives 0, 128 and -32768 give 1, 40000 gives 2, 1L << 32 gives 3.
		if (value == (byte) value) {
			return 0;
		}
		if (value == (short) value) {
			return 1;
		}
		return (value == (int) value) ? 2 : 3;
	}

	private static void writeSized(DataOutputStream dos, int code, long value) throws IOException {
		switch (code) {
		// writeByte and writeShort keep the low bits; the code guarantees the value fits them.
		case 0: dos.writeByte((int) value); break;
		case 1: dos.writeShort((int) value); break;
		case 2: dos.writeInt((int) value); break;
		default: dos.writeLong(value);
		}
	}

	private static void writeWord(DataOutputStream dos, boolean is64, long value) throws IOException {
		if (is64) {
			dos.writeLong(value);
		} else {
			// A 32-bit dump keeps the low 32 bits of the value.
			dos.writeInt((int) value);
		}
	}

	private static int ptrSize() {
		return DumpConsole.getTheDump().is32bit() ? 4 : 8;
	}

	private static long readPtr(long addr) throws IOException {
		return DumpConsole.getTheDump().readPtr(addr);
	}
}
