package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;

/**
 * Splits one input line into its verb, its noun and the rest. Verb and noun are
 * upper-cased and mapped through the console's synonyms ("d mmap" gives DIS, MMAP).
 */
public class CommandDetails {
	/** Set by a plugin when the user typed "NOUN=". */
	public boolean equalFound = false;

	private String verb = "";
	private String noun = null;
	private String nounOriginal = "";
	private String rest = "";

	public CommandDetails(String line) {
		// A null line is taken as empty. The verb is then the preprocessed "" and the noun stays
		// null.
		String remaining = (null == line) ? "" : line.trim();
		int end = wordEnd(remaining);
		// Only whitespace ends a word. "heapdump   net  host:1" gives HEAPDUMP, NET and "host:1";
		// the runs of blanks are trimmed away.
		verb = Console.commandPreProcessor(remaining.substring(0, end).toUpperCase());
		remaining = remaining.substring(end).trim();
		if (remaining.length() > 0) {
			end = wordEnd(remaining);
			nounOriginal = remaining.substring(0, end);
			noun = Console.commandPreProcessor(nounOriginal.toUpperCase());
			rest = remaining.substring(end).trim();
		}
	}

	/**
	 * The index of the first whitespace character, or s.length() when there is none, so
	 * substring(0, end) is then the whole string.
	 */
	private static int wordEnd(String s) {
		int i = 0;
		while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	public String getVerb() {
		return verb;
	}

	/** @return the noun upper-cased, or null when the line has one word only */
	public String getNoun() {
		return noun;
	}

	/** @return the noun as typed; "" when the line has one word only */
	public String getNounOriginal() {
		return nounOriginal;
	}

	/** @return what follows the noun, trimmed, as typed; "" when nothing follows */
	public String getRest() {
		return rest;
	}

	public void setRest(String rest) {
		this.rest = rest;
	}
}
