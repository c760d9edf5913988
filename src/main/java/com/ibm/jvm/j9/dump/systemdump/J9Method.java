package com.ibm.jvm.j9.dump.systemdump;

/**
 * A method of a class: its id (the address of its J9Method structure), name, signature,
 * byte code range and, when it was jitted, its jitted code range. A range's start is 0 when
 * there is no such code; both ends are inclusive.
 */
public class J9Method {
	private long id;
	private J9Class myClass;
	private String methodName;
	private String signature;
	private long bcStart;
	private long bcEnd;
	private long jitStart;
	private long jitEnd;

	/**
	 * Pass 0 as jitStart and jitEnd for a method with no jitted code; toString tests only
	 * jitStart, so a nonzero jitEnd alone is never shown.
	 */
	public J9Method(long id, J9Class myClass, String methodName, String signature, long bcStart, long bcEnd,
			long jitStart, long jitEnd) {
		this.id = id;
		this.myClass = myClass;
		this.methodName = methodName;
		this.signature = signature;
		this.bcStart = bcStart;
		this.bcEnd = bcEnd;
		this.jitStart = jitStart;
		this.jitEnd = jitEnd;
	}

	public long getId() {
		return id;
	}

	/** @return the id of its jitted code: the start of that code (0 when not jitted) */
	public long getJitId() {
		return jitStart;
	}

	public J9Class getMyClass() {
		return myClass;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	public long getBcStart() {
		return bcStart;
	}

	public long getBcEnd() {
		return bcEnd;
	}

	public long getJitStart() {
		return jitStart;
	}

	public long getJitEnd() {
		return jitEnd;
	}

	public String toString() {
		String s = methodName + signature + "  id 0x" + Long.toHexString(id) + "  byte codes 0x"
				+ Long.toHexString(bcStart) + "-0x" + Long.toHexString(bcEnd);
		// A jitStart of 0 means the method was never jitted, so the jitted range is left out of
		// the line.
		if (0 != jitStart) {
			s = s + "  jitted 0x" + Long.toHexString(jitStart) + "-0x" + Long.toHexString(jitEnd);
		}
		return s;
	}
}
