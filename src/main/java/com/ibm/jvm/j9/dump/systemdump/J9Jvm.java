package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The JVM found in a process. SKELETON: finished by the metadata work.
 */
public class J9Jvm {
	private J9Process owningProcess;
	private Vector threads = new Vector();
	private String version;
	private Properties envVars;

	public J9Jvm(J9Process owningProcess) {
		this.owningProcess = owningProcess;
	}

	/** @return the Java threads (J9Thread) */
	public Vector getThreads() {
		return threads;
	}

	public Iterator getJavaThreads() {
		return threads.iterator();
	}

	public J9Process getOwningProcess() {
		return owningProcess;
	}

	public String getVersion() {
		return version;
	}

	public Properties getEnvVars() {
		return envVars;
	}
}
