package com.ibm.jvm.j9.dump.systemdump;

/**
 * A monitor of the JVM. SKELETON: finished by the metadata work.
 */
public class J9Monitor {
	public long getId() { return 0; }
	public String getIdAsString() { return null; }
	public String getName() { return null; }
	/** @return the id of the owning Java thread, 0 when free */
	public long getOwner() { return 0; }
	public String getObjectAddrAsString() { return null; }
}
