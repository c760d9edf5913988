package com.ibm.jvm.j9.dump.systemdump;

/**
 * A Java thread described by the metadata. SKELETON: finished by the metadata work.
 */
public class J9Thread extends GenericThread {
	public J9Thread(String threadId, long stackstart, int stacksize, int priority) {
		super(threadId, stackstart, stacksize, priority);
	}

	/** @return the process's native thread whose id is this thread's native id, or null */
	public GenericThread getNativeThread() {
		return null;
	}
}
