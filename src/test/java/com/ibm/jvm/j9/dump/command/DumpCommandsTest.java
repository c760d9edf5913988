/*
 * Each test starts the console in a new JVM, feeds it lines on standard input, reads all of its
 * output and checks that output for fixed strings, so any change to the wording or layout of a
 * message breaks these tests. Most of them use the sample core, zip and z/OS dump. The others
 * build a tiny ELF or z/OS file byte by byte, each to reach one edge case. Every onCore run begins
 * with "set dump" of the sample core.
 */
package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.ConsoleRun.J9_CONSOLE;
import static com.ibm.jvm.j9.dump.ConsoleRun.has;
import static com.ibm.jvm.j9.dump.ConsoleRun.onCore;
import static com.ibm.jvm.j9.dump.ConsoleRun.console;
import static com.ibm.jvm.j9.dump.ConsoleRun.run;
import static com.ibm.jvm.j9.dump.ConsoleRun.sample;
import static com.ibm.jvm.j9.dump.ConsoleRun.samples;
import static com.ibm.jvm.j9.dump.ConsoleRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The dump commands on the sample ELF core and z/OS dump, from the console's start.
 * Addresses and values are those stubs/SampleDumps writes (see its top comment).
 */
public class DumpCommandsTest {
	@Test
	public void setDumpRecognisesTheCoreAndItsModules() throws Exception {
		// The second "set dump" must be refused. Module lengths print in decimal and then hex, for
		// example 4096(0x1000).
		String out = onCore("dis proc", "dis sys", "set dump " + sample("core.dmp"));
		has(out, "Recognised as a 32-bit little-endian ELF dump.", "CommandLine = ./java -Xmx64m",
				"java\n\t\t at 0x8049000  length=24(0x18)",
				"/opt/sample/lib/libj9sample.so\n\t\t at 0x40000000  length=4096(0x1000)",
				"Architecture : 32bit little endian", "System subtype : IA/32", "Set dump has already been done");
	}

	@Test
	public void setDumpOfZipUnderWorkdirAndOfBadFiles() throws Exception {
		File note = new File(samples(), "note.txt");
		Files.write(note.toPath(), "Note to self: an ELF is not a dump".getBytes());
		// After "set workdir", bare names resolve under the samples folder, which is why the
		// missing file is reported with its full path. core.zip is unpacked there along with its
		// core.dmp.xml metadata, and "dis mem" then reads from the unpacked core.
		String out = console("set workdir " + samples(), "set dump notadump.txt", "set dump note.txt",
				"set dump nosuch.dmp", "set dump core.zip", "dis mem 50000010,16");
		assertFalse(out, out.contains("big-endian ELF")); // "ELF" must stand at bytes 1 to 3
		has(out, "Unrecognized as a dump file", "File \"" + samples() + File.separator + "nosuch.dmp\" not found",
				"Recognised as a 32-bit", "core.dmp.xml\" as metadata", "50000010: 53616d70");
		Matcher m = Pattern.compile("temporary folder at:  (\\S+)").matcher(out);
		assertTrue(out, m.find() && m.group(1).startsWith(samples().getPath()));
		assertFalse(new File(m.group(1)).exists()); // removed at quit
	}

	@Test
	public void zipFilesDeletedAtQuitWhenOneDeleteFails() throws Exception {
		Process p = start(J9_CONSOLE);
		Writer in = new OutputStreamWriter(p.getOutputStream());
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		in.write("set dump " + sample("core.zip") + "\n");
		in.flush();
		Matcher m = null;
		// Reads only as far as the temporary-folder message, so the console is still running while
		// the folder is changed.
		for (String line; null == m && null != (line = out.readLine());) {
			m = Pattern.compile("temporary folder at:  (\\S+)").matcher(line);
			m = m.find() ? m : null;
		}
		// a folder that is not empty cannot be deleted: one is made that is listed first
		File dir = new File(m.group(1));
		File keep = null;
		// listFiles gives no set order, so keepN folders, each holding a subfolder f, are added
		// until a listing starts with a directory. For example, if keep0 is listed after the
		// unpacked files, keep1 is made and the listing is checked again.
		for (int i = 0; null == keep || !dir.listFiles()[0].isDirectory(); i++) {
			keep = new File(dir, "keep" + i);
			Files.createDirectories(new File(keep, "f").toPath());
		}
		in.write("q\n");
		in.close();
		// The output is drained so that the console is not blocked on a full pipe before waitFor.
		while (null != out.readLine()) {
		}
		p.waitFor();
		// Only the undeletable keep folders may remain, which shows that one failed delete does
		// not stop the others.
		for (File f : dir.listFiles()) {
			assertTrue(f.getPath(), f.getName().startsWith("keep"));
		}
	}

