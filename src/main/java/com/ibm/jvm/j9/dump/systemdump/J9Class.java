package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A class loaded in the JVM. SKELETON: finished by the metadata work.
 */
public class J9Class {
	public String getName() {
		return null;
	}

	/** @return "0x" and the lower-case hex of the class's address */
	public String getId() {
		return null;
	}

	/** @return the address of its java/lang/Class object */
	public long getClassAddress() {
		return 0;
	}

	public long getInstanceSize() {
		return 0;
	}

	/** @return its methods (J9Method), or null */
	public Vector getMethods() {
		return null;
	}
}
