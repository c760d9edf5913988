package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Vector;

/**
 * A process in the dump: its native threads, command line, loaded modules and, once the
 * metadata is read, the JVM that runs in it.
 */
public class J9Process {
	private String name;
	private int id;
	/**
	 * GenericThread entries, kept in the order added.
	 */
	protected Vector threads = new Vector();
	protected int signalNumber;
	protected boolean SignalNumberAvailable = false;
	protected String command;
	protected String commandLine;
	protected String executable;
	private J9Module[] modules;
	private J9Jvm jvm;

	public J9Process(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public void setProcessName(String name) {
		this.name = name;
	}

	public void addThread(GenericThread thread) {
		threads.add(thread);
	}

	public Iterator getThreads() {
		return threads.iterator();
	}

	public String getExecutable() {
		return executable;
	}

	public String getCommand() {
		return command;
	}

	public String getCmdLine() {
		return commandLine;
	}

	/**
	 * @param count how many modules there are in all
	 * @param index this module's place among them
	 */
	public void addModule(int count, int index, String name, long start, long size) {
		// A new count starts a new array and drops modules added before. All modules of one
		// listing must give the same count.
		if (null == modules || modules.length != count) {
			modules = new J9Module[count];
		}
		// The index must lie in 0 to count - 1.
		modules[index] = new J9Module(name, start, size);
	}

	/** @return the loaded modules, or null when none are known */
	public J9Module[] getLoadedInfo() {
		return modules;
	}

	public J9Jvm getJvm() {
		return jvm;
	}

	public void setJvm(J9Jvm jvm) {
		this.jvm = jvm;
	}
}
