package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;
import com.ibm.jvm.j9.dump.systemdump.Symbol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The trace commands: they read the trace buffers the metadata names (J9JVMConsole.getTraceBuffers;
 * their layout is in J9TraceBuffer's comment), format their entries with the format file and
 * show, write or extract them. All buffers are merged by timestamp (time order).
 * 
 * The format file TraceFormat.dat in DATADIR holds one tracepoint a line:
 * 	ID TYPE TEMPLATE		e.g. 0x10 Entry >sample.Account.deposit amount=%d owner=%s
 * ID is the tracepoint id (0x hex or decimal), TYPE Entry, Exit or Event (any case), TEMPLATE the
 * rest of the line (may be empty): its text is copied, and each %d (signed decimal), %x (hex) and
 * %p (0x hex; its symbol when SYMBOLIC is on) takes the next pointer-sized argument, %s the next
 * NUL-terminated string, %% gives %. Blank lines and lines starting "#" are skipped.
 * 
 * Settings: DATADIR (default: the dump's folder), OUTFILENAME (default: the dump's name + ".fmt";
 * a relative name is taken under WORKDIR when set), THREADS (all, or the ids chosen), ENTRIES
 * (at most that many shown; all), INDENT (by Entry/Exit depth per thread), VERBOSE (tracepoint id
 * and raw timestamp) and SYMBOLIC, each on or off. Display and format give the same lines.
 */
public class J9JVMBaseTraceCommands {
	public static final String FORMAT_FILE = "TraceFormat.dat";
	private static final String NO_BUFFERS = " The metadata names no trace buffers in this dump";
	private static final String[] TYPES = { "Entry", "Exit", "Event" };
	private static final String[] SETTINGS = { "DATADIR", "OUTFILENAME", "THREADS", "ENTRIES", "INDENT", "VERBOSE", "SYMBOLIC" };

	private CommandPlugin plugin;
	private String dataDir = null;			// null: the dump's folder
	private String outFileName = null;		// null: the dump's name + ".fmt"
	/**
	 * Replaced as a whole by traceThreads and never changed in place.
	 */
	private Vector selectedThreads = new Vector();	// Long ids; empty: all threads
	private int maxEntries = 0;				// 0: all
	private boolean indent = false;
	private boolean verbose = false;
	private boolean symbolic = false;

	public J9JVMBaseTraceCommands(CommandPlugin plugin) {
		this.plugin = plugin;
	}

	/** Writes the formatted entries (the lines "trace display" shows) to OUTFILENAME. */
	public String traceFormat(String rest) {
		// Any parameter is refused: the output file comes only from OUTFILENAME.
		if (!isBare(rest)) {
			return " \"trace format\" takes no parameter: name the file with \"trace outfilename FILE\"";
		}
		Vector lines = new Vector();
		int shown = formatSelected(lines);
		// On -1 the only line is the reason. It is returned and no file is written or replaced.
		if (shown < 0) {
			return (String) lines.get(0);
		}
		File out = getOutFile();
		try {
			// FileWriter replaces an existing file and uses the platform's default charset.
			PrintWriter pw = new PrintWriter(new FileWriter(out));
			for (Iterator i = lines.iterator(); i.hasNext();) {
				pw.println(i.next());
			}
			pw.close();
		} catch (IOException e) {
			return " Cannot write \"" + out.getPath() + "\": " + e.getMessage();
		}
		return " " + shown + " trace entries written to " + out.getPath();
	}

	/** Writes the trace file header and then every buffer, as held in the dump, to the file. */
	public String traceExtract(String rest) {
		// Unlike format, extract needs the file name as its parameter.
		if (isBare(rest)) {
			return " Name the file: \"trace extract FILE\"";
		}
		Dump dump = DumpConsole.getTheDump();
		File out = resolve(rest);
		Vector report = new Vector();
		long total = 0;
		try {
			// Opened before anything is read, so the file exists, maybe empty, even when the dump
			// holds no header or buffer.
			FileOutputStream os = new FileOutputStream(out);
			long headerAddress = J9JVMConsole.getTraceFileHeaderAddress();
			int headerLength = J9JVMConsole.getTraceFileHeaderLength();
			// A length of 0 means no header and nothing is read. A null from getMemoryBytes means
			// not in the dump. Either is reported and the buffers are still written.
			byte[] header = (0 == headerLength) ? null : dump.getMemoryBytes(headerAddress, headerLength);
			if (null == header) {
				report.add(" No trace file header in the dump (0x" + Long.toHexString(headerAddress) + ", " + headerLength + " bytes)");
			} else {
				os.write(header);
				total += header.length;
				report.add(" Trace file header: " + header.length + " bytes from 0x" + Long.toHexString(headerAddress));
			}
			Vector buffers = J9JVMConsole.getTraceBuffers();
			for (int i = 0; i < buffers.size(); i++) {
				J9TraceBuffer buf = (J9TraceBuffer) buffers.get(i);
				byte[] data = buf.getBytes();
				String where = "0x" + Long.toHexString(buf.getDataAddress());
				if (null == data) {
					report.add(" Trace buffer " + (i + 1) + " at " + where + " is not in the dump");
				} else {
					// Raw bytes in the order the metadata lists the buffers, not merged by time as
					// display does.
					os.write(data);
					total += data.length;
					report.add(" Trace buffer " + (i + 1) + ": " + data.length + " bytes from " + where
							+ " (thread " + hex(buf.getThreadId()) + ")");
				}
			}
			os.close();
		} catch (IOException e) {
			return " Cannot write \"" + out.getPath() + "\": " + e.getMessage();
		}
		// The report goes out only when the whole file was written; after an IOException only the
		// error is returned.
		plugin.notifyObservers(report);
		return " " + total + " bytes written to " + out.getPath();
	}

	/** Header size, buffers, entries per thread and the time span. */
	public String traceSummary(String rest) {
		Vector lines = new Vector();
		Vector buffers = J9JVMConsole.getTraceBuffers();
		lines.add("\nTrace summary");
		lines.add("  Trace file header : 0x" + Long.toHexString(J9JVMConsole.getTraceFileHeaderAddress()) + ", "
				+ J9JVMConsole.getTraceFileHeaderLength() + " bytes");
		long bytes = 0;
		for (Iterator i = buffers.iterator(); i.hasNext();) {
			// Counts every buffer's size, including buffers not in the dump, which the thread
			// lines skip.
			bytes += ((J9TraceBuffer) i.next()).getSize();
		}
		lines.add("  Trace buffers     : " + buffers.size() + " (" + bytes + " bytes)");
		LinkedHashMap threads = threadsFound();
		for (Iterator i = threads.keySet().iterator(); i.hasNext();) {
			Long id = (Long) i.next();
			int[] counts = (int[]) threads.get(id);
			lines.add("  Thread " + describeThread(id.longValue()) + " : " + counts[0] + " buffer(s), " + counts[1] + " entries");
		}
		Vector entries = sortedEntries();
		lines.add("  Entries           : " + entries.size());
		if (entries.size() > 0) {
			// Entries are sorted, so first and last are the earliest and the latest.
			long first = ((J9TraceBuffer.Entry) entries.firstElement()).getTimestamp();
			long last = ((J9TraceBuffer.Entry) entries.lastElement()).getTimestamp();
			lines.add("  Time span         : " + formatTime(first, true) + " to " + formatTime(last, true) + " UTC ("
					+ (last - first) + " ns)");
		}
		plugin.notifyObservers(lines);
		// null: the output went through the observers only.
		return null;
	}

	/** Shows the selected entries in time order. */
	public String traceDisplay(String rest) {
		Vector lines = new Vector();
		int shown = formatSelected(lines);
		if (shown < 0) {
			return (String) lines.get(0);
		}
		plugin.notifyObservers(lines);
		return " " + shown + " trace entries shown";
	}

	/**
	 * Formats the selected entries into the lines.
	 * @return the number of entries formatted, or -1 when there is nothing to format (the
	 * reason is then the only line)
	 */
	private int formatSelected(Vector lines) {
		// The buffers are checked first, so without them the format file is never read.
		if (J9JVMConsole.getTraceBuffers().size() == 0) {
			lines.add(NO_BUFFERS);
			return -1;
		}
		HashMap formats = readFormats();
		if (null == formats) {
			lines.add(noFormatFile());
			return -1;
		}
		return formatEntries(formats, lines);
	}

	/** Bare: lists the threads found in the buffers; else selects threads (ids, or "all"). */
	public String traceThreads(String rest) {
		LinkedHashMap threads = threadsFound();
		if (isBare(rest)) {
			Vector lines = new Vector();
			lines.add("\nThreads found in the trace buffers:");
			for (Iterator i = threads.keySet().iterator(); i.hasNext();) {
				Long id = (Long) i.next();
				int[] counts = (int[]) threads.get(id);
				lines.add("  " + describeThread(id.longValue()) + " : " + counts[1] + " entries");
			}
			lines.add(" Selected: " + threadsSetting());
			plugin.notifyObservers(lines);
			return null;
		}
		Vector chosen = new Vector();
		// Commas and blanks both separate ids: "0x1a, 0x2b" gives two.
		StringTokenizer st = new StringTokenizer(rest, ", ");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// "all" anywhere drops the ids before it and ignores the rest: "0x1 all 0x2" selects
			// all threads.
			if (token.equalsIgnoreCase("all") || token.equals("*")) {
				chosen.clear();
				break;
			}
			try {
				// Hex with or without 0x: "10" is thread 0x10.
				chosen.add(Long.valueOf(parseHex(token)));
			} catch (NumberFormatException e) {
				// selectedThreads is replaced only after the loop, so a bad token leaves the old
				// selection.
				return " \"" + token + "\" is not a thread id (0x hex): threads unchanged";
			}
		}
		selectedThreads = chosen;
		StringBuffer sb = new StringBuffer(" Trace threads selected: " + threadsSetting());
		for (Iterator i = chosen.iterator(); i.hasNext();) {
			Long id = (Long) i.next();
			// Ids with no buffer are kept, only warned about, as a later dump may hold them.
			if (!threads.containsKey(id)) {
				sb.append("\n No trace buffer belongs to thread " + hex(id.longValue()));
			}
		}
		return sb.toString();
	}

	/** Bare: shows the setting; else at most N entries are shown ("all": no limit). */
	public String traceEntries(String rest) {
		if (!isBare(rest)) {
			if (rest.trim().equalsIgnoreCase("all")) {
				maxEntries = 0;
			} else {
				try {
					int n = Integer.parseInt(rest.trim());
					// 0 and negatives are refused. Internally 0 means no limit, which "all" sets.
					if (n <= 0) {
						throw new NumberFormatException();
					}
					maxEntries = n;
				} catch (NumberFormatException e) {
					return " \"" + rest.trim() + "\" is not a positive number (or \"all\"): entries unchanged";
				}
			}
		}
		return " Trace entries shown: " + entriesSetting();
	}

	/** INDENT, VERBOSE or SYMBOLIC: "on" or "off"; bare shows the setting. */
	public String traceIVS(String noun, String rest) {
		// Upper-cased here, as traceSet passes the setting name while other callers pass a noun.
		String name = noun.toUpperCase();
		if (!isBare(rest)) {
			String value = rest.trim().toLowerCase();
			if (!value.equals("on") && !value.equals("off")) {
				return " Trace " + name + " takes \"on\" or \"off\"";
			}
			boolean on = value.equals("on");
			if (name.equals("INDENT")) {
				indent = on;
			} else if (name.equals("VERBOSE")) {
				verbose = on;
			} else {
				// Anything other than INDENT or VERBOSE sets SYMBOLIC.
				symbolic = on;
			}
		}
		return " Trace " + name + " is " + onOff(name.equals("INDENT") ? indent : name.equals("VERBOSE") ? verbose : symbolic);
	}

	/** Bare: shows DATADIR; else sets it to an existing folder. */
	public String traceDatadir(String rest) {
		if (!isBare(rest)) {
			// A relative folder is relative to the working directory, not WORKDIR as output files
			// are.
			File dir = new File(rest.trim());
			if (!dir.isDirectory()) {
				return " \"" + rest.trim() + "\" is not a folder: DATADIR unchanged";
			}
			// Kept even without a format file; that is only warned about below.
			dataDir = dir.getPath();
		}
		String rc = " Trace DATADIR: " + getDataDir();
		if (!new File(getDataDir(), FORMAT_FILE).isFile()) {
			rc += "\n It holds no " + FORMAT_FILE;
		}
		return rc;
	}

	/** Bare: lists the settings; "trace set NAME [VALUE]" sets (or shows) one of them. */
	public String traceSet(String rest) {
		if (isBare(rest)) {
			Vector lines = new Vector();
			lines.add("\nTrace settings:");
			lines.add("  DATADIR     : " + getDataDir());
			lines.add("  OUTFILENAME : " + getOutFile().getPath());
			lines.add("  THREADS     : " + threadsSetting());
			lines.add("  ENTRIES     : " + entriesSetting());
			lines.add("  INDENT      : " + onOff(indent));
			lines.add("  VERBOSE     : " + onOff(verbose));
			lines.add("  SYMBOLIC    : " + onOff(symbolic));
			plugin.notifyObservers(lines);
			return null;
		}
		String text = rest.trim();
		// Splits at the first blank: "trace set outfilename my file.fmt" gives OUTFILENAME and "my
		// file.fmt".
		int blank = text.indexOf(' ');
		String name = ((-1 == blank) ? text : text.substring(0, blank)).toUpperCase();
		String value = (-1 == blank) ? "" : text.substring(blank + 1).trim();
		// The cases follow SETTINGS' order; change both together.
		switch (indexOf(SETTINGS, name)) {
		case 0:
			return traceDatadir(value);
		case 1:
			return traceOutfilename(value);
		case 2:
			return traceThreads(value);
		case 3:
			return traceEntries(value);
		case 4:
		case 5:
		case 6:
			return traceIVS(name, value);
		default:
			return " Unknown trace setting \"" + name + "\": one of DATADIR OUTFILENAME THREADS ENTRIES INDENT VERBOSE SYMBOLIC";
		}
	}

	/** Bare: shows OUTFILENAME; else sets it. */
	public String traceOutfilename(String rest) {
		if (!isBare(rest)) {
			// Kept as typed and resolved under WORKDIR at each use, so a later WORKDIR applies.
			outFileName = rest.trim();
		}
		return " Trace OUTFILENAME: " + getOutFile().getPath();
	}

	/**
	 * Adds to lines a title, a column header and one line for each selected entry, in time order.
	 * 
	 * @return the number of entries shown
	 */
	private int formatEntries(HashMap formats, Vector lines) {
		Vector entries = sortedEntries();
		lines.add("\nTrace entries in time order (threads: " + threadsSetting() + ", entries: " + entriesSetting() + ")");
		lines.add(verbose ? "Time (UTC)         Thread     Tracepoint Timestamp          Type  Text"
				: "Time (UTC)         Thread     Type  Text");
		HashMap depths = new HashMap();	// thread (Long) -> Integer
		int shown = 0;
		for (Iterator i = entries.iterator(); i.hasNext();) {
			J9TraceBuffer.Entry entry = (J9TraceBuffer.Entry) i.next();
			Long thread = Long.valueOf(entry.getThreadId());
			// An id missing from the format file gives type "?" and its argument bytes in hex.
			String[] format = (String[]) formats.get(Integer.valueOf(entry.getTracepoint()));
			String type = (null == format) ? "?" : format[0];
			// The depth follows every entry of the thread, shown or not.
			int depth = depths.containsKey(thread) ? ((Integer) depths.get(thread)).intValue() : 0;
			int lineDepth = depth;
			if (type.equals("Entry")) {
				depth++;
			} else if (type.equals("Exit")) {
				// An Exit is drawn at the depth after the decrement so it lines up with its Entry.
				// An unmatched Exit stays at 0.
				lineDepth = depth = Math.max(0, depth - 1);
			}
			depths.put(thread, Integer.valueOf(depth));
			// Filters come after the depth update, so hidden entries still move their thread's
			// depth. Past maxEntries the rest are skipped.
			if ((selectedThreads.size() > 0 && !selectedThreads.contains(thread)) || (maxEntries > 0 && shown >= maxEntries)) {
				continue;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(formatTime(entry.getTimestamp(), false)).append(' ');
			// Fixed widths keep the columns under the header line above.
			sb.append(String.format("%-10s ", hex(thread.longValue())));
			if (verbose) {
				sb.append(String.format("0x%08x 0x%016x ", Integer.valueOf(entry.getTracepoint()), Long.valueOf(entry.getTimestamp())));
			}
			sb.append(String.format("%-5s ", type));
			for (int d = 0; indent && d < lineDepth; d++) {
				sb.append("  ");
			}
			if (null == format) {
				sb.append("unknown tracepoint 0x" + Integer.toHexString(entry.getTracepoint()) + ", arguments:");
				byte[] args = entry.getArguments();
				for (int b = 0; b < args.length; b++) {
					sb.append(String.format(" %02x", Integer.valueOf(args[b] & 0xFF)));
				}
			} else {
				sb.append(applyTemplate(format[1], entry.getArguments()));
			}
			lines.add(sb.toString());
			shown++;
		}
		return shown;
	}

	/** @return the template with its %d %x %p %s %% replaced from the argument bytes */
	private String applyTemplate(String template, byte[] args) {
		Dump dump = DumpConsole.getTheDump();
		int ptrSize = dump.is32bit() ? 4 : 8;
		// Arguments are read in the dump's byte order.
		ByteBuffer bb = J9TraceBuffer.wrap(args, dump.isLittleEndian());
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			// A trailing % sees ' ' and is copied as it stands.
			char conv = (i + 1 < template.length()) ? template.charAt(i + 1) : ' ';
			// An unknown conversion such as "%q" is copied whole: the % now, the q on the next
			// pass.
			if ('%' != c || -1 == "dxps%".indexOf(conv)) {
				sb.append(c);
				continue;
			}
			i++;
			if ('%' == conv) {
				sb.append('%');
			} else if ('s' == conv) {
				int end = pos;
				while (end < args.length && 0 != args[end]) {
					end++;
				}
				// Reads up to the NUL or the end and skips the NUL. With no NUL, pos passes the
				// end, so later conversions give "?".
				sb.append((pos >= args.length) ? "?" : new String(args, pos, end - pos));
				pos = end + 1;
			} else if (pos + ptrSize > args.length) {
				sb.append('?');
			} else {
				long value = J9TraceBuffer.readPtr(bb, pos, ptrSize);
				pos += ptrSize;
				if ('d' == conv) {
					// With 4-byte pointers the value is taken as a signed int: 0xFFFFFFFF prints
					// -1.
					sb.append((4 == ptrSize) ? (long) (int) value : value);
				} else if ('x' == conv) {
					// No sign: a negative 64-bit value prints as 16 hex digits.
					sb.append(Long.toHexString(value));
				} else {
					String symbol = symbolic ? Symbol.getSymbolForAddress(value) : null;
					// Without a symbol, or with SYMBOLIC off, %p prints 0x hex.
					sb.append((null == symbol) ? hex(value) : symbol);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the format file of DATADIR (layout in the class comment); lines not understood are
	 * reported.
	 * 
	 * @return tracepoint id (Integer) -> { type, template }, or null when there is no such file
	 */
	private HashMap readFormats() {
		File file = new File(getDataDir(), FORMAT_FILE);
		if (!file.isFile()) {
			return null;
		}
		HashMap formats = new HashMap();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			int lineNo = 0;
			for (String line = in.readLine(); null != line; line = in.readLine()) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// At most 3 parts, so the template keeps its inner blanks.
				String[] parts = line.split("\\s+", 3);
				int type = (parts.length < 2) ? -1 : indexOf(TYPES, parts[1]);
				try {
					if (-1 == type) {
						// A bad type is reported the same way as a bad id.
						throw new NumberFormatException();
					}
					// Long.decode accepts 0x, # and a sign, and reads a leading 0 as octal ("010"
					// is 8). intValue keeps the low 32 bits. For a repeated id the later line
					// wins.
					formats.put(Integer.valueOf(Long.decode(parts[0]).intValue()), new String[] { TYPES[type], (parts.length < 3) ? "" : parts[2] });
				} catch (NumberFormatException e) {
					plugin.notifyObservers(" " + file.getPath() + " line " + lineNo + " not understood: " + line);
				}
			}
			in.close();
		} catch (IOException e) {
			plugin.notifyObservers(" Cannot read " + file.getPath() + ": " + e.getMessage());
		}
		// After a read error the formats read so far are kept. An empty file gives an empty map,
		// not null, so every tracepoint is unknown.
		return formats;
	}

	/** @return the entries of all buffers, merged by timestamp */
	private Vector sortedEntries() {
		Vector all = new Vector();
		for (Iterator i = J9JVMConsole.getTraceBuffers().iterator(); i.hasNext();) {
			all.addAll(((J9TraceBuffer) i.next()).getEntries());
		}
		// Collections.sort is stable, so equal timestamps keep buffer order, then their order
		// within the buffer.
		Collections.sort(all, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.compare(((J9TraceBuffer.Entry) a).getTimestamp(), ((J9TraceBuffer.Entry) b).getTimestamp());
			}
		});
		return all;
	}

	/** @return thread id (Long) -> { buffers, entries }, in the order the buffers name them */
	private LinkedHashMap threadsFound() {
		LinkedHashMap threads = new LinkedHashMap();
		for (Iterator i = J9JVMConsole.getTraceBuffers().iterator(); i.hasNext();) {
			J9TraceBuffer buf = (J9TraceBuffer) i.next();
			// Buffers not in the dump are skipped, as extract skips them.
			if (null == buf.getBytes()) {
				continue;
			}
			Long id = Long.valueOf(buf.getThreadId());
			int[] counts = (int[]) threads.get(id);
			if (null == counts) {
				threads.put(id, counts = new int[2]);
			}
			counts[0]++;
			counts[1] += buf.getEntries().size();
		}
		return threads;
	}

	/** @return "0xID" and, when the metadata knows the thread, its name */
	private String describeThread(long id) {
		GenericThread thread = J9JVMConsole.getKnownThread(hex(id));
		String name = (null == thread) ? null : thread.getThreadName();
		return hex(id) + ((null == name) ? "" : " (" + name + ")");
	}

	private String noFormatFile() {
		return " No " + FORMAT_FILE + " in " + getDataDir() + ": name the folder that holds it with \"trace datadir DIR\"";
	}

	private String getDataDir() {
		if (null != dataDir) {
			return dataDir;
		}
		String parent = new File(DumpConsole.getTheDump().getDumpName()).getAbsoluteFile().getParent();
		// getParent is null for a root name; "." is used then.
		return (null == parent) ? "." : parent;
	}

	private File getOutFile() {
		// By default the output goes beside the dump.
		return resolve((null == outFileName) ? DumpConsole.getTheDump().getDumpName() + ".fmt" : outFileName);
	}

	/** @return the file; a relative name is taken under WORKDIR when that is set */
	private File resolve(String name) {
		File file = new File(name.trim());
		String workdir = Console.getProperty("WORKDIR");
		return (file.isAbsolute() || null == workdir) ? file : new File(workdir, name.trim());
	}

	private String threadsSetting() {
		if (selectedThreads.size() == 0) {
			return "all";
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator i = selectedThreads.iterator(); i.hasNext();) {
			sb.append(hex(((Long) i.next()).longValue())).append(i.hasNext() ? "," : "");
		}
		return sb.toString();
	}

	private String entriesSetting() {
		return (0 == maxEntries) ? "all" : Integer.toString(maxEntries);
	}

	/** @return the time of a timestamp (nanoseconds since 1970, UTC) to the nanosecond */
	private static String formatTime(long timestamp, boolean withDate) {
		SimpleDateFormat format = new SimpleDateFormat(withDate ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// floorDiv and floorMod keep negatives right: -1 gives 23:59:59.999999999 of the day
		// before.
		return format.format(new Date(Math.floorDiv(timestamp, 1000000000L) * 1000))
				+ String.format(".%09d", Long.valueOf(Math.floorMod(timestamp, 1000000000L)));
	}

	private static long parseHex(String s) throws NumberFormatException {
		String digits = (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : s;
		// Unsigned, up to 16 hex digits: 0xffffffffffffffff is accepted and a leading '-' is
		// refused.
		return Long.parseUnsignedLong(digits, 16);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String hex(long value) {
		return "0x" + Long.toHexString(value);
	}

	private static String onOff(boolean on) {
		return on ? "on" : "off";
	}

	private static boolean isBare(String rest) {
		// null, and blanks only, both mean no parameter.
		return null == rest || rest.trim().length() == 0;
	}
}
