package com.ibm.jvm.j9.dump.systemdump;

/**
 * A method of a class, with its byte code and jitted code ranges. SKELETON: finished by the metadata work.
 */
public class J9Method {
	public long getId() { return 0; }
	public long getJitId() { return 0; }
	public J9Class getMyClass() { return null; }
	public String getMethodName() { return null; }
	public String getSignature() { return null; }
	public long getBcStart() { return 0; }
	public long getBcEnd() { return 0; }
	public long getJitStart() { return 0; }
	public long getJitEnd() { return 0; }
}
