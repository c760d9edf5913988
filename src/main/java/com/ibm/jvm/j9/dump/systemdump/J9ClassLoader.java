package com.ibm.jvm.j9.dump.systemdump;

/**
 * A class loader of the JVM. SKELETON: finished by the metadata work.
 */
public class J9ClassLoader {
	public String getId() {
		return null;
	}
}