	@Test
	public void memoryMapAndDisplayWithScrolling() throws Exception {
		// "+" shows the 32 bytes from 50000020 and "-" shows 50000000 again. @50000100 displays
		// from the pointer stored there, 0x50000200. 50000ff0,32 runs on into the range at
		// 50001000.
		String out = onCore("dis mmap", "dis mem 50000000,32", "+", "-", "dis mem 60000000", "dis mem @50000100,16",
				"dis mem 50000ff0,32");
		assertTrue(out, out.matches("(?s).*Addr: 0x50000000 .*Addr: 0x50001000 .*Addr: 0xbfff0000 .*"));
		assertFalse(out, out.contains("Size: 0x0 "));
		has(out, "50000010: 53616d70 6c652074 65787420 746f2066  |Sample text to f|", "50000020: 696e6400",
				"Error - Address not in memory: 60000000", "50000200: 00030050",
				"50000ff0: 00000000 00000000 00000000 00414352", "50001000: 4f535300");
		assertTrue(out, out.indexOf("50000000: 0000") < out.lastIndexOf("50000000: 0000")); // "-" went back
	}

	@Test
	public void pointerIntAndLongInTheDumpsByteOrder() throws Exception {
		// The core is little-endian, so the bytes 00 03 00 50 at 50000200 read as the pointer
		// 0x50000300. "dis int @50000200" follows that pointer and prints 0x12345678.
		String out = onCore("dis ptr 50000100", "dis ptr @50000100", "dis int 50000300", "dis long 50000308",
				"dis int @50000200", "dis int 60000000", "dis ptr @60000000");
		has(out, " 0x50000200\n", " 0x50000300\n", "305419896 (0x12345678)",
				"1234605616436508552 (0x1122334455667788)", "Error address not found in dump - 0x60000000",
				"Error - Invalid pointer using @ in @60000000");
	}

	@Test
	public void findFindnextAndTheirParameters() throws Exception {
		// findnext resumes at 50000011, one byte past the first hit, and finds the copy at
		// 50000804. The hex search 00020050 matches the little-endian pointer stored at 50000100.
		// The boundary must be from 1 to 256 and the limit from 1 to 100. With findmode=v the hits
		// are listed and the last one is passed to whatis.
		String out = onCore("find \"Sample text to find\"", "findnext", "findnext", "find 0x00020050,50000000,5fffffff,4,16,5",
				"find 0x5zz0", "find \"Sample\",0,ffffffff,300", "find \"Sample\",0,ffffffff,1,16,101",
				"set findmode=v", "find \"Sample text to find\",50000000,50000fff,1,16,5", "set formatas=e",
				"find \"Sample text\"", "findptr 50000300");
		has(out, "search result limit was 1", "50000010: 53616d70", "issuing FIND \"Sample text to find\",50000011,",
				"50000804: 53616d70", "No occurrence of search parameter found", "50000100: 00020050",
				"Invalid hex value: 0x5zz0", "Invalid boundary parameter (between 1 and 256 are valid) :300",
				"Invalid find limit (>100 or <1) :101", "#0: 50000010\n#1: 50000804", "Issuing \"whatis 50000804\"",
				"\"0X50000804\" is a known address", "50000200: 00030050");
	}

	@Test
	public void whatisSymbolsRawStacksAndSingleSpace() throws Exception {
		// dis rs names each stack word that falls inside a function. For example, 0x40000224 is
		// j9_run (0x40000200) plus 0x24, and 08048240 is java::main plus 0x40. A word that points
		// into the stack shows as "*+" with its distance: bfff0e80 is 0x40 past 0xbfff0e40.
		String out = onCore("whatis 0x50000010", "whatis 0x60000000", "dis sym", "dis rs", "set as", "set proc");
		has(out, "\"0X50000010\" is a known address in memory", "\"0X60000000\" is not a known address",
				"0x8048200\tjava::main", "0x40000200\tlibj9sample.so::j9_run", "0x40000380\tlibj9sample.so::j9_lock",
				"Thread id: 0x4d2 Stack Start: 0xbfff0000 Size: 0x1000",
				"Program Counter(pc equiv): 0x40000224  libj9sample.so::j9_run+0x24",
				"0xbfff0e40\tbfff0e80  *+ 0x40", "0xbfff0e44\t08048240 java::main+0x40",
				"0xbfff2e44\t400003a0 libj9sample.so::j9_lock+0x20", "Thread id: 0x4d4",
				"Only 1 address space (ELFAS)", "Not yet supported");
		assertFalse(out.contains("j9_table"));
	}

