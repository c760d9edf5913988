package com.ibm.jvm.j9.dump.commandconsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts a dump and its metadata from a .zip into a new temporary folder: under the WORKDIR
 * property when it is set, else under the system's temporary folder. Every entry lands directly
 * in that folder (folder names in the zip are dropped), so the metadata (DUMP.xml) sits beside
 * the dump and DumpBaseCmds.cleanUp can delete the files and then the folder.
 */
public class ZipHandler {
	private ZipFile zipFile;
	private File tempDir;

	/**
	 * @param zip the .zip file
	 * @param unused1 not used (callers pass null)
	 * @param unused2 not used (callers pass null)
	 * @throws ZipException when the file is not a readable zip
	 * @throws IOException when the file cannot be opened, e.g. when it does not exist
	 */
	public ZipHandler(File zip, String unused1, String unused2) throws ZipException, IOException {
		if (!zip.isFile()) {
			// DumpBaseCmds tries a file not found again under WORKDIR
			throw new java.io.FileNotFoundException(zip.getPath());
		}
		zipFile = new ZipFile(zip);
	}

	/**
	 * Extracts every entry into a new temporary folder.
	 *
	 * @return the path of the extracted dump: the first entry whose name does not end ".xml"
	 * @throws ZipException when every entry is XML (the folder is removed again)
	 * @throws IOException when the folder or a file cannot be written
	 */
	public String openAndProcessZipFile() throws IOException {
		String workdir = Console.getProperty("WORKDIR");
		String base = (null != workdir) ? workdir : System.getProperty("java.io.tmpdir");
		// createTempDirectory adds a unique suffix to "dumpzip", so two extractions into the same
		// base folder never share files.
		tempDir = Files.createTempDirectory(new File(base).toPath(), "dumpzip").toFile();
		String dumpPath = null;
		byte[] buffer = new byte[65536];
		Enumeration entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			// Directory entries are skipped, but the files inside them are still extracted,
			// flattened into the one folder.
			if (entry.isDirectory()) {
				continue;
			}
			String name = entry.getName();
			// Keeps only the part after the last '/' or '\'. For example, "a/b\core.dmp" becomes
			// "core.dmp". With no separator the index is -1, and -1 + 1 = 0 keeps the whole name.
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			File out = new File(tempDir, name);
			InputStream in = zipFile.getInputStream(entry);
			OutputStream os = new FileOutputStream(out);
			try {
				// read returns -1 at the end of the entry. The buffer is reused for every entry.
				for (int n; (n = in.read(buffer)) > 0;) {
					os.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy fails, so no file handle is left open
				// on the zip or the output.
				os.close();
				in.close();
			}
			// The first non-XML entry in zip order is taken as the dump. ".XML" in any case counts
			// as metadata.
			if (null == dumpPath && !name.toLowerCase().endsWith(".xml")) {
				dumpPath = out.getPath();
			}
		}
		if (null == dumpPath) {
			// The files are deleted first because File.delete does not remove a folder that still
			// holds files. An empty zip also ends here.
			File[] files = tempDir.listFiles();
			for (int i = 0; null != files && i < files.length; i++) {
				files[i].delete();
			}
			tempDir.delete();
			throw new ZipException("No dump found in " + zipFile.getName());
		}
		return dumpPath;
	}

	/** @return the path of the folder the entries were extracted into, or null before that */
	public String getTempDirName() {
		return (null == tempDir) ? null : tempDir.getPath();
	}

	/** Closes the zip file; the extracted files stay until DumpBaseCmds.cleanUp removes them. */
	public void close() {
		try {
			if (null != zipFile) {
				zipFile.close();
			}
		} catch (IOException e) {
		}
	}
}
