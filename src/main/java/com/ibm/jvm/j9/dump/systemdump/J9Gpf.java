package com.ibm.jvm.j9.dump.systemdump;

/**
 * The General Protection Fault that caused the dump, if any: the failing Java thread's id and
 * the failing native thread's id, as the metadata's gpf element names them.
 */
public class J9Gpf {
	/**
	 * Both ids are kept as the strings the metadata gives. Each is null until set.
	 */
	private String failingThread;
	private String failingNativeThread;

	public String getFailingThread() {
		return failingThread;
	}

	public void setFailingThread(String id) {
		failingThread = id;
	}

	public String getFailingNativeThread() {
		return failingNativeThread;
	}

	public void setFailingNativeThread(String id) {
		failingNativeThread = id;
	}
}
