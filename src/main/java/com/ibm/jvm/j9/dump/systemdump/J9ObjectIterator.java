package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.CommandPlugin;

/**
 * Iterates over every object of every heap. SKELETON: finished by the metadata work.
 */
public class J9ObjectIterator {
	public static J9ObjectIterator getObjectIterator(CommandPlugin plugin) { return new J9ObjectIterator(); }
	public boolean hasNext() { return false; }
	public Object next() { return null; }
}
