package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.IOException;
import java.util.Vector;

/**
 * The names index of a dump. SKELETON: finished by the metadata work.
 */
public class DvNamesIndexFile {
	public boolean isComplete = false;

	public DvNamesIndexFile(String dumpName, long unused) throws IOException {
	}

	public String getName() { return null; }
	public void write(J9Object object) { }
	public void commit() { }
	public Vector getAllClassNames() { return new Vector(); }
	public int getInstanceCountForClass(String className) { return 0; }
	public long getInstanceSizeForClass(String className) { return 0; }
	public long[] getInstancesForClass(String className) { return null; }
	public static void closeDataFile() { }
}
