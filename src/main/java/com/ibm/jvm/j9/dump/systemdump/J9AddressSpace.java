package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * An address space of the dump and the processes in it.
 */
public class J9AddressSpace {
	private String name;
	private Dump dump;
	private int id;
	/**
	 * Processes are indexed in the order they were added.
	 */
	Vector processes = new Vector();

	public J9AddressSpace(String name, Dump dump, int id) {
		this.name = name;
		this.dump = dump;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void addProcess(J9Process process) {
		processes.add(process);
	}

	/** @return the process at that index, or null */
	public J9Process getProcess(int index) {
		if (index < 0 || index >= processes.size()) {
			return null;
		}
		return (J9Process) processes.get(index);
	}

	/** Only one process is supported: the first. */
	public int getCurrentProcess() {
		// Always 0. getProcess(0) returns null while no process has been added.
		return 0;
	}
}
