package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A thread found in the dump: a native thread (with registers, stack and native frames), or,
 * through J9Thread, a Java thread described by the metadata.
 */
public class GenericThread {
	protected String threadId;
	protected String threadName;
	protected String state;
	protected String monitorId;
	protected long stackstart;
	protected int stacksize;
	protected NativeThreadContext context;
	protected Vector registers = new Vector();
	/** The program counter and the return addresses found by Dump.analyseStack (Long). */
	Vector nativeFrames = new Vector();

	/**
	 * @param threadId "0x" and the thread's id in hex
	 * @param stackstart lowest address of its stack, 0 when unknown
	 * @param stacksize size of its stack, 0 when unknown
	 * @param priority not used
	 */
	public GenericThread(String threadId, long stackstart, int stacksize, int priority) {
		this.threadId = threadId;
		this.stackstart = stackstart;
		this.stacksize = stacksize;
	}

	public void addRegister(Register register) {
		registers.add(register);
	}

	public String getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getState() {
		return state;
	}

	/** @return the id of the monitor the thread waits on, in hex, or null */
	public String getMonitorId() {
		return monitorId;
	}

	public long getStackstart() {
		return stackstart;
	}

	public int getStacksize() {
		return stacksize;
	}

	public NativeThreadContext getContext() {
		return context;
	}

	/** @return true when the text is the thread's id (with or without 0x, any case) or name */
	public boolean matchIdOrName(String idOrName) {
		String wanted = idOrName.trim();
		// The name must match exactly after trimming the input. Case only matters for the name.
		if (wanted.equals(threadName)) {
			return true;
		}
		String id = threadId.toLowerCase();
		wanted = wanted.toLowerCase();
		// For example, id "0x1A2B" matches "1a2b", "0X1A2B" and " 0x1a2b ".
		return id.equals(wanted) || id.equals("0x" + wanted);
	}

	public void printHeader(StringBuffer sb) {
		sb.append("\n Thread id: " + threadId);
		if (null != threadName) {
			sb.append("  name: " + threadName);
		}
		// The stack line is shown only when the stack start is known.
		if (0 != stackstart) {
			sb.append("\n\tstack start: 0x" + Long.toHexString(stackstart) + "  size: 0x"
					+ Integer.toHexString(stacksize));
		}
	}

	/** Appends the native frames, each with the symbol that holds it. */
	public void printNativeFrames(StringBuffer sb) {
		sb.append("\n\tNative stack frames:");
		if (nativeFrames.isEmpty()) {
			// An empty frame list still prints the heading, so the output always has a
			// native-frames section.
			sb.append("\n\t\tnone found");
		}
		for (int i = 0; i < nativeFrames.size(); i++) {
			long addr = ((Long) nativeFrames.get(i)).longValue();
			String symbol = Symbol.getSymbolForAddress(addr);
			sb.append("\n\t\t#" + i + "  0x" + Long.toHexString(addr) + "  " + ((null == symbol) ? "<unknown>" : symbol));
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		printHeader(sb);
		if (null != state) {
			sb.append("\n\tstate: " + state);
		}
		if (null != monitorId) {
			sb.append("\n\twaiting on monitor: " + monitorId);
		}
		if (!registers.isEmpty()) {
			sb.append("\n\tregisters:");
			for (int i = 0; i < registers.size(); i++) {
				// Four registers are printed per line.
				sb.append(((i % 4 == 0) ? "\n\t\t" : "  ") + registers.get(i));
			}
		}
		printNativeFrames(sb);
		return sb.toString();
	}
}
