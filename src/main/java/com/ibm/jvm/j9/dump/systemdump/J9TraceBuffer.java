package com.ibm.jvm.j9.dump.systemdump;

/**
 * One trace buffer held in the dump. SKELETON: finished by the trace work.
 */
public class J9TraceBuffer {
	public J9TraceBuffer(long dataAddress, int size) {
	}
}
