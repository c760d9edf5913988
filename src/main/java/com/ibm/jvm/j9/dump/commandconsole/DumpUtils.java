package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;

import java.io.IOException;
import java.util.Vector;

/**
 * Conversions and memory helpers shared by the dump commands.
 */
public class DumpUtils {

	/**
	 * @param s hex text, with or without 0x, of at most 16 digits
	 * @return its value
	 * @throws NumberFormatException when the text is no such number
	 */
	public static long parseLongHex(String s) throws NumberFormatException {
		// Trimmed before the prefix is dropped, so " 0x1F " gives 31.
		String digits = stripOff0x(s.trim());
		// The 16-digit cap keeps the value within 64 bits.
		if (digits.length() > 16 || !ConsoleUtils.verifyAsHex(digits)) {
			throw new NumberFormatException("Not a hex value: " + s);
		}
		// Unsigned parse: "ffffffffffffffff" gives -1 instead of overflowing.
		return Long.parseUnsignedLong(digits, 16);
	}

	/** @return the text without a leading 0x or 0X; null stays null */
	public static String stripOff0x(String s) {
		if (null != s && (s.startsWith("0x") || s.startsWith("0X"))) {
			return s.substring(2);
		}
		return s;
	}

	/** @return the hex text padded with leading zeros to the current dump's pointer width */
	public static String padToPtrSize(String hex) {
		// Needs a dump to be set; for a 32-bit dump "1f" becomes "0000001f", and longer text is
		// never cut.
		int width = DumpConsole.getTheDump().is32bit() ? 8 : 16;
		StringBuffer sb = new StringBuffer(hex);
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * Follows pointers: "@addr" gives the pointer held at addr, "@@addr" the pointer held where
	 * that one points, and so on. The Dump reads pointers in its own byte order.
	 *
	 * @return "0x" and the hex of the final pointer, or null when an address is not in the dump
	 */
	public static String chainViaPtr(String chain, boolean littleEndian) {
		int levels = 0;
		// "@@1000" gives two levels and start address 0x1000.
		while (levels < chain.length() && chain.charAt(levels) == '@') {
			levels++;
		}
		try {
			long addr = parseLongHex(chain.substring(levels));
			Dump dump = DumpConsole.getTheDump();
			for (int i = 0; i < levels; i++) {
				// Each address is checked before it is read, so a chain that leaves the dump ends
				// in null.
				if (dump.findWhichMemoryRange(addr) == -1) {
					return null;
				}
				addr = dump.readPtr(addr);
			}
			return "0x" + Long.toHexString(addr);
		} catch (NumberFormatException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The Dump's read methods already apply the dump's byte order, so the value is only widened.
	 */
	public static long convertEndian(int value) {
		return value;
	}

	public static long convertEndian(long value) {
		return value;
	}

	/**
	 * @param data the bytes to show
	 * @param addr the address of the first byte
	 * @param perLine bytes on a line
	 * @param ascii whether to add a column of the printable characters
	 * @return the lines: address, the bytes in hex in groups of four, then the characters
	 */
	public static Vector formatMemory(byte[] data, long addr, int perLine, boolean ascii) {
		Vector lines = new Vector();
		if (null == data) {
			return lines;
		}
		// perLine must be above zero, or start never advances.
		for (int start = 0; start < data.length; start += perLine) {
			StringBuffer hex = new StringBuffer();
			StringBuffer chars = new StringBuffer();
			for (int i = start; i < start + perLine; i++) {
				// Gaps fall before every fourth byte counted from data[0]; with 16 per line a line
				// reads " 00112233 44556677 8899aabb ccddeeff".
				if (i % 4 == 0) {
					hex.append(' ');
				}
				if (i < data.length) {
					int b = data[i] & 0xff;
					hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
					chars.append((b >= 0x20 && b < 0x7f) ? (char) b : '.');
				} else {
					hex.append("  ");
				}
			}
			String line = padToPtrSize(Long.toHexString(addr + start)) + ":" + hex;
			if (ascii) {
				line = line + "  |" + chars + "|";
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Searches the dump's memory ranges for the bytes.
	 *
	 * @param lo lowest address searched
	 * @param hi highest address searched (unsigned; -1 is the top of memory)
	 * @param boundary hits must lie at an address that is a multiple of this
	 * @param limit the most hits returned
	 * @return the addresses of the hits (Long), ascending
	 */
	public static Vector findInMemory(Dump dump, byte[] what, long lo, long hi, int boundary,
			int limit, boolean boundaryFlag) {
		Vector hits = new Vector();
		MemoryRange[] ranges = dump.getMemoryRanges();
		final int chunk = 1 << 20;
		for (int r = 0; null != ranges && r < ranges.length && hits.size() < limit; r++) {
			long start = ranges[r].getVaddr();
			long end = start + ranges[r].getSize(); // exclusive
			// Unsigned comparisons, so addresses with the top bit set order correctly.
			if (Long.compareUnsigned(start, lo) < 0) {
				start = lo;
			}
			for (long pos = start; Long.compareUnsigned(pos, end) < 0
					&& Long.compareUnsigned(pos, hi) <= 0 && hits.size() < limit; pos += chunk) {
				// A hit may start near the range's end and go on into a range that meets it.
				int len = (int) Math.min(chunk, end - pos) + what.length - 1;
				// A 4-byte pattern reads chunk + 3 bytes, so a match starting on the chunk's last
				// byte is whole.
				byte[] data = dump.getMemoryBytes(pos, len);
				if (null == data) {
					break;
				}
				// i < chunk stops at the overlap, which the next chunk starts with, so no hit is
				// counted twice.
				for (int i = 0; i < chunk && i + what.length <= data.length && hits.size() < limit; i++) {
					long at = pos + i;
					if (Long.compareUnsigned(at, hi) > 0) {
						break;
					}
					// boundary must be at least 1, as an unsigned remainder by zero throws; 1
					// accepts every address.
					if (Long.remainderUnsigned(at, boundary) == 0 && matches(data, i, what)) {
						hits.add(Long.valueOf(at));
					}
				}
			}
		}
		return hits;
	}

	private static boolean matches(byte[] data, int at, byte[] what) {
		for (int i = 0; i < what.length; i++) {
			if (data[at + i] != what[i]) {
				return false;
			}
		}
		return true;
	}

	/** @return the path with every / and \ replaced by the separator */
	public static String changeFileSeperator(String path, char separator) {
		return path.replace('/', separator).replace('\\', separator);
	}
}
