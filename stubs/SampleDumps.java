/*
 * Stands in for a crashed JVM process and the files a user takes from its machine: the process's
 * ELF core file (core.dmp), its executable (java) and the shared library it loaded
 * (libj9sample.so), a .zip of the core and its metadata, and a z/OS dump (zos.dmp) made of DR2
 * storage blocks. Nothing here is a real dump: every byte is laid out as the readers
 * (Elfdump, ZOSdump) take it, so the console computes its answers from these files.
 *
 * Layout of core.dmp (ELF32, little-endian, IA32, ET_CORE; program headers: one PT_NOTE, then
 * one PT_LOAD per segment, in the order the segments were added):
 *   PT_NOTE: NT_PRSTATUS for pids 0x4d2, 0x4d3, 0x4d4, then NT_PRPSINFO (pid 0x4d2, command
 *            "java", command line CMD_LINE).
 *   0x08049000 (0x1000) dynamic section of java: DT_NEEDED, DT_DEBUG -> 0x0804a000, DT_NULL.
 *   0x0804a000 (0x1000) r_debug (r_version 1, r_map 0x0804a020); link_map 0x0804a020 (l_addr 0:
 *            the executable) -> 0x0804a040 (l_addr LIB_BASE, l_name 0x0804a100 = LIB_PATH).
 *   0x40000000 (0x1000) the library's image (the first bytes of libj9sample.so).
 *   0x50000000 (0x1000) data: TEXT at 0x50000010 and 0x50000804; pointer 0x50000200 at
 *            0x50000100; pointer 0x50000300 at 0x50000200; int 0x12345678 at 0x50000300; long
 *            0x1122334455667788 at 0x50000308; "ACROSS" at 0x50000ffd runs into the next segment.
 *   0xbfff0000, 0xbfff2000, 0xbfff4000 (0x1000 each) stacks of threads 0x4d2, 0x4d3, 0x4d4: esp
 *            at +0xe00, ebp at +0xe40, a frame-pointer chain +0xe40 -> +0xe80 -> +0xec0 -> +0xf00
 *            (ends with 0), giving the frames listed in FRAMES.
 *   0x50001000 (0x1000) follows 0x50000000 in memory but not in the file; nothing at 0x50002000.
 *   Then the segments SampleJvm (and SampleTrace) add.
 * java (ET_EXEC): FUNC symbols _start 0x08048100 (0x40), launch 0x08048140 (0xc0), main
 *   0x08048200 (0x100), thread_start 0x08048300 (0x100); PT_DYNAMIC at 0x08049000 (0x18).
 * libj9sample.so (ET_DYN, values relative to the load base): FUNC j9_run 0x200 (0x100), j9_wait
 *   0x300 (0x80), j9_lock 0x380 (0x80); OBJECT j9_table 0x800 (not a function, so not read).
 * zos.dmp: 4160-byte DR2 blocks (see writeZos): ASID 1 at 0x10000 and 0x11000 (one range),
 *   0x20000, and 0x21000 (last in the file, so a range of its own); ASID 2 at 0x30000 and
 *   0x31000 (one range). EBCDIC ZOS_TEXT at 0x10020; ZOS_SPAN at 0x10ff0 runs over into
 *   0x11000; big-endian int 0x12345678 at 0x10100 and pointer 0x11010 at 0x10104; EBCDIC
 *   ZOS_TEXT2 at 0x30010.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SampleDumps {
	public static final long[] NATIVE_THREAD_IDS = { 0x4d2L, 0x4d3L, 0x4d4L };
	public static final long LIB_BASE = 0x40000000L;
	public static final long LIB_FUNCTION = 0x40000200L;
	public static final long EXEC_FUNCTION = 0x08048200L;

	public static final String LIB_PATH = "/opt/sample/lib/libj9sample.so";
	public static final String CMD_LINE = "./java -Xmx64m -cp /opt/sample/app.jar Sample";
	public static final String TEXT = "Sample text to find";
	public static final long DATA = 0x50000000L;
	public static final long[] STACKS = { 0xbfff0000L, 0xbfff2000L, 0xbfff4000L };
	public static final String ZOS_TEXT = "EBCDIC SAMPLE TEXT";
	public static final String ZOS_SPAN = "TEXT OVER THE BLOCK BOUNDARY";
	public static final String ZOS_TEXT2 = "SECOND ADDRESS SPACE";

	/** Symbols of the executable: name, address, size. */
	static final Object[][] EXEC_SYMBOLS = { { "_start", 0x08048100L, 0x40 }, { "launch", 0x08048140L, 0xc0 },
			{ "main", EXEC_FUNCTION, 0x100 }, { "thread_start", 0x08048300L, 0x100 } };
	/** Symbols of the library, relative to its load base (st_info 0x12 FUNC, 0x11 OBJECT). */
	static final Object[][] LIB_SYMBOLS = { { "j9_run", 0x200L, 0x100, 0x12 }, { "j9_wait", 0x300L, 0x80, 0x12 },
			{ "j9_lock", 0x380L, 0x80, 0x12 }, { "j9_table", 0x800L, 0x40, 0x11 } };
	/** Per thread: eip, then the return addresses of the frame chain. */
	public static final long[][] FRAMES = {
			{ LIB_FUNCTION + 0x24, EXEC_FUNCTION + 0x40, 0x08048160L, 0x08048118L },
			{ LIB_BASE + 0x318, LIB_BASE + 0x3a0, LIB_FUNCTION + 0x60, 0x08048330L },
			{ LIB_BASE + 0x318, LIB_BASE + 0x3a4, LIB_FUNCTION + 0x68, 0x08048330L } };

	/** The memory of the sample core: its PT_LOAD segments. */
	public static class Core {
		final List<Long> addresses = new ArrayList<Long>();
		final List<ByteBuffer> segments = new ArrayList<ByteBuffer>();

		public ByteBuffer segment(long vaddr, int size) {
			ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
			addresses.add(vaddr);
			segments.add(b);
			return b;
		}
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		writeAll(dir);
	}

	public static void writeAll(File dir) throws IOException {
		byte[] lib = library();
		Core core = new Core();
		addSegments(core, lib);
		String jvmXml = SampleJvm.addTo(core, dir);
		byte[] coreBytes = coreFile(core);
		Files.write(new File(dir, "core.dmp").toPath(), coreBytes);
		Files.write(new File(dir, "core.dmp.xml").toPath(), jvmXml.getBytes("UTF-8"));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "core.zip")));
		zip.putNextEntry(new ZipEntry("core.dmp"));
		zip.write(coreBytes);
		zip.putNextEntry(new ZipEntry("core.dmp.xml"));
		zip.write(jvmXml.getBytes("UTF-8"));
		zip.close();
		Files.write(new File(dir, "java").toPath(), executable());
		Files.write(new File(dir, "libj9sample.so").toPath(), lib);
		Files.write(new File(dir, "zos.dmp").toPath(), zosDump());
		Files.write(new File(dir, "notadump.txt").toPath(), "This is plain text, not a dump.\n".getBytes("US-ASCII"));
	}

	static void addSegments(Core core, byte[] lib) {
		ByteBuffer dyn = core.segment(0x08049000L, 0x1000);
		dyn.putInt(0, 1).putInt(4, 0x10); // DT_NEEDED
		dyn.putInt(8, 21).putInt(12, 0x0804a000); // DT_DEBUG -> r_debug
		ByteBuffer rd = core.segment(0x0804a000L, 0x1000);
		rd.putInt(0, 1).putInt(4, 0x0804a020); // r_version, r_map
		rd.putInt(0x20, 0).putInt(0x24, 0x0804a0f0).putInt(0x28, 0x08049000).putInt(0x2c, 0x0804a040);
		rd.putInt(0x40, (int) LIB_BASE).putInt(0x44, 0x0804a100).putInt(0x48, (int) LIB_BASE + 0x800).putInt(0x4c, 0);
		putString(rd, 0x100, LIB_PATH);
		ByteBuffer image = core.segment(LIB_BASE, 0x1000);
		image.put(0, lib, 0, Math.min(lib.length, 0x1000));

		ByteBuffer data = core.segment(DATA, 0x1000);
		putString(data, 0x10, TEXT);
		putString(data, 0x804, TEXT);
		data.putInt(0x100, (int) DATA + 0x200);
		data.putInt(0x200, (int) DATA + 0x300);
		data.putInt(0x300, 0x12345678);
		data.putLong(0x308, 0x1122334455667788L);
		putString(data, 0xffd, "ACR");
		for (int t = 0; t < STACKS.length; t++) {
			ByteBuffer s = core.segment(STACKS[t], 0x1000);
			s.putInt(0xe00, (int) DATA + 0x100); // a local: a pointer to the data
			s.putInt(0xe04, (int) STACKS[t] + 0xe20); // a local: a pointer into the stack
			for (int f = 1; f < 4; f++) {
				int bp = 0xe00 + 0x40 * f;
				s.putInt(bp, (int) STACKS[t] + bp + 0x40); // saved frame pointer
				s.putInt(bp + 4, (int) FRAMES[t][f]); // return address
			}
		}
		ByteBuffer next = core.segment(DATA + 0x1000, 0x1000);
		putString(next, 0, "OSS");
		next.putInt(0xffc, 0x0d0e0a0d);
	}

	static void putString(ByteBuffer b, int at, String s) {
		byte[] bytes = s.getBytes();
		b.put(at, bytes, 0, bytes.length);
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The ELF32 header; the caller fills the table offsets and counts. */
	static void elfHeader(ByteBuffer b, int type, int entry, int phnum, int shoff, int shnum, int shstrndx) {
		b.put(0, new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1 });
		b.putShort(16, (short) type).putShort(18, (short) 3).putInt(20, 1).putInt(24, entry);
		b.putInt(28, phnum == 0 ? 0 : 52).putInt(32, shoff).putShort(40, (short) 52);
		b.putShort(42, (short) 32).putShort(44, (short) phnum);
		b.putShort(46, (short) (shnum == 0 ? 0 : 40)).putShort(48, (short) shnum).putShort(50, (short) shstrndx);
	}

	static void programHeader(ByteBuffer b, int index, int type, int offset, long vaddr, int size) {
		int at = 52 + 32 * index;
		b.putInt(at, type).putInt(at + 4, offset).putInt(at + 8, (int) vaddr).putInt(at + 12, (int) vaddr);
		b.putInt(at + 16, size).putInt(at + 20, size).putInt(at + 24, 6).putInt(at + 28, type == 1 ? 0x1000 : 4);
	}

	static int align(int n) {
		return (n + 15) & ~15;
	}

	static byte[] coreFile(Core core) throws IOException {
		ByteArrayOutputStream notes = new ByteArrayOutputStream();
		for (int t = 0; t < NATIVE_THREAD_IDS.length; t++) {
			ByteBuffer d = le(144);
			int sig = (t == 0) ? 11 : 0;
			d.putInt(0, sig).putShort(12, (short) sig);
			d.putInt(24, (int) NATIVE_THREAD_IDS[t]).putInt(28, 1).putInt(32, (int) NATIVE_THREAD_IDS[0])
					.putInt(36, (int) NATIVE_THREAD_IDS[0]);
			int r = 72; // ebx ecx edx esi edi ebp eax ds es fs gs orig_eax eip cs eflags esp ss
			d.putInt(r + 0, 1).putInt(r + 4, 2).putInt(r + 8, 3).putInt(r + 20, (int) STACKS[t] + 0xe40);
			d.putInt(r + 24, (int) DATA + 0x100).putInt(r + 28, 0x7b).putInt(r + 32, 0x7b).putInt(r + 44, -1);
			d.putInt(r + 48, (int) FRAMES[t][0]).putInt(r + 52, 0x73).putInt(r + 56, 0x246);
			d.putInt(r + 60, (int) STACKS[t] + 0xe00).putInt(r + 64, 0x7b);
			note(notes, 1, d.array());
		}
		ByteBuffer ps = le(128);
		ps.put(0, (byte) 0).put(1, (byte) 'R').putInt(16, (int) NATIVE_THREAD_IDS[0]).putInt(20, 1);
		putString(ps, 32, "java");
		putString(ps, 48, CMD_LINE);
		note(notes, 3, ps.array());

		int count = core.segments.size();
		int offset = align(52 + 32 * (count + 1));
		ByteBuffer head = le(offset);
		elfHeader(head, 4, 0, count + 1, 0, 0, 0);
		programHeader(head, 0, 4, offset, 0, notes.size());
		head.putInt(52 + 20, 0); // the note takes no memory
		offset = align(offset + notes.size());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			int size = core.segments.get(i).capacity();
			programHeader(head, i + 1, 1, offset, core.addresses.get(i), size);
			offset = align(offset + size);
		}
		file.write(head.array());
		file.write(notes.toByteArray());
		pad(file);
		for (int i = 0; i < count; i++) {
			file.write(core.segments.get(i).array());
			pad(file);
		}
		return file.toByteArray();
	}

	static void pad(ByteArrayOutputStream out) {
		while (out.size() % 16 != 0) {
			out.write(0);
		}
	}

	/** One note: namesz 5 ("CORE" and its NUL, padded to 8), descsz, type, name, descriptor. */
	static void note(ByteArrayOutputStream out, int type, byte[] desc) throws IOException {
		ByteBuffer h = le(20);
		h.putInt(0, 5).putInt(4, desc.length).putInt(8, type);
		putString(h, 12, "CORE");
		out.write(h.array());
		out.write(desc);
	}

	static byte[] executable() throws IOException {
		ByteBuffer dyn = le(0x18);
		dyn.putInt(0, 1).putInt(4, 0x10).putInt(8, 21).putInt(12, 0); // DT_NEEDED, DT_DEBUG, DT_NULL
		return elfFile(2, 0x08048100, EXEC_SYMBOLS, 0x08048000L, dyn.array(), 0x08049000L);
	}

	static byte[] library() throws IOException {
		return elfFile(3, 0, LIB_SYMBOLS, 0, null, 0);
	}

	/**
	 * An ELF32 file: header, program headers (a PT_LOAD of the whole file, and a PT_DYNAMIC when
	 * dynamic is given), .shstrtab, .strtab, the dynamic bytes, the section headers and, last of
	 * all, .symtab.
	 */
	static byte[] elfFile(int type, int entry, Object[][] symbols, long loadAddress, byte[] dynamic, long dynAddress)
			throws IOException {
		int phnum = (null == dynamic) ? 1 : 2;
		byte[] shstrtab = "\0.shstrtab\0.strtab\0.symtab\0.dynamic\0".getBytes("US-ASCII");
		ByteArrayOutputStream strtab = new ByteArrayOutputStream();
		strtab.write(0);
		ByteBuffer symtab = le(16 * (symbols.length + 1));
		for (int i = 0; i < symbols.length; i++) {
			int at = 16 * (i + 1);
			symtab.putInt(at, strtab.size()).putInt(at + 4, (int) ((Long) symbols[i][1]).longValue());
			symtab.putInt(at + 8, ((Integer) symbols[i][2]).intValue());
			symtab.put(at + 12, (byte) (symbols[i].length > 3 ? ((Integer) symbols[i][3]).intValue() : 0x12));
			symtab.putShort(at + 14, (short) 1);
			strtab.write(((String) symbols[i][0]).getBytes("US-ASCII"));
			strtab.write(0);
		}
		int shstrOff = 52 + 32 * phnum;
		int strOff = shstrOff + shstrtab.length;
		int dynOff = align(strOff + strtab.size());
		int dynLen = (null == dynamic) ? 0 : dynamic.length;
		int shOff = align(dynOff + dynLen);
		int shnum = (null == dynamic) ? 4 : 5;
		int symOff = shOff + 40 * shnum;
		int total = symOff + symtab.capacity();

		ByteBuffer f = le(total);
		elfHeader(f, type, entry, phnum, shOff, shnum, 1);
		programHeader(f, 0, 1, 0, loadAddress, total);
		if (null != dynamic) {
			programHeader(f, 1, 2, dynOff, dynAddress, dynLen);
			f.put(dynOff, dynamic, 0, dynLen);
		}
		f.put(shstrOff, shstrtab, 0, shstrtab.length);
		f.put(strOff, strtab.toByteArray(), 0, strtab.size());
		sectionHeader(f, shOff, 1, 1, 3, shstrOff, shstrtab.length, 0, 0); // .shstrtab
		sectionHeader(f, shOff, 2, 11, 3, strOff, strtab.size(), 0, 0); // .strtab
		sectionHeader(f, shOff, 3, 19, 2, symOff, symtab.capacity(), 2, 16); // .symtab, strings in 2
		f.putInt(shOff + 40 * 3 + 28, 1); // its first global symbol
		if (null != dynamic) {
			sectionHeader(f, shOff, 4, 27, 6, dynOff, dynLen, 2, 8); // .dynamic
		}
		f.put(symOff, symtab.array(), 0, symtab.capacity());
		return f.array();
	}

	static void sectionHeader(ByteBuffer f, int shOff, int index, int name, int type, int offset, int size, int link,
			int entsize) {
		int at = shOff + 40 * index;
		f.putInt(at, name).putInt(at + 4, type).putInt(at + 16, offset).putInt(at + 20, size);
		f.putInt(at + 24, link).putInt(at + 32, 1).putInt(at + 36, entsize);
	}

	/**
	 * DR2 blocks of 4160 bytes: a 64-byte header ("DR2 " in EBCDIC at 0, ASID at 0xC, the address's
	 * high word at 0x14 and low word at 0x18, big-endian), then 4096 bytes of storage.
	 */
	static byte[] zosDump() throws IOException {
		int[][] blocks = { { 1, 0x10000 }, { 1, 0x11000 }, { 1, 0x20000 }, { 2, 0x30000 }, { 2, 0x31000 },
				{ 1, 0x21000 } };
		ByteBuffer f = ByteBuffer.allocate(blocks.length * 4160); // big-endian
		for (int i = 0; i < blocks.length; i++) {
			int at = i * 4160;
			f.putInt(at, 0xC4D9F240).putInt(at + 0xC, blocks[i][0]).putInt(at + 0x14, 0).putInt(at + 0x18, blocks[i][1]);
		}
		putEbcdic(f, 64 + 0x20, ZOS_TEXT); // 0x10020
		f.putInt(64 + 0x100, 0x12345678).putInt(64 + 0x104, 0x11010); // 0x10100, 0x10104
		byte[] span = ZOS_SPAN.getBytes("Cp1047");
		f.put(64 + 0xff0, span, 0, 16); // 0x10ff0 ...
		f.put(4160 + 64, span, 16, span.length - 16); // ... goes on at 0x11000
		f.putInt(4160 + 64 + 0x10, 0x0badcafe); // 0x11010
		putEbcdic(f, 3 * 4160 + 64 + 0x10, ZOS_TEXT2); // 0x30010
		return f.array();
	}

	static void putEbcdic(ByteBuffer b, int at, String s) throws IOException {
		byte[] bytes = s.getBytes("Cp1047");
		b.put(at, bytes, 0, bytes.length);
	}
}
