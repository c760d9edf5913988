package com.ibm.jvm.j9.dump.systemdump;

/**
 * A run of memory held in the dump: its virtual address, where its bytes start in the dump
 * file, its size and its address space id.
 */
public class MemoryRange {
	private long vaddr;
	private long fileOffset;
	private long size;
	private int asid;

	/**
	 * The asid tells address spaces apart. ELF ranges use 0 (see ProgramHeaderElement.getRange).
	 */
	public MemoryRange(long vaddr, long fileOffset, long size, int asid) {
		this.vaddr = vaddr;
		this.fileOffset = fileOffset;
		this.size = size;
		this.asid = asid;
	}

	public long getVaddr() {
		return vaddr;
	}

	public long getFileoffset() {
		return fileOffset;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getAsid() {
		return asid;
	}

	/** One line of "dis mmap". */
	public String toString() {
		// The size is shown both in hex and in decimal, such as "Size: 0x2000 (8192)".
		return "Addr: 0x" + Long.toHexString(vaddr) + "   Size: 0x" + Long.toHexString(size) + " (" + size
				+ ")   File Offset: 0x" + Long.toHexString(fileOffset) + "   Asid: 0x" + Integer.toHexString(asid);
	}
}
