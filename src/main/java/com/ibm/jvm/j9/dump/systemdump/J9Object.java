package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.IOException;
import java.util.Iterator;

/**
 * An object on the heap, read from the dump. At the object's address (P = pointer size) lie
 * the class pointer (the J9Class address), a flags word and the lock word, each P bytes. An
 * array then has its element count (P bytes) and its elements; an instance's fields lie at
 * their offsets from the object's address. Sizes round up to 8. The lock word holds the owning
 * Java thread's id with flag bits in its low bits, and is 0 when the object is not locked.
 */
public class J9Object {
	private long address;
	private int heapId;
	private long classPointer;
	private long lockWord;
	private long arrayCount;

	/**
	 * Reads the object's header from the dump.
	 * @param address where the object starts
	 * @param heapId the heap segment holding it, -1 when not known
	 */
	public J9Object(long address, int heapId) {
		this.address = address;
		this.heapId = heapId;
		int p = ptrSize();
		try {
			// The class pointer must be read first: isArray looks up the class from it.
			classPointer = getDump().readPtr(address);
			// The lock word is the third header word, after the class pointer and the flags word.
			// On a 64-bit dump it lies at address + 16.
			lockWord = getDump().readPtr(address + 2 * p);
			if (isArray()) {
				// The element count is the fourth header word, read only for arrays.
				arrayCount = getDump().readPtr(address + 3 * p);
			}
		} catch (IOException e) {
			// A header that can't be read leaves class pointer 0, so the object's class counts as
			// unknown.
			classPointer = 0;
		}
	}

	public long getObjectAddress() {
		return address;
	}

	/** @return the class named by the class pointer, or null when the metadata has no such class */
	public J9Class getClassForObject() {
		return J9JVMConsole.getClass(classPointer);
	}

	public long getLockInfo() {
		return lockWord;
	}

	/**
	 * @return the object's size in bytes: the class's instance size for an instance; for an
	 * array four header words and its elements; rounded up to 8. 0 when the class is unknown.
	 */
	public int getInstanceSize() {
		J9Class aClass = getClassForObject();
		if (null == aClass) {
			return 0;
		}
		long size = aClass.getInstanceSize();
		if (isArray()) {
			// An array is four header words (class, flags, lock, count) plus its elements. A
			// 32-bit int[10] gives 16 + 40 = 56 bytes.
			size = 4 * ptrSize() + arrayCount * elementSize(aClass.getName());
		}
		// Rounds up to a multiple of 8: 57 becomes 64, and 56 stays 56.
		return (int)((size + 7) & ~7L);
	}

	/** @return true for an instance of java/lang/Class */
	public boolean isInstanceOfClass() {
		J9Class aClass = getClassForObject();
		return null != aClass && aClass.getName().equals("java/lang/Class");
	}

	public int getHeapId() {
		return heapId;
	}

