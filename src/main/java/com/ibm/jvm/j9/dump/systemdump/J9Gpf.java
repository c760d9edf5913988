package com.ibm.jvm.j9.dump.systemdump;

/**
 * The General Protection Fault that caused the dump, if any. SKELETON: finished by the metadata work.
 */
public class J9Gpf {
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
