package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * The names index of a dump: every object "dis os" found, by class name. Each object is
 * written as a line "address class size" to a work file (dump name + ".names") in WORKDIR,
 * else beside the dump, else in the temporary folder; commit adds one line per class
 * ("# class count totalSize") and flushes it. The index is also kept in memory for the
 * queries. isComplete is set by "dis os" once a full scan has been recorded.
 */
public class DvNamesIndexFile {
	private static Writer dataFile;	// the open work file of the latest index

	public boolean isComplete = false;

	private File file;
	private HashMap addressesByClass = new HashMap();	// class name -> Vector of Long
	private HashMap sizeByClass = new HashMap();		// class name -> Long (total bytes)

	/**
	 * Creates (or empties) the work file.
	 * @param dumpName the dump's file name
	 * @param unused not used
	 * @throws IOException when no folder takes the file
	 */
	public DvNamesIndexFile(String dumpName, long unused) throws IOException {
		// Only the file name is kept: "/dumps/core.1" gives "core.1.names".
		String fileName = new File(dumpName).getName() + ".names";
		String[] folders = { Console.getProperty("WORKDIR"), new File(dumpName).getAbsoluteFile().getParent(),
				System.getProperty("java.io.tmpdir") };
		IOException problem = new IOException("No folder for " + fileName);
		// dataFile is static, so the previous index's file is closed before it is replaced.
		closeDataFile();
		for (int i = 0; i < folders.length && null == dataFile; i++) {
			if (null != folders[i]) {
				try {
					file = new File(folders[i], fileName);
					dataFile = new BufferedWriter(new FileWriter(file));
				} catch (IOException ioe) {
					// The error thrown is the one from the last folder that failed.
					problem = ioe;
				}
			}
		}
		if (null == dataFile) {
			throw problem;
		}
	}

	public String getName() {
		return file.getPath();
	}

	/** Records an object under the name of its class. */
	public void write(J9Object object) {
		J9Class aClass = object.getClassForObject();
		// Objects whose class is not found are pooled under one name.
		String className = (null == aClass) ? "<unknown class>" : aClass.getName();
		Vector addresses = (Vector)addressesByClass.get(className);
		Long size = (Long)sizeByClass.get(className);
		if (null == addresses) {
			addresses = new Vector();
			addressesByClass.put(className, addresses);
			// Both maps gain a class at the same time, so size is never null below.
			size = Long.valueOf(0);
		}
		addresses.add(Long.valueOf(object.getObjectAddress()));
		sizeByClass.put(className, Long.valueOf(size.longValue() + object.getInstanceSize()));
		// A line reads like "0x1000 java/lang/String 24", the size in decimal.
		writeLine("0x" + Long.toHexString(object.getObjectAddress()) + " " + className + " " + object.getInstanceSize());
	}

	/** Writes the per-class totals and flushes the work file. */
	public void commit() {
		Vector names = getAllClassNames();
		for (int i = 0; i < names.size(); i++) {
			String className = (String)names.get(i);
			// E.g. "# java/lang/String 3 72": three instances, 72 bytes in all.
			writeLine("# " + className + " " + getInstanceCountForClass(className) + " " + sizeByClass.get(className));
		}
		try {
			if (null != dataFile) {
				// Flushed, not closed: the file stays open until closeDataFile runs or another
				// index is made.
				dataFile.flush();
			}
		} catch (IOException ioe) {
			Console.reportError("Unable to write names index file " + getName(), ioe);
		}
	}

	/** @return the class names, sorted */
	public Vector getAllClassNames() {
		Vector names = new Vector(addressesByClass.keySet());
		Collections.sort(names);
		return names;
	}

	public int getInstanceCountForClass(String className) {
		Vector addresses = (Vector)addressesByClass.get(className);
		return (null == addresses) ? 0 : addresses.size();
	}

	/** @return the mean size in bytes of the class's instances (the total divided by the count) */
	public long getInstanceSizeForClass(String className) {
		int count = getInstanceCountForClass(className);
		// Integer division: 70 bytes over 3 instances gives 23.
		return (0 == count) ? 0 : ((Long)sizeByClass.get(className)).longValue() / count;
	}

	/** @return the addresses of the class's instances, ascending, or null when there are none */
	public long[] getInstancesForClass(String className) {
		Vector addresses = (Vector)addressesByClass.get(className);
		if (null == addresses) {
			return null;
		}
		long[] result = new long[addresses.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Long)addresses.get(i)).longValue();
		}
		return result;
	}

	/** Closes the work file of the latest index, if open. */
	public static void closeDataFile() {
		if (null != dataFile) {
			try {
				dataFile.close();
			} catch (IOException ioe) {
			}
			// Cleared even when close fails, so the next index opens a fresh file.
			dataFile = null;
		}
	}

	private void writeLine(String line) {
		try {
			if (null != dataFile) {
				dataFile.write(line + "\n");
			}
		} catch (IOException ioe) {
			// commit reports a file that cannot be written
		}
	}
}
