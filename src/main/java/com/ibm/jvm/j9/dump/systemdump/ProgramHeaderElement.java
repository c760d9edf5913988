/*
 * Decodes one ELF program header entry from wherever the dump's file pointer stands, in the dump's
 * byte order, and turns it into a MemoryRange of the bytes the core file holds for that segment.
 * Every field is masked or read so that it is non-negative up to its full width.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * One ELF program header entry, read from the dump's file pointer.
 */
public class ProgramHeaderElement {
	public long type;
	public long offset;
	public long virtaddr;
	public long filesize;
	public long memsize;
	public long flags;

	public static ProgramHeaderElement readProgramHeaderElement(Dump dump, boolean is32) throws IOException {
		ProgramHeaderElement ph = new ProgramHeaderElement();
		ph.type = dump.readIntEx() & 0xFFFFFFFFL;
		// A 32-bit entry has every field 4 bytes wide with flags last, while a 64-bit entry puts
		// flags second and widens offset, addresses and sizes to 8 bytes.
		if (is32) {
			ph.offset = dump.readIntEx() & 0xFFFFFFFFL;
			ph.virtaddr = dump.readIntEx() & 0xFFFFFFFFL;
			dump.readIntEx(); // p_paddr
			ph.filesize = dump.readIntEx() & 0xFFFFFFFFL;
			ph.memsize = dump.readIntEx() & 0xFFFFFFFFL;
			ph.flags = dump.readIntEx() & 0xFFFFFFFFL;
		} else {
			ph.flags = dump.readIntEx() & 0xFFFFFFFFL;
			ph.offset = dump.readLongEx();
			ph.virtaddr = dump.readLongEx();
			dump.readLongEx(); // p_paddr
			ph.filesize = dump.readLongEx();
			ph.memsize = dump.readLongEx();
		}
		return ph;
	}

	/** @return the memory that the dump holds for this entry (its file size) */
	public MemoryRange getRange() {
		// Uses filesize and not memsize, because only bytes that are present in the file can be
		// read back; the asid is 0.
		return new MemoryRange(virtaddr, offset, filesize, 0);
	}

	public String toString() {
		return "type=" + type + " offset=0x" + Long.toHexString(offset) + " vaddr=0x" + Long.toHexString(virtaddr)
				+ " filesize=0x" + Long.toHexString(filesize) + " memsize=0x" + Long.toHexString(memsize);
	}
}
