package com.ibm.jvm.j9.dump.systemdump;

/**
 * A heap segment of the JVM. SKELETON: finished by the metadata work.
 */
public class J9Heap {
	public long getStart() { return 0; }
	public void recordObjectPosition(long addr) { }
	/** @return the known heaps, or null when the metadata gave none */
	public static J9Heap[] getTheHeaps() { return null; }
	public static J9Heap getAHeap(int id) { return null; }
	/** @return the id of the heap holding the address, or -1 */
	public static int whatHeap(long addr) { return -1; }
	public static J9Object checkForObject(long addr) { return null; }
	public static J9Object checkForObjectBeforeAddress(long addr) { return null; }
}
