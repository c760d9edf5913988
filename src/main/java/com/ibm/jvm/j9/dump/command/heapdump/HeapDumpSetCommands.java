package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.util.Observable;

/**
 * The heap dump settings: "heapdump filename [NAME]" and "heapdump format [Portable|Classic]".
 * Without a value each shows the setting; with one it sets it.
 */
public class HeapDumpSetCommands {
	/**
	 * @return the file name command and the format command
	 */
	public static HeapDumpAbstractCommand[] getHeapDumpSetCommands(HeapDumpBaseCmds plugin, Observable observable) {
		// Both commands share the verb HEAPDUMP; only the noun tells them apart.
		return new HeapDumpAbstractCommand[] {
				new FileNameCommand(plugin, observable),
				new FormatCommand(plugin, observable) };
	}

	/**
	 * "heapdump filename [NAME]": shows or sets the property HEAPDUMPFILE, the file that
	 * "heapdump f" writes (gzip when it ends ".gz").
	 */
	static class FileNameCommand extends HeapDumpAbstractCommand {
		static final String NOUN = "FILENAME";

		FileNameCommand(HeapDumpBaseCmds plugin, Observable observable) {
			super(NOUN, plugin, observable, "Shows or sets the heapdump file name");
		}

		public boolean checkUserInput(CommandDetails cmdDetails) {
			return NOUN.equals(cmdDetails.getNoun());
		}

		public String action(CommandDetails cmdDetails, Observable cmdPlugin) {
			String name = cmdDetails.getRest();
			// rest is "" when nothing follows the noun, so a bare "heapdump filename" shows the
			// setting. An unset property prints as "null".
			if (name.equals("")) {
				return "Heapdump file name is " + HeapDumpConsole.getProperty(HeapDumpFileCommand.FILE_PROPERTY);
			}
			// rest is not upper-cased, so the name is stored as typed, inner blanks included.
			// "heapdump filename my dump.phd" stores "my dump.phd".
			return Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY, name) + " to \"" + name + "\"";
		}
	}

	/**
	 * "heapdump format [Portable|Classic]": shows or sets the property HEAPDUMPFORMAT (any
	 * other value is refused).
	 */
	static class FormatCommand extends HeapDumpAbstractCommand {
		static final String NOUN = "FORMAT";

		FormatCommand(HeapDumpBaseCmds plugin, Observable observable) {
			super(NOUN, plugin, observable, "Shows or sets the heapdump format (Portable or Classic)");
		}

		public boolean checkUserInput(CommandDetails cmdDetails) {
			return NOUN.equals(cmdDetails.getNoun());
		}

		public String action(CommandDetails cmdDetails, Observable cmdPlugin) {
			String format = cmdDetails.getRest();
			if (format.equals("")) {
				return "Heapdump format is " + HeapDumpConsole.getProperty(HeapDumpBaseCmds.FORMAT_PROPERTY);
			}
			// Any case is accepted, but the constant is stored. "portable" stores PORTABLE_VALUE,
			// which isPortableDump compares without case.
			boolean portable = format.equalsIgnoreCase(HeapDumpBaseCmds.PORTABLE_VALUE);
			if (!portable && !format.equalsIgnoreCase(HeapDumpBaseCmds.CLASSIC_VALUE)) {
				return "Heapdump format \"" + format + "\" not accepted: use " + HeapDumpBaseCmds.PORTABLE_VALUE
						+ " or " + HeapDumpBaseCmds.CLASSIC_VALUE;
			}
			String result = Console.setProperty(HeapDumpBaseCmds.FORMAT_PROPERTY,
					portable ? HeapDumpBaseCmds.PORTABLE_VALUE : HeapDumpBaseCmds.CLASSIC_VALUE);
			// Reads the property back, so the message shows what the console now holds, not what
			// was typed.
			result += " to \"" + HeapDumpConsole.getProperty(HeapDumpBaseCmds.FORMAT_PROPERTY) + "\"";
			return result;
		}
	}
}
