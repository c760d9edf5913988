package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The JVM found in a process, as the metadata describes it: its version, environment
 * variables and Java threads.
 */
public class J9Jvm {
	private J9Process owningProcess;
	private Vector threads = new Vector();
	private String version;
	/**
	 * Created only by the first addEnvVar, so null means the metadata gave no variables at all.
	 */
	private Properties envVars;

	public J9Jvm(J9Process owningProcess) {
		this.owningProcess = owningProcess;
	}

	/** @return the Java threads (J9Thread) */
	public Vector getThreads() {
		// Returns the live list that addThread adds to.
		return threads;
	}

	public Iterator getJavaThreads() {
		return threads.iterator();
	}

	public void addThread(J9Thread thread) {
		threads.add(thread);
	}

	public J9Process getOwningProcess() {
		return owningProcess;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** @return the environment variables, or null when the metadata gave none */
	public Properties getEnvVars() {
		return envVars;
	}

	public void addEnvVar(String name, String value) {
		if (null == envVars) {
			envVars = new Properties();
		}
		// A repeated name keeps the later value.
		envVars.setProperty(name, value);
	}
}
