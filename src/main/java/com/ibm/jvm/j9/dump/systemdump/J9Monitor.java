package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

/**
 * A monitor of the JVM: its id (the address of the monitor structure), name, owning Java
 * thread (0 when free) and the object it locks (0 for a system monitor).
 */
public class J9Monitor {
	private long id;
	private String name;
	private long owner;
	private long object;

	public J9Monitor(long id, String name, long owner, long object) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.object = object;
	}

	public long getId() {
		return id;
	}

	/** @return "0x" and the lower-case hex of its id */
	public String getIdAsString() {
		return "0x" + Long.toHexString(id);
	}

	public String getName() {
		return name;
	}

	/** @return the id of the owning Java thread, 0 when free */
	public long getOwner() {
		return owner;
	}

	/** @return "0x" and the hex of the locked object's address; "none" for a system monitor */
	public String getObjectAddrAsString() {
		return (0 == object) ? "none" : "0x" + Long.toHexString(object);
	}

	/** One "dis ls" line: id, name, owner and the locked object. */
	public String toString() {
		StringBuffer sb = new StringBuffer("  " + getIdAsString() + "  \"" + name + "\"");
		// An owner of 0 means no thread holds the monitor.
		if (0 == owner) {
			sb.append("  not owned");
		}
		else {
			// The thread's name is added only when the console knows a thread with that id;
			// otherwise just the hex id shows.
			GenericThread thread = J9JVMConsole.getKnownThread(owner);
			sb.append("  owner: 0x" + Long.toHexString(owner) + ((null == thread) ? "" : " (" + thread.getThreadName() + ")"));
		}
		if (0 != object) {
			// Reads the object's header from the dump only to name its class. Heap id -1 because
			// the segment is not known here. An unknown class leaves just "@" and the address.
			J9Class aClass = new J9Object(object, -1).getClassForObject();
			sb.append("  object: " + ((null == aClass) ? "" : aClass.getName()) + "@" + getObjectAddrAsString());
		}
		return sb.toString();
	}
}
