/*
 * Parses an ELF core dump, or an executable or shared library on request, and exposes its loaded
 * segments, threads, registers and symbols to the Dump framework. The constructor reads the
 * identification bytes first, so bitness and byte order are known before any multi-byte field is
 * read. It then reads the file header, the section headers and symbol tables (for executables and
 * libraries only), and the program headers. PT_NOTE segments yield a process and its threads, and
 * non-empty segments become memory ranges sorted by address. For a core, findDebugFiles then finds
 * the executable, opens it as a second Elfdump, and walks the runtime linker's library list in the
 * dump's memory to register modules and load each library's symbols.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class Elfdump extends Dump {
	//facts about the management data of file/memory layout
	private int wordLength; //arch related
	private int machine;
	private long version;
	private long entry;
	private long dllLoadPoint;
	private long programHeaderOffset;
	private long sectionHeaderOffset;
	private long flags;
	private long elfHeaderSize;
	private long programHeaderEntrySize;
	private long numProgramHeaders;
	private long sectionHeaderEntrySize;
	private long numSectionHeaders;
	private long stringTableIndex;
	
	// Program Header map - keyed by virtual address
	private Map pHMap;
	// finds PT_DYNAMIC element
	private Vector pT_Dynamic_Entries;
	
	private Vector shVector = new Vector();
	
	/**
	 * Placeholder process that collects a thread for each NT_PRSTATUS note; an NT_PRPSINFO note
	 * later builds the real process from it.
	 */
	PrPsInfo proc;
	/**
	 * Static, so the debug file list is shared by every instance; findDebugFiles returns it as
	 * soon as it is non-null.
	 */
	private static Vector debugFiles;
	/**
	 * Section-name strings split out of the e_shstrndx section; stays empty for core files or when
	 * that section cannot be read.
	 */
	private Vector stringTableEntries = new Vector();
	private boolean isExec = false;
	private boolean isDll = false;
	
	SectionHeaderElement symTableEl;
	SectionHeaderElement symTableStringsEl;
	static final int NT_PRSTATUS = 1;
	static final int NT_PRFPREG = 2;
	static final int NT_PRPSINFO = 3;
	static final int NT_TASKSTRUCT = 4;
	static final int NT_PRXFPREG=1189489535; // 0x46e62b7f
	static final int EI_NIDENT = 16;
	static final int ELFCLASS32 = 0x01;
	static final int ELFCLASS64 = 0x02;
	static final int ELFDATA2LSB = 0x01;
	static final int ELFDATA2MSB = 0x02;
	static final int ARCH_SPARC = 0x02;
	static final int ARCH_IA32 = 0x03;
	static final int ARCH_IA64 = 50; /* 0x32 */
	static final int ARCH_PPC32 = 20;
	static final int ARCH_PPC64 = 21;
	static final int ARCH_S390 = 22;
	static final int ARCH_AMD64 = 62;
	static final long DT_NULL=0;
	static final long DT_DEBUG=21;
	/**
	 * Indexed directly by the e_machine value, so it has 100 slots; toString checks the bound
	 * before indexing.
	 */
	private static String archStrings[];
	static {
		// Loading the class registers it with Dump, alongside the architecture name table built
		// below.
		Dump.registerDumpSupport(Elfdump.class);
		archStrings = new String[100];
		archStrings[ARCH_SPARC] = "Sun Sparc";
		archStrings[ARCH_IA32] = "IA/32";
		archStrings[ARCH_IA64] = "IA/64";
		archStrings[ARCH_PPC32] = "PPC/32";
		archStrings[ARCH_PPC64] = "PPC/64";
		archStrings[ARCH_S390] = "s390";
		archStrings[ARCH_AMD64] = "AMD64";
	}

	private static boolean verbose = false;

	public Elfdump(String dumpFilePath) throws FileNotFoundException {
		this(dumpFilePath,false,false,0);
	}
	/**
	 * isExec and isDll turn on section and symbol parsing; load_point is added to every symbol
	 * value when isDll is true.
	 */
	public Elfdump(String dumpFilePath, boolean isExec, boolean isDll, long load_point) throws FileNotFoundException {
		super(dumpFilePath, "r");
		setExec(isExec);
		setDll(isDll);
		dllLoadPoint = load_point;

		// A single address space; NT_PRPSINFO notes add their process to it.
		addressSpaces = new J9AddressSpace[1];
		addressSpaces[0] = new J9AddressSpace("ELFAS",this, 0);
		proc = new PrPsInfo("temp");
		setSystemType(2);
		byte[] e_ident = new byte[EI_NIDENT];
		
		try {
			read(e_ident);
			String signature = new String(e_ident, 1, 3);
			// The magic "ELF" must stand at bytes 1 to 3 of the 16 identification bytes.
			if(signature.equals("ELF")) {
				if(verbose) System.err.println("It is an elf core file or executable ");
				// Bytes 4 and 5 of e_ident are EI_CLASS and EI_DATA; this must come before
				// readHalf, which depends on the byte order set here.
				setArchitecture(new byte[]{e_ident[4], e_ident[5]});
			} else {
				throw new Exception("ELF signature not found in dump file.");
			}
			
			/** concept of object file types from sys/elftypes.h
			 * 
			#define	ET_NONE		0		// No files type
			#define	ET_REL		1		// Relocatable file
			#define	ET_EXEC		2		// Executable file
			#define	ET_DYN		3		// Shared object file
			#define	ET_CORE		4		// Core file
	
			#define ET_LOPROC	0xff00		// Processor-specific
			#define ET_HIPROC	0xffff		// Processor-specific
			*/
			int elf_objectType = readHalf();
			if(verbose)
				System.out.println("Object Type = " + elf_objectType);
			
			/**
			 * elf_machine is a Processor type.
			 * #define ARCH_IA32	3
			 * #define ARCH_IA64	50 (i.e. 0x32)
			 * #define ARCH_PPC	20
			 * #define ARCH_AMD64	62
			 * #define ARCH_S390	22
			 * #define ARCH_SPARC	2
			 * 
			 */
			machine = readHalf();
			
			int word_size;
			switch (machine) {
				case ARCH_IA64:
				case ARCH_PPC32:
				case ARCH_PPC64:
					word_size = 4;
					break;
				case ARCH_S390:
					word_size = (wordLength / 2);
					break;
				case ARCH_AMD64:
				case ARCH_IA32:
				case ARCH_SPARC:
				default:
					word_size = 2;
			}
			
			// Past e_type and e_machine the file pointer sits at offset 20, where the 32-bit and
			// 64-bit header layouts start to differ.
			if (is32bit()) {
				read32bitHeader();
			} else {
				read64bitHeader();
			}
			

			// Core files skip this block, so they get no section-based symbols of their own.
			if (isExec || isDll) {
				readStringTable();
				
				//Create an array of Section Header Elements. At a later stage,
				// we might ditch the space if the raw data as soon as we've parsed it and 
				// write parsed data. For the time being, keep it around for simplicity's sake.
				for (int i=0; i < numSectionHeaders; i++) {
					// Entry i starts at e_shoff + i * e_shentsize; for example offset 0x1000, size
					// 64 and i = 3 give 0x10C0.
					seek(sectionHeaderOffset + (i * sectionHeaderEntrySize));
					shVector.add(SectionHeaderElement.readSectionHeaderElement(this, is32bit()));
				}
				
				// All section headers are read before any symbols are made, because createSymbols
				// looks up the linked string table section by index in shVector.
				for (int i=0; i<numSectionHeaders; i++) {
					SectionHeaderElement sh = (SectionHeaderElement) shVector.get(i);
					//Only sections of type SHT_SYMTAB or SHT_DYNSYM need to be parsed at this stage 
					if ((2 == sh.sh_type) || (11 == sh.sh_type))  {
						createSymbols(sh);
					}	
				}
			}	
			
			//Create a Map to hold our Program Header Elements
			pHMap = new HashMap((int)numProgramHeaders);
			
			//Just create our MemoryRange(s) for now. We'll create and set the whole PH stuff in another pass
			for (int i=0; i<numProgramHeaders; i++) {
				// This first pass only records address ranges; headers with zero memory size, such
				// as notes, are left out.
				seek(programHeaderOffset + i * programHeaderEntrySize);
				ProgramHeaderElement ph = ProgramHeaderElement.readProgramHeaderElement(this, is32bit());
				//Just load the virt address range of all non-empty Program Header Elements
				if(0!=ph.memsize) pHMap.put(new Long(ph.virtaddr), ph);
				if(verbose) System.err.println(ph.toString());
			}
			
			//Actually set up the P_Headers now
			for (int i=0; i<numProgramHeaders; i++) {
				// The second pass reads the headers again instead of using the map, because the
				// map drops zero-size and same-address headers that still have to be handled here.
				seek(programHeaderOffset + i * programHeaderEntrySize);

				ProgramHeaderElement ph = ProgramHeaderElement.readProgramHeaderElement(this, is32bit());
				// Type 2 is PT_DYNAMIC; findDebugFiles walks these entries when this object is an
				// executable.
				if (ph.type == 2) {
					if(null == pT_Dynamic_Entries) {
						pT_Dynamic_Entries = new Vector();
					}
					pT_Dynamic_Entries.add(ph);
				} 
				// Type 4 is PT_NOTE, which holds the thread status and process info records.
				if (4 == ph.type) {
					readNote(ph);
				}
				
				if(verbose) System.err.println(ph.toString());
			
			}
			
			/* Now that we know all the load points are assigned,
			 * copy the memory ranges into another Map that is a 
			 * TreeMap, so it can be iterated in ascending virt address
			 * order which is the assumption in Java9AddressSpace
			 * reading logic.
			 */
			pHMap = new TreeMap(pHMap);
			
			//Find our debug files
			debugFiles = findDebugFiles(null, this, true);
			
			if(verbose) {
				ProgramHeaderElement[] phValues = (ProgramHeaderElement[])pHMap.values().toArray(new ProgramHeaderElement[0]);
				long totalMemorySize = 0;
				// Type 1 is PT_LOAD; only loads with file data are reported as dumped memory.
				for (int i=0; i<numProgramHeaders; i++) {
					totalMemorySize += phValues[i].memsize;
					switch((int)phValues[i].type) {
					case 1: if(phValues[i].filesize != 0) {
						if(verbose) System.err.println("Its a LOAD entry thats dumped memory 0x" + Long.toHexString(phValues[i].virtaddr) + "for " + Long.toHexString(phValues[i].memsize) + " bytes. Offset in dump file is 0x" + Long.toHexString(phValues[i].offset));
					}
						break;
					case 2: if(verbose) System.err.println("It's a DYNAMIC entry"); break;
					case 4: if(verbose) System.err.println("It's a NOTE entry"); break;
					}
				}
				if(verbose) System.out.println("Total Memory Size =" + totalMemorySize);
			}
			
			
		} catch(Exception x) {
			// Any failure ends parsing with this message and leaves the object built from whatever
			// was read up to that point.
			System.err.println("Exception reading dump file");
		}
		
	}//.ctor
	
	/**
	 * Reads e_version through e_shstrndx; in this layout e_entry, e_phoff and e_shoff take 4 bytes
	 * each.
	 */
	private void read32bitHeader() throws IOException {
		version = readUnsignInt();
		entry = readUnsignInt();
		programHeaderOffset = readUnsignInt();
		sectionHeaderOffset = readUnsignInt();
		flags = readUnsignInt();
		elfHeaderSize = readHalf();
		programHeaderEntrySize = readHalf();
		numProgramHeaders = readHalf();
		sectionHeaderEntrySize = readHalf();
		numSectionHeaders = readHalf();
		stringTableIndex = readHalf();   //determines e_shstrndx 
		if(verbose) {
			System.out.println("32bit");
			System.out.println("version =" + version);
			System.out.println("entry =" + entry);
			System.out.println("programHeaderOffset =" + programHeaderOffset);
			System.out.println("sectionHeaderOffset =" + sectionHeaderOffset);
		}
	}
	/**
	 * Same field order as the 32-bit header, but e_entry, e_phoff and e_shoff take 8 bytes each.
	 */
	private void read64bitHeader() throws IOException {
		version = readUnsignInt(); //enter 64bit specifics
		entry = readUnsignLong();
		programHeaderOffset = readUnsignLong();
		sectionHeaderOffset = readUnsignLong();
		flags = readUnsignInt();
		elfHeaderSize = readHalf();
		programHeaderEntrySize = readHalf();
		numProgramHeaders = readHalf();
		sectionHeaderEntrySize = readHalf();
		numSectionHeaders = readHalf();
		stringTableIndex = readHalf();   //determines e_shstrndx 
		if(verbose) {
			System.out.println("64bit");
			System.out.println("version =" + version);
			System.out.println("entry =" + entry);
			System.out.println("programHeaderOffset =" + programHeaderOffset);
			System.out.println("sectionHeaderOffset =" + sectionHeaderOffset);
		}
	}
	
	/**
	 * This leaves the file pointer just past the 16 identification bytes. It returns false only on
	 * an I/O error or when "ELF" does not stand at bytes 1 to 3.
	 */
	public static boolean isSupportedDump(RandomAccessFile dumpFile) {
		byte[] e_ident = new byte[EI_NIDENT];
		try { 
			dumpFile.seek(0);
			dumpFile.read((e_ident));
	
			String signature = new String(e_ident, 1, 3);
			if(!signature.equals("ELF")) return false;

			if(verbose) System.err.println("isSupportedDump: It's an elf core file");			
			
		} catch(IOException x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sets bitness and endianness from the EI_CLASS and EI_DATA bytes of e_ident.
	 * @throws IOException
	 */
	private void setArchitecture(byte bitness_endian[]) throws IOException {
		//determines 32/64 bitness or 64bit little/big endian
		switch (bitness_endian[0]){
		
			// Any class byte other than 1 or 2 throws, so the constructor stops before reading the
			// header.
			case ELFCLASS32:
				set32Bit(true);
				break;
				
			case ELFCLASS64:
				set32Bit(false);
				break;
				
			default:
				throw new IOException("Unexpected bitness flag detected in core file.");
		}
		// Sets the byte order that readHalf, readUnsignInt and readUnsignLong use.
		switch (bitness_endian[1]){
		
			case ELFDATA2LSB:
				setLittleEndian(true);
				break;
				
			case ELFDATA2MSB:
				setLittleEndian(false);
				break;
				
			default:
				throw new IOException("Unexpected endianess flag detected in core file.");
		}
		if(verbose){
			if(is32bit()) {
				System.err.println("Its a 32-bit dump");
			} else {
				System.err.println("Its a 64-bit dump");
			}
			if(bIsLittleEndian) {
				System.err.println("Its a little endian dump");
			} else {
				System.err.println("Its a big endian dump");
			}
		}
		

	}
	
	/**
	 * Because pHMap is a TreeMap by now, the ranges come out in ascending virtual address order.
	 */
	protected MemoryRange[] getRawMemoryRanges() {
		MemoryRange mem_range_array[] = new MemoryRange[pHMap.size()];
		int i=0;
		Iterator it = pHMap.values().iterator();
		while (it.hasNext()) {
			mem_range_array[i] = ((ProgramHeaderElement)it.next()).getRange();
			i++;
		}
		return mem_range_array;
	}
	
	/**
	 * Returns 0 to 2^32-1 in a long, so no sign is lost; for example little-endian bytes 78 56 34
	 * 12 give 0x12345678.
	 */
	public long readUnsignInt() throws IOException {
		long value = 0;
		long b[] = new long[4];
		for(int i=0; i<b.length; ++i) {
			b[i] = readUnsignedByte();
			b[i] &= 0xff;
		}
		if( isLittleEndian()) {
			value = b[0] + (b[1]<<8) + (b[2]<<16) + (b[3]<<24);
		} else {
			value = b[3] + (b[2]<<8) + (b[1]<<16) + (b[0]<<24);
		}
		return value;
	}

	/**
	 * Returns 0 to 65535; big-endian bytes 00 3E give 62.
	 */
	public int readHalf() throws IOException {
		int value = 0;
		int b[] = new int[2];
		for(int i=0; i<b.length; ++i) {
			b[i] = readUnsignedByte();
			b[i] &= 0xff;
		}
		if( isLittleEndian()) {
			value = b[0] + (b[1]<<8);
		} else {
			value = b[1] + (b[0]<<8);
		}
		return value;
	}
	
	/**
	 * Built in a long, so a value with its top bit set comes back negative.
	 */
	public long readUnsignLong() throws IOException {
		long value = 0;
		long b[] = new long[8];
		for(int i=0; i<b.length; ++i) {
			b[i] = readUnsignedByte();
			b[i] &= 0xff;
		}
		if( isLittleEndian()) {
			value = b[0] + (b[1]<<8) + (b[2]<<16) + (b[3]<<24)+ (b[4]<<32)+ (b[5]<<40)+ (b[6]<<48)+ (b[7]<<56);
		} else {
			value = b[7] + (b[6]<<8) + (b[5]<<16) + (b[4]<<24)+ (b[3]<<32)+ (b[2]<<40)+ (b[1]<<48)+ (b[0]<<56);
		}
		return value;
	}

	/**
	 * For example machine 62 prints "AMD64", and 999 prints "Unknown (999)".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n\tSystem subtype : ");
		sb.append((machine < archStrings.length && null != archStrings[machine]) ? archStrings[machine]
				: "Unknown (" + machine + ")");
		sb.append('\n');
		return sb.toString();
	}
	
	/**
	 * Walks the note records one after another, from the segment's file offset to offset plus file
	 * size.
	 */
	private void readNote(ProgramHeaderElement note) {
		long currentSeekPos = note.offset;
		/*
		 * NOTE: These need to be seek()
		 * from the start of the file.
		 */
		while (currentSeekPos < (note.offset + note.filesize)) {
			try {
				seek(currentSeekPos);
				
				int namesz = readIntEx();
				// A name of 5 to 8 bytes, such as "CORE" with its terminator (5), is read as 8 so
				// the next read starts at the descriptor.
				if (namesz > 4) namesz = 8;
				int descsz = readIntEx();
				int type = readIntEx();
				// A negative size ends the walk, so the loop cannot move backwards.
				if (namesz < 0 || descsz < 0) {
					break;
				}
				
				String name = readString(namesz);
				// The next record starts right after the descriptor; the handlers below read the
				// descriptor from the current pointer, which the next loop pass seeks past.
				currentSeekPos = getFilePointer() + descsz;
  

				switch (type) {
				case NT_PRSTATUS:
					// Thread records are only read from core dumps, not from an executable or
					// library opened for symbols.
					if ( !isDll && !isExec ) {
						proc.addThread(new prStatus());
					}
					break;
				case NT_PRFPREG:
					break;
				case NT_PRPSINFO:
					// getFilePointer() + descsz is the end of this record, which PrPsInfo uses to
					// find the command fields.
					addressSpaces[0].addProcess(new PrPsInfo(proc, getFilePointer() + descsz));
					break;
				case NT_PRXFPREG:
					break;
				case NT_TASKSTRUCT:
					break;
				}
			} catch (IOException x) {
				break;
			}
		}
		
	}
	
	/**
	 * Reads 4 bytes in a 32-bit file and 8 bytes in a 64-bit one.
	 */
	long readWord() throws IOException {
		long res=0;
		if (bIs32Bit) res = readIntEx();
		else res = readLongEx();
		return res;
	}
	
	/**
	 * Decodes with the platform default charset, so a NUL-padded field keeps its NULs until the
	 * caller trims it.
	 */
	String readString(int length) throws IOException {
		byte[] tmp = new byte[length];
		read(tmp);
		return new String(tmp);
		
	}
	
	public long readUid() throws IOException {
		return readIntEx();
	}
	public int readBuffer(byte[] io_buffer) throws IOException {
		return read(io_buffer);
	}
	
	class PrPsInfo extends J9Process {
		PrPsInfo(String processName) {
			super(processName, 0);
		}
		/**
		 * Reads the prpsinfo descriptor at the current file pointer; endOfInfoOffset is the end of
		 * that descriptor.
		 */
		PrPsInfo(PrPsInfo placeholder, long endOfInfoOffset) throws IOException {
			super("ELFProc", 0);
			// Carries pid, signal and threads over from the placeholder that collected NT_PRSTATUS
			// threads before this note.
			if (placeholder != null) {
				pid = placeholder.pid;
				signalNumber = placeholder.signalNumber;
				super.signalNumber = (int)placeholder.signalNumber;
				SignalNumberAvailable = true;
				threads = placeholder.threads;
			}
			
			byte[] temp;
			// State, sname, zombie and nice take one byte each; a 64-bit file pads them to 8 bytes
			// before the flag word.
			if (bIs32Bit) temp = new byte[4];
			else temp = new byte[8];
			readBuffer(temp);
			long pr_state = temp[0];
			long pr_sname = temp[1];
			long zomb = temp[2];
			long a_nice = temp[3];
			long a_flag=0;
			if(bIs32Bit) a_flag = readIntEx();
			else readLongEx();
			
			long a_uid = readUid();
			long a_gid = readUid();
			
			long pid = readWord();
			// The process name becomes the pid in decimal, for example 4711 gives "4711".
			this.setProcessName(Long.toString(pid));
			
			// Three more words are read and not kept.
			readWord();
			readWord();
			readWord();
			
			// command (16 bytes) and command line (80 bytes) end the prpsinfo note
			seek(endOfInfoOffset - 96);
			command=readString(16).trim();
			commandLine=readString(80).trim();
			
			generateExecutable(command, commandLine);
		}
		/**
		 * The executable is the first space-separated token of the command line, for example "java
		 * -Xmx1g Foo" gives "java"; an empty command line leaves it unset.
		 */
		void generateExecutable(String cmd, String cmdLine) {
			this.command = cmd;
			this.commandLine = cmdLine;
			StringTokenizer st = new StringTokenizer(cmdLine, " ");
			if (st.hasMoreTokens()) {
				this.executable = st.nextToken();
			}
		}
		long pid;
		long signalNumber;
		long thread;
	}
	
	class prStatus extends GenericThread {
		/**
		 * Reads a prstatus descriptor at the current file pointer, then the registers for the
		 * dump's machine type.
		 */
		prStatus() throws IOException {
			super("threadId", 0, 0, 0);
			long si_signo = readIntEx();
			long si_code = readIntEx();
			long si_errno = readIntEx();
			long cursig = readHalf();
			long pad = readHalf();
			long sigpend = 0;
			long sighold = 0;
			if (bIs32Bit) {
				sigpend = readIntEx();
				sighold = readIntEx();
			}
			else {
				sigpend = readLongEx();
				sighold = readLongEx();
			}
			long pid = readIntEx();
			// For example pid 4660 gives thread id "0x1234".
			threadId = "0x" + Long.toHexString(pid);
			long ppid = readIntEx();
			long pgrp = readIntEx();
			long sid = readIntEx();
			long utime = 0;
			long stime = 0;
			long cutime = 0;
			long cstime = 0;
			long fpvalid = 0;
			
			// Eight words are read and discarded here before the register block begins.
			if (bIs32Bit) {
				utime = readIntEx();
				stime = readIntEx();
				cutime = readIntEx();
				cstime = readIntEx();
				fpvalid = readIntEx();
				fpvalid = readIntEx();
				fpvalid = readIntEx();
				fpvalid = readIntEx();
			}
			else {
				utime = readLongEx();
				stime = readLongEx();
				cutime = readLongEx();
				cstime = readLongEx();
				fpvalid = readLongEx();
				fpvalid = readLongEx();
				fpvalid = readLongEx();
				fpvalid = readLongEx();
			}
			// An unknown machine type is read with the IA32 layout.
			switch (machine) {
			case ARCH_IA32:
				readRegistersIA32();
				break;
			case ARCH_IA64:
				readRegistersIA64();
				break;
			case ARCH_PPC32:
			case ARCH_PPC64:
				readRegistersPPC();
				break;
			case ARCH_S390:
				readRegistersS390();
				break;
			case ARCH_AMD64:
				readRegistersAMD64();
				break;
			default:
				readRegistersIA32();
			}
			
			// The stack is taken to be the whole memory range that holds the stack pointer; with
			// no matching range the stack fields stay unset, but the stack is still analysed.
			if (this.context != null) {
				int rangeIndex = findWhichMemoryRange(this.context.getSp());
				if (rangeIndex != -1) {
					this.stacksize = (int)(getMemoryRanges()[rangeIndex].getSize());
					this.stackstart = getMemoryRanges()[rangeIndex].getVaddr();
				}	
				analyseStack(this);
			}
		}
		
		/**
		 * Reads 17 32-bit words in register-block order; orig_eax is read to keep the position but
		 * is not added as a register.
		 */
		void readRegistersIA32() throws IOException {
			int ebx = readIntEx();
			int ecx = readIntEx();
			int edx = readIntEx();
			int esi = readIntEx();
			int edi = readIntEx();
			int ebp = readIntEx();
			long eax = readIntEx();
			int ds = readIntEx();
			int es = readIntEx();
			int fs = readIntEx();
			int gs = readIntEx();
			int orig_eax = readIntEx();
			int eip = readIntEx();
			int cs = readIntEx();
			int eflags = readIntEx();
			int esp = readIntEx();
			int ss = readIntEx();
			
			addRegister(new Register("ebx", 32, ebx));
			addRegister(new Register("ecx", 32, ecx));
			addRegister(new Register("edx", 32, edx));
			addRegister(new Register("esi", 32, esi));
			addRegister(new Register("edi", 32, edi));
			addRegister(new Register("ebp", 32, ebp));
			addRegister(new Register("eax", 32, eax));
			addRegister(new Register("ds", 32, ds));
			addRegister(new Register("es", 32, es));
			addRegister(new Register("fs", 32, fs));
			addRegister(new Register("gs", 32, gs));
			addRegister(new Register("cs", 32, cs));
			addRegister(new Register("efl", 32, eflags));
			addRegister(new Register("esp", 32, esp));
			addRegister(new Register("eip", 32, eip));
			addRegister(new Register("ss", 32, ss));
			
			// eip is the program counter, esp the stack pointer and ebp the frame pointer.
			context = new NativeThreadContext (32, 0, eip, 0, esp, ebp);
		}
		/**
		 * Reads 27 8-byte values, one per name, in the order listed.
		 */
		void readRegistersAMD64() throws IOException {
			String names[] = { "r15", "r14", "r13", "r12", "rbp", "rbx", "r11", "r10", "r9", "r8", "rax", "rcx",
					"rdx", "rsi", "rdi", "orig_rax", "rip", "cs", "efl", "rsp", "ss", "fs_base", "gs_base",
					"ds", "es", "fs", "gs" };
			long values[] = new long[names.length];
			for (int i=0; i<names.length; i++) {
				values[i] = readLongEx();
				addRegister(new Register(names[i], 64, values[i]));
			}
			// rip is the program counter, rsp the stack pointer and rbp the frame pointer.
			context = new NativeThreadContext (64, 0, values[16], 0, values[19], values[4]);
		}
		/**
		 * Skips 32 general registers and 8 further slots, keeps the named ones, and skips a
		 * 584-byte tail.
		 */
		void readRegistersIA64() throws IOException {
			for (int i=0; i<32; i++) {
				readLongEx();
			}
			
			long nat = readLongEx();
			long bits = readLongEx();
			
			for (int i=0; i<8; i++) {
				readLongEx();
			}
			
			long ip = readLongEx();
			long cfm = readLongEx();
			long psr = readLongEx();
			long rsc = readLongEx();
			long bsp = readLongEx();
			long bspstore = readLongEx();
			long rnat = readLongEx();
			long ccv = readLongEx();
			long unat = readLongEx();
			long fpsr = readLongEx();
			long pfs = readLongEx();
			long lc = readLongEx();
			long ec = readLongEx();

			byte[] dross = new byte[584];
			readBuffer(dross);
			
			addRegister(new Register("nat", 64, nat));
			addRegister(new Register("pr", 64, bits));
			addRegister(new Register("ip", 64, ip));
			addRegister(new Register("cfm", 64, cfm));
			addRegister(new Register("psr", 64, psr));
			addRegister(new Register("rsc", 64, rsc));
			addRegister(new Register("bsp", 64, bsp));
			addRegister(new Register("bspstore", 64, bspstore));
			addRegister(new Register("rnat", 64, rnat));
			addRegister(new Register("ccv", 64, ccv));
			addRegister(new Register("unat", 64, unat));
			addRegister(new Register("fpsr", 64, fpsr));
			addRegister(new Register("pfs", 64, pfs));
			addRegister(new Register("lc", 64, lc));
			addRegister(new Register("ec", 64, ec));
			
			// With no context, the prStatus constructor skips the stack range lookup and stack
			// analysis.
			context = null;
			
		}
		void readRegistersPPC() throws IOException {
			long GPRs[] = new long[32];
			for (int i=0; i<32; i++) {
				GPRs[i] = readPtr();
			}

			// The 16 special registers follow the 32 general ones in the register block.
			long NIP = readPtr();
			long MSR = readPtr();
			long ORIG_GPR3 = readPtr();
			long CTR = readPtr();
			long LNK = readPtr();
			long XER = readPtr();
			long CCR = readPtr();
			long MQ = readPtr();
			long TRAP = readPtr();
			long DAR = readPtr();
			long DSISR = readPtr();
			long RESULT = readPtr();
			long DEAR = readPtr();
			long ESR = readPtr();
			long SOFTE = readPtr();
			long FPVALID = readPtr();
			
			int register_width = 64;
			if (bIs32Bit) register_width = 32;
			
			for (int i=0; i<32; i++) {
				addRegister(new Register("gpr" + i, register_width, GPRs[i]));
			}
			addRegister(new Register("nip", register_width, NIP));
			addRegister(new Register("msr", register_width, MSR));
			addRegister(new Register("orig_gpr3", register_width, ORIG_GPR3));
			addRegister(new Register("ctr", register_width, CTR));
			addRegister(new Register("lnk", register_width, LNK));
			addRegister(new Register("xer", register_width, XER));
			addRegister(new Register("ccr", register_width, CCR));
			addRegister(new Register("mq", register_width, MQ));
			addRegister(new Register("trap", register_width, TRAP));
			addRegister(new Register("dar", register_width, DAR));
			addRegister(new Register("dsisr", register_width, DSISR));
			addRegister(new Register("result", register_width, RESULT));
			addRegister(new Register("dear", register_width, DEAR));
			addRegister(new Register("esr", register_width, ESR));
			addRegister(new Register("softe", register_width, SOFTE));
			addRegister(new Register("fpvalid", register_width, FPVALID));
			
			// NIP is the program counter, LNK the link register and gpr1 the stack pointer.
			context = new NativeThreadContext (register_width, 0, NIP, LNK, GPRs[1], GPRs[15]);
		}
		void readRegistersS390() throws IOException {
			long GPRS[] = new long[16];
			long ACRS[] = new long[16];
						
			// The PSW mask and address come first, then 16 general and 16 access registers.
			long psw_mask = readPtr();
			long psw_addr = readPtr();
			
			for (int i=0; i<16; i++) {
				GPRS[i] = readPtr();
			}
			
			for (int i=0; i<16; i++) {
				ACRS[i] = readWord();
			}
			
			long orig_gpr2 = readPtr();
			long trap = readWord();
			int register_width = 64;
			long ilc = 0;
			// Only the 32-bit layout has the trailing ilc word.
			if (bIs32Bit) {
				ilc = readWord();
				register_width = 32;
			}
			
			for (int i=0; i<16; i++) {
				addRegister(new Register("gpr" + i, register_width, GPRS[i]));
			}
			for (int i=0; i<16; i++) {
				addRegister(new Register("acr" + i, register_width, ACRS[i]));
			}
			addRegister(new Register("mask", register_width, psw_mask));
			addRegister(new Register("addr", register_width, psw_addr));
			addRegister(new Register("origgpr2", register_width, orig_gpr2));
			addRegister(new Register("trap", register_width, trap));
			if(bIs32Bit) addRegister(new Register("old_ilc", register_width, ilc));
			
			// psw_addr is the program counter and gpr15 the stack pointer; no frame pointer is
			// given.
			context = new NativeThreadContext(register_width, 0, psw_addr, 0, GPRS[15], 0);
		}
	}	
	/**
	 * Reads the section header at index e_shstrndx; an I/O failure leaves stringTableEntries
	 * empty.
	 */
	private void readStringTable() {
		try {
			seek(sectionHeaderOffset + (stringTableIndex * sectionHeaderEntrySize));
			SectionHeaderElement sect_header = SectionHeaderElement.readSectionHeaderElement(this, is32bit());
			if ((sect_header.sh_off != 0) && (sect_header.sh_size > 0)) {
				stringTableEntries = convertByteArrayToStringTable(readSection(sect_header.sh_off, sect_header.sh_size));
			}
		} catch (IOException x) {}
	}
	
	private byte[] readSection(long offset, long size) throws IOException {
		// The end check is written as size > length - offset so that offset + size cannot
		// overflow; a size above Integer.MAX_VALUE is refused because the array index is an int.
		if (offset < 0 || size < 0 || size > Integer.MAX_VALUE || offset > length() || size > length() - offset) {
			throw new IOException("Section extends beyond end of file.");
		}
		seek(offset);
		byte[] tmp = new byte[(int)size];
		read(tmp);
		return tmp;
	}
	
	public void setExec(boolean argIsExec) {
		isExec = argIsExec;
	}

	
	/**
	 * Creates a Symbol for each function entry in a SHT_SYMTAB or SHT_DYNSYM section, naming it
	 * with the dump's file name as a prefix.
	 */
	private void createSymbols(SectionHeaderElement sh) {
		SectionHeaderElement strHeader;
		String module;
		module = dumpName;
		int sep = dumpName.lastIndexOf("\\");
		if (-1 == sep) {
			sep = dumpName.lastIndexOf("/");
		}
		// For example "/lib/libc.so.6" gives the prefix "libc.so.6::".
		if (-1 != sep) {
			module = dumpName.substring(sep+1);
			module = new StringBuffer(module).append("::").toString();
		}
		module.concat("::");
		
		try {	
			// sh_link is the index of the string table section for these symbols; an index outside
			// shVector means no symbols are made.
			if (sh.sh_link < 0 || sh.sh_link >= shVector.size()) {
				return;
			}
			strHeader = (SectionHeaderElement)shVector.get((int)sh.sh_link);
			byte[] stringTableBytes = readSection(strHeader.sh_off, strHeader.sh_size);

			seek(sh.sh_off);
			// 24 is the Elf64 symbol entry size (16 for Elf32). Example: sh_size 2400 gives 100 entries.
			int numberSymbol = (int)sh.sh_size/24;
			long st_name=0;
			long st_value=0;
			long st_size=0;
			int st_info=0;
			int st_other=0;
			int st_shndx=0;

			if (is32bit()) {
	        // 4	Elf32_Word	st_name;     /* name - index into string table */
	        // 4	Elf32_Addr	st_value;    /* symbol value */
	        // 4	Elf32_Word	st_size;     /* symbol size */
	        // 1	unsigned char st_info;   /* type and binding */
	        // 1	unsigned char st_other;  /* 0 - no defined meaning */
	        // 2	Elf32_Half 	st_shndx;    /* section header index */
				for (int i2=0;i2<(int)sh.sh_size/16;i2++) {
				
					st_name=readUnsignInt();
					st_value=readUnsignInt();
					st_size=readUnsignInt();
					st_info=readByte();
					st_other=readByte();
					st_shndx=readShortEx();

					// st_info 0x02 is a local function and 0x12 a global function (binding in the
					// high nibble, type in the low), so other symbols are skipped.
					if ((st_info == 2) || (st_info == 0x12)){
						String symbolName = getStringFromByteArray(stringTableBytes, (int)st_name);
						// Symbols with value 0 are skipped, and so are names with no NUL
						// terminator, for which getStringFromByteArray returns null.
						if ((symbolName != null) && (st_value != 0)) {
							// Libraries are moved to their load address; for example value 0x1200
							// with load point 0x7f0000000000 becomes 0x7f0000001200.
							if (isDll) st_value += dllLoadPoint;
							new Symbol(new StringBuffer(module).append(symbolName).toString(), st_value, (int)st_size, 2, st_info);
						}
					}
				}
					
			} else {
	        // 4	Elf64_Word	st_name;     /* name - index into string table */
			// 1	unsigned char st_info;   /* type and binding */
	        // 1	unsigned char st_other;  /* 0 - no defined meaning */
	        // 2	Elf64_Half 	st_shndx;    /* section header index */
	        // 8	Elf64_Addr	st_value;    /* symbol value */
			// 8	Elf64_Xword	st_size;     /* symbol size  */
		
				for (int i2=0;i2<numberSymbol;i2++) {
				
					st_name=readUnsignInt();
					st_info=readByte();
					st_other=readByte();
					st_shndx=readShortEx();

					st_value=readUnsignLong();
					st_size=readUnsignLong();
					
					if ((st_info == 2) || (st_info == 0x12)){
						String symbolName = getStringFromByteArray(stringTableBytes, (int)st_name);
						if ((symbolName != null) && (st_value != 0)) { 
							if (isDll) st_value += dllLoadPoint;
							new Symbol(new StringBuffer(module).append(symbolName).toString(), st_value, (int)st_size, 2, st_info);
						}
					}
				}
			}

		} catch (IOException x) {}
	}
	
	/**
	 * Splits on each NUL and keeps empty strings between adjacent NULs; bytes after the last NUL
	 * are dropped, so "\0.text\0" gives "" and ".text".
	 */
	private Vector convertByteArrayToStringTable(byte[] bytes) {
		Vector strings = new Vector();
		int start = 0;
		for (int i2=0; i2<bytes.length; i2++) {
			if (bytes[i2] == 0) {
				String str = new String(bytes, start, i2 - start);
				start = i2 + 1;
				strings.add(str);
			}
		}
		return strings;
	}
	
	/**
	 * Returns the string from offset up to the next NUL, or null when no NUL follows or the offset
	 * is outside the array.
	 */
	private String getStringFromByteArray(byte[] bytes, int offset) {
			int i = offset;
			int i2;
			String str = null;
			try {
				for (i2 = i; i2<bytes.length; i2++) {
					if (bytes[i2] == 0) {
						str = new String(bytes, i, i2 - i);
						break;
					}
				}
			} catch (Exception x) {}
			return str;
	}

	public void setDll(boolean dllFlag) {
		isDll = dllFlag;
	}
	
	/**
	 * Finds the executable for the dump's first process, opens it as an Elfdump, walks the library
	 * list in the dump's memory, and returns the executable path followed by each library name.
	 */
	public static Vector findDebugFiles(String sharedObjectPath, Dump dump, boolean includeModules) {
		String dumpDirectory = null;
		if (null != debugFiles) return debugFiles;
		// Set before any work, so a nested Elfdump constructor that calls back here returns this
		// vector at once.
		debugFiles = new Vector();
		Vector fileList = new Vector();
		RandomAccessFile candidateFile=null;
		// Needs a process made from an NT_PRPSINFO note.
		J9Process proc = (J9Process)dump.addressSpaces[0].processes.get(0);
		String cmdString = proc.getExecutable();
		String commandName = proc.getCommand();
		Vector possibleFileLocations = new Vector();
		Vector moduleList = new Vector();
		boolean moduleLoadedSuccessfully = false;
		if (File.separator.equals("\\")) { //Windows host only
			cmdString = DumpUtils.changeFileSeperator(cmdString, '\\');
		}
		/**
		 * The sharedObjectPath is an additional
		 * location to try first; it may be null.
		 */
		if(sharedObjectPath != null) {
			possibleFileLocations.add(sharedObjectPath);
		}
		if(cmdString.startsWith("/") || cmdString.startsWith("\\")) {
			possibleFileLocations.add(cmdString);
		}
		if(cmdString.startsWith("./") || cmdString.startsWith(".\\") || cmdString.startsWith("/") || cmdString.startsWith("\\")) {
			possibleFileLocations.add(cmdString);
			String possFile;
			// For example "./java" becomes "java", and "/opt/java" becomes "opt/java".
			if(cmdString.startsWith("./") || cmdString.startsWith(".\\")) {
				possFile = cmdString.substring(2);
			} else {
				possFile = cmdString.substring(1);					
			}
			possibleFileLocations.add(possFile); 
			//Next, get path of dump
			String dumpPath = dump.getDumpName();
			int separatorIndex = dumpPath.lastIndexOf("\\");
			if(-1 == separatorIndex) separatorIndex = dumpPath.lastIndexOf("/");
			// Keeps the trailing separator, so "/tmp/core.1" gives "/tmp/"; with no separator the
			// directory is "".
			dumpDirectory = dumpPath.substring(0, separatorIndex+1);
			possibleFileLocations.add(dumpDirectory.concat(possFile));
			possibleFileLocations.add(dumpDirectory.concat(commandName));
		} 
		// The first candidate that opens for reading is used; the file is opened only to test that
		// it exists.
		for (int i=0; i<possibleFileLocations.size() && !moduleLoadedSuccessfully; i++) {
			cmdString = ((String)possibleFileLocations.get(i)).trim();
			
			try {
				candidateFile=new RandomAccessFile(cmdString,"r");
				candidateFile.close();
				moduleLoadedSuccessfully = true;
				break;	
			} catch (IOException f) {
			} 
		}

	
		if (moduleLoadedSuccessfully && cmdString != null) {
			Elfdump elfDump;
			try {
			// Opened as an executable, so its symbols are read without moving them.
			elfDump = new Elfdump(cmdString, true, false, 0);
			} catch (FileNotFoundException x) {
				x.printStackTrace();
				return null;
			}
			// A statically linked executable has no dynamic segment, so no modules are found.
			Iterator it = (null == elfDump.pT_Dynamic_Entries) ? new Vector().iterator()
					: elfDump.pT_Dynamic_Entries.iterator();
			
			fileList.add(cmdString);
			
			while (it.hasNext()) {
				ProgramHeaderElement dynamicSegment = (ProgramHeaderElement)it.next();
			
				long dynamicsEntrysVaddr = dynamicSegment.virtaddr;
				int rangeIndex = dump.findWhichMemoryRange(dynamicsEntrysVaddr);
				// If the executable's dynamic segment was not dumped, null is returned and the
				// cache keeps the empty vector set above.
				if (rangeIndex == -1) return null; //No match, just return
				if (true == includeModules) {
					moduleList.add(new J9Module(elfDump.getDumpName(), dynamicsEntrysVaddr, dynamicSegment.memsize));
				}
				// The dynamic array in the dump's memory holds pointer-sized tag and value pairs,
				// ending at a DT_NULL tag.
				dump.seekToMemoryAddress(dynamicsEntrysVaddr);
				try {
					long dynamicsEntrysTag = dump.readPtr();
					while (DT_NULL != dynamicsEntrysTag) {
						
						if (DT_DEBUG == dynamicsEntrysTag) {
							// The DT_DEBUG value is the address of the linker's r_debug record,
							// whose r_map heads the list of loaded objects.
							dump.seekToMemoryAddress(dump.readPtr());
						
							long tmp=dump.readPtr(); //r_version
							long r_map = dump.readPtr();  //r_map
							// Read library structures
							while (r_map != 0) {
								dump.seekToMemoryAddress(r_map);
								long loadBase = dump.readPtr(); // l_addr
								long l_name_addr = dump.readPtr(); // l_name
								tmp = dump.readPtr(); // l_ld
								r_map = dump.readPtr(); // l_next
								// Entries with load base 0 are skipped.
								if (loadBase != 0) {
									dump.seekToMemoryAddress(l_name_addr);
									String s = dump.readString();
									fileList.add(s);
									if (true == includeModules) {
										
										long moduleSize = -1;
										int thisRangeIndex = dump.findWhichMemoryRange(loadBase);
										if (-1 != thisRangeIndex) {
											MemoryRange thisRange = dump.getMemoryRanges()[thisRangeIndex];
											// The size is only known when a dumped range starts
											// exactly at the load base; otherwise it stays -1.
											if (thisRange.getVaddr() == loadBase) {
												moduleSize = thisRange.getSize();
											}
										}
										moduleList.add(new J9Module(s, loadBase, moduleSize));
										
										// load the library's symbols if a copy sits beside the dump
										int sep = s.lastIndexOf("\\");
										if(-1 == sep) sep = s.lastIndexOf("/");
										s = dumpDirectory.concat(s.substring(sep+1));
										try {
											// Opened only for its side effect of creating the
											// library's symbols at loadBase; a missing copy throws
											// FileNotFoundException, which is ignored here.
											new Elfdump(s, false, true, loadBase).close();
										} catch (IOException e) {
											
										}
			
									}
								}
							}
							// The library list is walked once, so the tag scan stops here.
							dynamicsEntrysTag = DT_NULL;
						}
						else {
							// Skips the value of a tag that is not DT_DEBUG and reads the next
							// tag.
							dump.readPtr();
							dynamicsEntrysTag = dump.readPtr();
						}
					}
				} catch (Exception x) {
					
				}
			}
			try {
				elfDump.close();
			} catch (IOException x) {}
		}
		
		// Modules go to the process in the order found, each with the total count and its index.
		for (int i2 = 0; i2<moduleList.size(); i2++) {
			J9Module module = (J9Module)moduleList.get(i2);
			proc.addModule(moduleList.size(),i2,module.getName(),module.getStartAddress(),module.getSize());
		}
		
		debugFiles = fileList;
		return fileList;
	}
}
