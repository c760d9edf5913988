package com.ibm.jvm.j9.dump.systemdump;

/**
 * A named register of a native thread and its value.
 */
public class Register {
	private String name;
	private int width;
	private long value;

	public Register(String name, int width, long value) {
		this.name = name;
		this.width = width;
		this.value = value;
	}

	public String toString() {
		// A 32-bit register shows only its low 32 bits, so sign-extended values print as 8 hex
		// digits.
		long shown = (width == 32) ? (value & 0xFFFFFFFFL) : value;
		return name + "=0x" + Long.toHexString(shown);
	}
}
