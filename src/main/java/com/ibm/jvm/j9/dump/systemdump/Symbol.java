package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A function symbol ("module::name") of a loaded module. Each new Symbol registers itself,
 * keyed by its value (address).
 */
public class Symbol {
	/**
	 * One map shared by every Symbol. A later symbol with the same value replaces the earlier one.
	 */
	private static TreeMap symbols = new TreeMap();

	private String name;
	private long value;
	private int size;

	public Symbol(String name, long value, int size, int type, int info) {
		this.name = name;
		this.value = value;
		this.size = size;
		symbols.put(Long.valueOf(value), this);
	}

	public String getSymbolName() {
		return name;
	}

	/** @return the symbol values (Long), ascending */
	public static Iterator getSymbolsIterator() {
		return symbols.keySet().iterator();
	}

	public static Symbol getSymbolUsingValue(Long value) {
		return (Symbol) symbols.get(value);
	}

	/**
	 * @return "module::name+0xoffset" for the symbol whose code holds the address (a symbol of
	 *         unknown size holds only its own address), or null
	 */
	public static String getSymbolForAddress(long address) {
		// floorEntry gives the symbol with the highest address at or below the one asked for.
		Map.Entry entry = symbols.floorEntry(Long.valueOf(address));
		if (null == entry) {
			return null;
		}
		Symbol s = (Symbol) entry.getValue();
		long offset = address - s.value;
		// The size is taken as unsigned. With size 0x40 at 0x40000200, 0x4000023f matches and
		// 0x40000240 gives null; offset 0 always matches.
		if (offset != 0 && offset >= (s.size & 0xFFFFFFFFL)) {
			return null;
		}
		return s.name + "+0x" + Long.toHexString(offset);
	}
}
