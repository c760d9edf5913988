/*
 * Decodes one ELF section header entry from the dump's current file pointer, keeping its name
 * index, type, file offset, size and link.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * One ELF section header entry, read from the dump's file pointer.
 */
public class SectionHeaderElement {
	public long sh_name;
	public long sh_type;
	public long sh_off;
	public long sh_size;
	public long sh_link;

	public static SectionHeaderElement readSectionHeaderElement(Dump dump, boolean is32) throws IOException {
		SectionHeaderElement sh = new SectionHeaderElement();
		sh.sh_name = dump.readIntEx() & 0xFFFFFFFFL;
		sh.sh_type = dump.readIntEx() & 0xFFFFFFFFL;
		if (is32) {
			dump.readIntEx(); // sh_flags
			dump.readIntEx(); // sh_addr
			sh.sh_off = dump.readIntEx() & 0xFFFFFFFFL;
			sh.sh_size = dump.readIntEx() & 0xFFFFFFFFL;
		} else {
			dump.readLongEx(); // sh_flags
			dump.readLongEx(); // sh_addr
			sh.sh_off = dump.readLongEx();
			sh.sh_size = dump.readLongEx();
		}
		// sh_link is 4 bytes in both classes, so it is read after the width-dependent fields; the
		// fields after it are left unread.
		sh.sh_link = dump.readIntEx() & 0xFFFFFFFFL;
		return sh;
	}
}