	@Test
	public void zosDumpRangesMemoryAndEbcdicFind() throws Exception {
		String zos = sample("zos.dmp");
		has(run("com.ibm.jvm.j9.dump.systemdump.ZOSdump", new String[] { zos }), "looks to be a ZOSDump",
				"#0\tAddr: 0x10000   \tSize: 0x2000", "#2\tAddr: 0x21000   \tSize: 0x1000");
		// A quoted find text is searched in EBCDIC on this dump. After formatas=a, the same text
		// is expected to give "No occurrence". findptr 11010 finds the word stored at 10104.
		String out = console("set dump " + zos, "dis mmap", "dis mem 10ff0,32", "dis int 10100",
				"find \"TEXT OVER THE BLOCK BOUNDARY\"", "set formatas=a", "find \"TEXT OVER\"", "findptr 11010",
				"dis mem 10ff0,4128", "help findptr");
		// 10ff0 plus 4128 (0x1020) would reach 12010, but the range from 0x10000 of size 0x2000
		// ends before 12000.
		assertFalse(out, out.contains("00012000:")); // past the range's end
		has(out, "Recognised as a 32-bit big-endian z/OS dump.", "Addr: 0x10000   Size: 0x2000 (8192)",
				"00010104: 00011010", "00011ff0: ", "findptr PTR [LO,HI,BOUNDARY,PRINTLEN,LIMIT]",
				"Asid: 0x2", "00010ff0: e3c5e7e3 40d6e5c5 d940e3c8 c540c2d3\n00011000: d6c3d240 c2d6e4d5",
				"305419896 (0x12345678)", "No occurrence of search parameter found");
		// split yields one more part than there are matches, so there are three lines: two from
		// the "dis mem" runs and one from the find.
		assertEquals(out, 3, out.split("00010ff0: e3c5").length - 1); // both "dis mem" and the find
	}

	@Test
	public void zosBlocksAtLowAndHighAddresses() throws Exception {
		// Each block is 4160 bytes: a 64-byte header, then 0x1000 bytes of data. The header holds
		// a marker word at 0, the ASID at 0xC, and the address as a high word at 0x14 and a low
		// word at 0x18.
		ByteBuffer f = ByteBuffer.allocate(2 * 4160); // two DR2 blocks of ASID 1, big-endian
		f.putInt(0, 0xC4D9F240).putInt(0xC, 1).putInt(0x14, 0).putInt(0x18, 0x1000);
		// High word 1 and low word 0x80000000 must join to 0x180000000, which needs the low word
		// to be taken as unsigned.
		f.putInt(4160, 0xC4D9F240).putInt(4160 + 0xC, 1).putInt(4160 + 0x14, 1).putInt(4160 + 0x18, 0x80000000);
		File zos = Files.createTempFile("blocks", ".dmp").toFile();
		Files.write(zos.toPath(), f.array());
		has(console("set dump " + zos, "dis mmap"), "Recognised as a 64-bit big-endian z/OS dump.",
				"Addr: 0x1000   Size: 0x1000", "Addr: 0x180000000   Size: 0x1000");
	}

	@Test
	public void zosBlocksJoinOnlyWhenNextInTheFile() throws Exception {
		// ASID 1 blocks at 0 and 0x10000, a block of ASID 0 (left out), then ASID 1 at 0x11000
		int[][] blocks = { { 1, 0 }, { 1, 0x10000 }, { 0, 0x50000 }, { 1, 0x11000 } };
		ByteBuffer f = ByteBuffer.allocate(blocks.length * 4160);
		for (int i = 0; i < blocks.length; i++) {
			f.putInt(i * 4160, 0xC4D9F240).putInt(i * 4160 + 0xC, blocks[i][0]).putInt(i * 4160 + 0x18, blocks[i][1]);
		}
		// 64 bytes into the fourth block is its first data byte, which is address 0x11000.
		f.putInt(3 * 4160 + 64, 0x0badcafe); // at 0x11000
		File zos = Files.createTempFile("split", ".dmp").toFile();
		Files.write(zos.toPath(), f.array());
		String out = console("set dump " + zos, "dis int 11000", "dis int 0");
		has(out, "195939070 (0xbadcafe)");
		assertFalse(out, out.contains("NullPointerException"));
	}

