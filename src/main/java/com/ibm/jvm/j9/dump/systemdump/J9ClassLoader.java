package com.ibm.jvm.j9.dump.systemdump;

/**
 * A class loader of the JVM: its id (the address of its structure) and its loader object.
 */
public class J9ClassLoader {
	private String id;
	private long object;

	public J9ClassLoader(String id, long object) {
		this.id = id;
		this.object = object;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		// For example, id "0x5000" with object 0x6000 prints "0x5000 (loader object 0x6000)".
		return id + " (loader object 0x" + Long.toHexString(object) + ")";
	}
}
