package com.ibm.jvm.j9.dump.systemdump;

/**
 * The registers that a stack walk needs: program counter, link register, stack pointer and
 * frame (base) pointer.
 */
public class NativeThreadContext {
	private long mask;
	private long pc;
	private long lr;
	private long sp;
	private long bp;

	public NativeThreadContext(int width, long unused, long pc, long lr, long sp, long bp) {
		// On a 32-bit context only the low 32 bits count: 0xFFFFFFFF80000000 becomes 0x80000000.
		this.mask = (width == 32) ? 0xFFFFFFFFL : -1L;
		this.pc = pc & mask;
		this.lr = lr & mask;
		this.sp = sp & mask;
		this.bp = bp & mask;
	}

	public long getPc() {
		return pc;
	}

	public long getSp() {
		return sp;
	}

	public long getBp() {
		return bp;
	}
}
