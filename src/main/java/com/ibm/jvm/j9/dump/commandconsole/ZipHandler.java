package com.ibm.jvm.j9.dump.commandconsole;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Extracts a dump and its metadata from a .zip. SKELETON: finished by the dump work.
 */
public class ZipHandler {
	public ZipHandler(File zip, String unused1, String unused2) throws ZipException, IOException {
	}

	public String openAndProcessZipFile() throws IOException { return null; }
	public String getTempDirName() { return null; }
	public void close() { }
}
