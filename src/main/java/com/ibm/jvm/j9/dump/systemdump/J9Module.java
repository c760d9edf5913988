package com.ibm.jvm.j9.dump.systemdump;

/**
 * A module (executable or shared library) loaded in a process.
 */
public class J9Module {
	private String name;
	private long startAddress;
	private long size;

	/**
	 * The values are kept as given; nothing is checked or normalised.
	 */
	public J9Module(String name, long startAddress, long size) {
		this.name = name;
		this.startAddress = startAddress;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public long getStartAddress() {
		return startAddress;
	}

	public long getSize() {
		return size;
	}
}