	@Test
	public void elfMachineGivesTheRegisterLayoutAndSubtype() throws Exception {
		// a 64-bit AMD64 core: a thread status note, a process note and 0x100 bytes of stack
		ByteBuffer c = ByteBuffer.allocate(0x500).order(ByteOrder.LITTLE_ENDIAN);
		// The e_ident bytes give class 2 (64-bit), data 1 (little-endian) and version 1. e_type 4
		// (core) is at 16 and e_machine 62 (x86-64) is at 18.
		c.put(new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1 }).putShort(16, (short) 4).putShort(18, (short) 62);
		c.putLong(32, 64).putShort(54, (short) 56).putShort(56, (short) 2); // 2 program headers at 64
		c.putInt(64, 4).putLong(72, 0x200).putLong(96, 0x200); // PT_NOTE
		// The second entry starts at 64 + 56 = 120. It has type 1 (load), offset 0x400 and vaddr
		// 0x7fff0e00, with the file and memory sizes at 120 + 32 and 120 + 40.
		c.putInt(120, 1).putLong(128, 0x400).putLong(136, 0x7fff0e00L).putLong(152, 0x100).putLong(160, 0x100);
		// The 5-byte note name pads to 8, so the 336-byte descriptor starts at 0x20c + 8 = 0x214,
		// and the pid is 32 bytes into it.
		c.putInt(0x200, 5).putInt(0x204, 336).putInt(0x208, 1).putInt(0x214 + 32, 0x4d2); // pid
		int regs = 0x214 + 112; // r15 r14 r13 r12 rbp ... rip (16) cs eflags rsp (19)
		// rsp is expected as the stack start and rip as the program counter that dis rs prints.
		c.putLong(regs + 8 * 4, 0x7fff0e40L).putLong(regs + 8 * 16, 0x401000L).putLong(regs + 8 * 19, 0x7fff0e00L);
		// The next note follows at 0x214 + 336 = 0x364, with type 3 and its descriptor at 0x378.
		c.putInt(0x364, 5).putInt(0x368, 136).putInt(0x36c, 3).put(0x378 + 56, (byte) 'j');
		File core = Files.createTempFile("amd64", ".dmp").toFile();
		Files.write(core.toPath(), c.array());
		has(console("set dump " + core, "dis sys", "dis rs"), "System subtype : AMD64",
				"Thread id: 0x4d2 Stack Start: 0x7fff0e00 Size: 0x100", "Program Counter(pc equiv): 0x401000");
		c.putShort(18, (short) 183); // a machine with no name here
		Files.write(core.toPath(), c.array());
		has(console("set dump " + core, "dis sys"), "System subtype : Unknown (183)");
	}

	@Test
	public void librarySymbolsStopAtTheTablesEnd() throws Exception {
		File dir = Files.createTempDirectory("lib").toFile();
		// A fresh folder is used so that the altered libj9sample.so written beside the core is
		// read in place of the sample library.
		for (String name : new String[] { "core.dmp", "java" }) {
			Files.copy(new File(sample(name)).toPath(), new File(dir, name).toPath());
		}
		// .symtab ends the library; a FUNC entry (j9_run's, moved to 0x900) follows it
		byte[] lib = Files.readAllBytes(new File(sample("libj9sample.so")).toPath());
		// These 16 bytes are one 32-bit symbol entry, and its value field at offset 4 is set to
		// 0x900.
		ByteBuffer after = ByteBuffer.wrap(Arrays.copyOfRange(lib, lib.length - 64, lib.length - 48));
		after.order(ByteOrder.LITTLE_ENDIAN).putInt(4, 0x900);
		Files.write(new File(dir, "libj9sample.so").toPath(), lib);
		// Because the copy lies past the symbol table, it must not give a symbol at 0x40000000 +
		// 0x900, while j9_run at 0x40000200 still shows.
		Files.write(new File(dir, "libj9sample.so").toPath(), after.array(), StandardOpenOption.APPEND);
		String out = console("set dump " + new File(dir, "core.dmp"), "dis sym");
		has(out, "0x40000200\tlibj9sample.so::j9_run");
		assertFalse(out, out.contains("0x40000900"));
	}
}
