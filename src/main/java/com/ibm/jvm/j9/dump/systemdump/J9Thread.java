package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;

/**
 * A Java thread described by the metadata: its id (the address of its thread structure),
 * name, state, the monitor it waits on, and the id of the native thread that runs it.
 */
public class J9Thread extends GenericThread {
	private String nativeId;
	private J9Jvm jvm;

	public J9Thread(String threadId, long stackstart, int stacksize, int priority) {
		super(threadId, stackstart, stacksize, priority);
	}

	/**
	 * @param monitorId the id of the monitor it waits on, or null
	 * @param nativeId the id of its native thread, or null
	 */
	public void setDetails(J9Jvm jvm, String name, String state, String monitorId, String nativeId) {
		this.jvm = jvm;
		this.threadName = name;
		this.state = state;
		this.monitorId = monitorId;
		this.nativeId = nativeId;
	}

	/** @return the process's native thread whose id is this thread's native id, or null */
	public GenericThread getNativeThread() {
		// Without a native id or an owning process there is nothing to match against.
		if (null == nativeId || null == jvm || null == jvm.getOwningProcess()) {
			return null;
		}
		// Ids are compared as numbers parsed from hex, not as strings.
		long wanted = DumpUtils.parseLongHex(nativeId);
		for (Iterator i = jvm.getOwningProcess().getThreads(); i.hasNext();) {
			GenericThread t = (GenericThread)i.next();
			// A thread id that is not hex is skipped and the search goes on.
			try {
				if (DumpUtils.parseLongHex(t.getThreadId()) == wanted) {
					return t;
				}
			} catch (NumberFormatException e) {
				// not a numeric id
			}
		}
		return null;
	}

	public void printHeader(StringBuffer sb) {
		super.printHeader(sb);
		sb.append("  native thread: " + nativeId);
	}

	/** The frames of its native thread. */
	public void printNativeFrames(StringBuffer sb) {
		GenericThread nativeThread = getNativeThread();
		// When no native thread matches, this thread's own frames are printed.
		if (null == nativeThread) {
			super.printNativeFrames(sb);
		}
		else {
			nativeThread.printNativeFrames(sb);
		}
	}

	/** The thread, then the owner and object of the monitor it waits on. */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		// The monitor is looked up by its parsed id. An unknown id adds nothing.
		J9Monitor monitor = (null == monitorId) ? null : J9JVMConsole.getMonitor(DumpUtils.parseLongHex(monitorId));
		if (null != monitor) {
			sb.append("\n\tmonitor waited on:" + monitor);
		}
		return sb.toString();
	}
}
