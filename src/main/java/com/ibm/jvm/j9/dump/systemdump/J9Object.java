package com.ibm.jvm.j9.dump.systemdump;

/**
 * An object on the heap. SKELETON: finished by the metadata work.
 */
public class J9Object {
	private long address;
	private int heapId;

	public J9Object(long address, int heapId) {
		this.address = address;
		this.heapId = heapId;
	}

	public long getObjectAddress() { return address; }
	public J9Class getClassForObject() { return null; }
	public long getLockInfo() { return 0; }
	public int getInstanceSize() { return 0; }
	public boolean isInstanceOfClass() { return false; }
	public int getHeapId() { return heapId; }
}