	/** The "dis object" display: class, size, lock, then the fields or the elements. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		J9Class aClass = getClassForObject();
		sb.append("\n Object at 0x" + Long.toHexString(address) + "  (heap " + heapId + ")");
		if (null == aClass) {
			sb.append("\n\tclass pointer 0x" + Long.toHexString(classPointer) + " is not a known class");
			return sb.toString();
		}
		sb.append("\n\tclass: " + aClass.getName() + "  (class id " + aClass.getId() + ")");
		sb.append("\n\tsize:  " + getInstanceSize() + " bytes");
		sb.append("\n\tlock:  0x" + Long.toHexString(lockWord));
		// Bits above the low 8 hold an owner. A word with only low bits set counts as not locked.
		if ((lockWord >>> 8) != 0) {
			// Clears the low 4 flag bits to get the owner's id: 0x12345678 gives 0x12345670.
			long owner = lockWord >>> 4 << 4;
			GenericThread thread = J9JVMConsole.getKnownThread(owner);
			sb.append(" - locked by thread 0x" + Long.toHexString(owner)
					+ ((null == thread) ? "" : " (" + thread.getThreadName() + ")"));
		}
		if (isArray()) {
			// Drops the leading '[' to get the element signature. "[I" gives "I", "[[I" gives
			// "[I", and "[Ljava/lang/String;" gives "Ljava/lang/String;".
			String sig = aClass.getName().substring(1);
			int width = elementSize(aClass.getName());
			sb.append("\n\tarray of " + arrayCount + " elements:");
			// Shows at most 32 elements; the rest are only counted.
			long shown = Math.min(arrayCount, 32);
			for (long i = 0; i < shown; i++) {
				long at = address + 4 * ptrSize() + i * width;
				sb.append("\n\t\t[" + i + "] = " + formatValue(at, sig));
			}
			if (shown < arrayCount) {
				sb.append("\n\t\t... " + (arrayCount - shown) + " more");
			}
			// A char array is also shown as text, capped at 256 chars by readChars.
			if (sig.equals("C")) {
				sb.append("\n\ttext: \"" + readChars(address + 4 * ptrSize(), arrayCount) + "\"");
			}
		}
		else {
			// Scans every known class to find whether this object is one class's java/lang/Class
			// object. Each match is printed.
			for (Iterator i = J9JVMConsole.getKnownClassesByName().values().iterator(); i.hasNext();) {
				J9Class described = (J9Class)i.next();
				if (described.getClassAddress() == address) {
					sb.append("\n\tthe java/lang/Class object of " + described.getName());
				}
			}
			sb.append("\n\tfields:");
			// Walks up the superclass chain so inherited fields show too, the object's own class
			// first.
			for (; null != aClass; aClass = aClass.getSuperclass()) {
				for (int i = 0; i < aClass.getFields().size(); i++) {
					J9Class.Member field = (J9Class.Member)aClass.getFields().get(i);
					sb.append("\n\t\t" + field.name + " (" + field.sig + ", offset " + field.where + ") = "
							+ formatValue(address + field.where, field.sig));
				}
			}
		}
		return sb.toString();
	}

	private boolean isArray() {
		J9Class aClass = getClassForObject();
		return null != aClass && aClass.getName().startsWith("[");
	}

	/** @return the bytes of one element of an array class, from the letter after its last '[' */
	static int elementSize(String arrayClassName) {
		// The letter after the last '[' gives the element type: "[[J" gives 'J' and 8 bytes.
		// References and nested arrays take one pointer.
		switch (arrayClassName.charAt(arrayClassName.lastIndexOf('[') + 1)) {
		case 'B': case 'Z': return 1;
		case 'C': case 'S': return 2;
		case 'I': case 'F': return 4;
		case 'J': case 'D': return 8;
		default: return ptrSize();
		}
	}

	/**
	 * Reads a value of that signature from the dump and formats it: numbers in decimal and
	 * hex, references as an address with the class of the object there.
	 */
	static String formatValue(long addr, String sig) {
		try {
			char type = sig.charAt(0);
			if (type == 'L' || type == '[') {
				long ref = getDump().readPtr(addr);
				if (0 == ref) {
					return "null";
				}
				J9Class targetClass = new J9Object(ref, -1).getClassForObject();
				return "0x" + Long.toHexString(ref) + ((null == targetClass) ? "" : " (" + targetClass.getName() + ")");
			}
			// Prefixing '[' lets elementSize give the width of a single primitive value.
			long value = readValue(addr, elementSize("[" + type));
			switch (type) {
			case 'Z': return (value != 0) ? "true" : "false";
			// readValue sign-extends, so the mask keeps a char such as 0xFFFF from showing as
			// ffffffffffffffff.
			case 'C': return "'" + (char)value + "' (0x" + Long.toHexString(value & 0xFFFF) + ")";
			case 'F': return String.valueOf(Float.intBitsToFloat((int)value));
			case 'D': return String.valueOf(Double.longBitsToDouble(value));
			default: return value + " (0x" + Long.toHexString(value) + ")";
			}
		} catch (IOException e) {
			return "<not in dump>";
		}
	}

	/** Reads a signed value of 1, 2, 4 or 8 bytes at the address, in the dump's byte order. */
	static long readValue(long addr, int size) throws IOException {
		Dump dump = getDump();
		// Fewer bytes at the address than the value needs counts as the value not being in the
		// dump.
		if (dump.seekToMemoryAddress(addr) < size) {
			throw new IOException("Address 0x" + Long.toHexString(addr) + " is not in the dump");
		}
		// Sizes other than 1, 2 and 4 are read as 8 bytes.
		switch (size) {
		case 1: return dump.readByte();
		case 2: return dump.readShortEx();
		case 4: return dump.readIntEx();
		default: return dump.readLongEx();
		}
	}

	private static String readChars(long addr, long count) {
		StringBuffer text = new StringBuffer();
		try {
			// Reads at most 256 chars. A read failure keeps the chars read so far.
			for (long i = 0; i < count && i < 256; i++) {
				text.append((char)readValue(addr + 2 * i, 2));
			}
		} catch (IOException e) {
		}
		return text.toString();
	}

	static Dump getDump() {
		return DumpConsole.getTheDump();
	}

	static int ptrSize() {
		// A pointer is 4 bytes on a 32-bit dump and 8 otherwise.
		return getDump().is32bit() ? 4 : 8;
	}
}
