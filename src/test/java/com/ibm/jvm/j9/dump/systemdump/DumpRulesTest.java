/*
 * Opens the sample ELF core and z/OS dump once for the class and checks how Dump maps addresses to
 * memory ranges, reads across range edges and applies each dump's byte order. It also checks
 * DumpUtils searches, Symbol lookups and the process data taken from the core's notes. The two
 * Dump objects are static and shared by every test. Tests that seek change their read position, so
 * each one seeks before it reads. Expected numbers come from the layout in SampleDumps.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the dump readers, on the sample core (ELF, little-endian) and z/OS dump
 * (big-endian). Addresses and values are those stubs/SampleDumps writes (see its top comment).
 */
public class DumpRulesTest {
	/**
	 * Little-endian ELF core opened in open(). Its 0x50000000 and 0x50001000 segments are adjacent
	 * in memory but not in the file.
	 */
	private static Dump core;
	/**
	 * Big-endian dump made of DR2 blocks: 0x10000 and 0x11000 with ASID 1, 0x20000, then ASID 2,
	 * with 0x21000 placed last in the file.
	 */
	private static Dump zos;

	@BeforeClass
	public static void open() throws Exception {
		core = Dump.getDumptype(ConsoleRun.sample("core.dmp"));
		zos = Dump.getDumptype(ConsoleRun.sample("zos.dmp"));
	}

	/**
	 * Returns the start address of the range that holds addr, or -1 when no range holds it. The -1
	 * check must come first, because -1 is not a valid index into getMemoryRanges().
	 */
	private static long vaddr(Dump d, long addr) {
		int i = d.findWhichMemoryRange(addr);
		return (-1 == i) ? -1 : d.getMemoryRanges()[i].getVaddr();
	}

	@Test
	public void rangeLookupIncludesFirstAndLastByteOnly() {
		assertEquals(0x50000000L, vaddr(core, 0x50000000L));
		assertEquals(0x50000000L, vaddr(core, 0x50000fffL));
		assertEquals(0x50001000L, vaddr(core, 0x50001000L));
		assertEquals(-1, core.findWhichMemoryRange(0x4fffffffL));
		assertEquals(-1, core.findWhichMemoryRange(0x50002000L));
		assertEquals(0xbfff4000L, vaddr(core, 0xbfff4fffL));
		// The expected 0x10 is the 16 bytes from 0x50000ff0 to the range's end at 0x50001000. An
		// unmapped address gives 0.
		assertEquals(0x10L, core.seekToMemoryAddress(0x50000ff0L));
		assertEquals(0, core.seekToMemoryAddress(0x60000000L));
		MemoryRange[] r = core.getMemoryRanges();
		for (int i = 1; i < r.length; i++) {
			// The ranges must be sorted by unsigned address. Under this order 0xbfff0000 sorts
			// after 0x50000000 even if the value were taken as a signed 32-bit number.
			assertEquals(true, Long.compareUnsigned(r[i - 1].getVaddr(), r[i].getVaddr()) < 0);
		}
		// z/OS: blocks next in address and in the file make one range; 0x21000 comes last in the
		// file, so it stays a range of its own
		assertEquals(0x10000L, vaddr(zos, 0x11fffL));
		// One range covers 0x10000 and 0x11000: two 0x1000 blocks, so a size of 0x2000. 0x12000 is
		// the first unmapped address after it.
		assertEquals(0x2000L, zos.getMemoryRanges()[zos.findWhichMemoryRange(0x10000L)].getSize());
		assertEquals(0x21000L, vaddr(zos, 0x21000L));
		assertEquals(-1, zos.findWhichMemoryRange(0x12000L));
		assertEquals(2, zos.getMemoryRanges()[zos.findWhichMemoryRange(0x31000L)].getAsid());
	}

	@Test
	public void eachZosCheckSetsTheAddressForm() throws Exception {
		// DR1 holds a block's address in the word at 0x14, DR2 in the words at 0x14 and 0x18
		File dr1 = File.createTempFile("dr1", ".dmp");
		// A single 4160-byte block with the DR1 header value at 0, ASID 1 at 0xC and address
		// 0x40000 at 0x14. The word at 0x18 stays zero, which is why the DR1 form must be read
		// from 0x14 alone.
		Files.write(dr1.toPath(), ByteBuffer.allocate(4160).putInt(0, 0xC4D9F140).putInt(0xC, 1).putInt(0x14, 0x40000).array());
		Dump old = Dump.getDumptype(dr1.getPath());
		assertEquals(0x40000L, vaddr(old, 0x40000L));
		old.close();
		// The DR2 sample is opened after the DR1 file and must still resolve 0x10000. This shows
		// that the address form chosen for one file does not carry into the next.
		Dump again = Dump.getDumptype(ConsoleRun.sample("zos.dmp"));
		assertEquals(0x10000L, vaddr(again, 0x10000L));
		again.close();
	}

	@Test
	public void readsGoOnWhereRangesMeetAndStopAtGaps() throws Exception {
		// The bytes "ACR" end the 0x50000000 segment and "OSS" starts the 0x50001000 segment. The
		// read joins the two even though the segments are apart in the file.
		assertEquals("ACROSS", new String(core.getMemoryBytes(0x50000ffdL, 6)));
		// Only 16 bytes exist before 0x50002000, which is unmapped. The read is cut short rather
		// than failing, while a read that starts in a gap gives null.
		assertEquals(16, core.getMemoryBytes(0x50001ff0L, 32).length);
		assertNull(core.getMemoryBytes(0x60000000L, 4));
		// z/OS: no block header between the blocks of a range
		assertEquals("TEXT OVER THE BLOCK BOUNDARY", new String(zos.getMemoryBytes(0x10ff0L, 28), "Cp1047"));
		// 0x20000 and 0x21000 are separate ranges but adjacent in address, so all 32 bytes come
		// back. At 0x31ff8, only 8 bytes remain before 0x32000.
		assertEquals(32, zos.getMemoryBytes(0x20ff0L, 32).length);
		assertEquals(8, zos.getMemoryBytes(0x31ff8L, 16).length);
	}

	@Test
	public void readsFollowTheDumpsByteOrder() throws Exception {
		core.seekToMemoryAddress(0x50000300L);
		assertEquals(0x12345678, core.readIntEx());
		core.seekToMemoryAddress(0x50000308L);
		assertEquals(0x1122334455667788L, core.readLongEx());
		assertEquals(0x50000200L, core.readPtr(0x50000100L));
		// The stored pointer 0xbfff0e80 has its top bit set. Reading it as a signed int would give
		// a negative long, so this value only matches if the pointer is widened unsigned.
		assertEquals(0xbfff0e80L, core.readPtr(0xbfff0e40L)); // unsigned
		zos.seekToMemoryAddress(0x10100L);
		assertEquals(0x12345678, zos.readIntEx());
		zos.seekToMemoryAddress(0x10100L);
		// The big-endian long at 0x10100 is the int 0x12345678 followed by the pointer word
		// 0x00011010 stored at 0x10104.
		assertEquals(0x1234567800011010L, zos.readLongEx());
		assertEquals(0x11010L, zos.readPtr(0x10104L));
		zos.seekToMemoryAddress(0x11010L); // in the range's second block
		assertEquals(0x0badcafe, zos.readIntEx());
	}

	private static Vector find(Dump d, byte[] what, long lo, long hi, int boundary, int limit) {
		// Searches d for what between lo and hi, keeping only hits on the given boundary and at
		// most limit of them. The result is a Vector of Long addresses, which hits() builds for
		// comparison.
		return DumpUtils.findInMemory(d, what, lo, hi, boundary, limit, false);
	}

	private static Vector hits(long... addrs) {
		Vector v = new Vector();
		for (int i = 0; i < addrs.length; i++) {
			v.add(Long.valueOf(addrs[i]));
		}
		return v;
	}

	@Test
	public void findHonoursRangeBoundaryAndLimit() throws Exception {
		byte[] text = "Sample text to find".getBytes();
		// TEXT is at 0x50000010 and 0x50000804. Boundary 8 drops 0x50000804, which is not a
		// multiple of 8, and limit 1 keeps only the first hit.
		assertEquals(hits(0x50000010L, 0x50000804L), find(core, text, 0, -1, 1, 10));
		assertEquals(hits(0x50000010L), find(core, text, 0, -1, 8, 10));
		assertEquals(hits(0x50000010L), find(core, text, 0, -1, 1, 1));
		assertEquals(hits(0x50000804L), find(core, text, 0x50000011L, -1, 1, 10));
		// An upper bound of 0x50000803 excludes the hit starting at 0x50000804. With -1 as the
		// upper bound, nothing above lo is excluded.
		assertEquals(hits(0x50000010L), find(core, text, 0, 0x50000803L, 1, 10));
		assertEquals(hits(0x50000ffdL), find(core, "ACROSS".getBytes(), 0, -1, 1, 10));
		// These bytes are the little-endian form of the pointer 0x50000200 that is stored at
		// 0x50000100, found on a 4-byte boundary.
		assertEquals(hits(0x50000100L), find(core, new byte[] { 0, 2, 0, 0x50 }, 0x50000000L, 0x5fffffffL, 4, 10));
		assertEquals(hits(0x10ff0L), find(zos, "TEXT OVER THE BLOCK BOUNDARY".getBytes("Cp1047"), 0, -1, 1, 10));
		assertEquals(hits(0x30010L), find(zos, "SECOND ADDRESS SPACE".getBytes("Cp1047"), 0, -1, 1, 10));
	}

	@Test
	public void symbolsHoldTheirSizeAndLibraryOnesMoveByTheLoadBase() {
		assertEquals("java::main+0x0", Symbol.getSymbolForAddress(0x08048200L));
		assertEquals("java::main+0xff", Symbol.getSymbolForAddress(0x080482ffL));
		assertEquals("java::thread_start+0x0", Symbol.getSymbolForAddress(0x08048300L));
		// j9_run is at 0x200 relative to the library. With the load base 0x40000000, address
		// 0x40000224 is j9_run plus 0x24.
		assertEquals("libj9sample.so::j9_run+0x24", Symbol.getSymbolForAddress(0x40000224L));
		// j9_lock spans 0x380 to 0x3ff relative to the load base. An address at its end, like one
		// before _start, gets no symbol.
		assertNull(Symbol.getSymbolForAddress(0x40000400L)); // past j9_lock's size
		assertNull(Symbol.getSymbolForAddress(0x40000800L)); // j9_table is no function
		assertNull(Symbol.getSymbolForAddress(0x08048000L));
		int count = 0;
		for (Iterator i = Symbol.getSymbolsIterator(); i.hasNext(); i.next()) {
			count++;
		}
		// The seven symbols are the executable's four functions and the library's three. The
		// OBJECT j9_table is not counted.
		assertEquals(7, count);
	}

	@Test
	public void notesGiveThreadsStacksFramesAndModules() {
		J9Process proc = core.getAddressSpace(0).getProcess(0);
		assertEquals("./java -Xmx64m -cp /opt/sample/app.jar Sample", proc.getCmdLine());
		assertEquals("java", proc.getCommand());
		long[][] frames = { { 0x40000224L, 0x08048240L, 0x08048160L, 0x08048118L },
				{ 0x40000318L, 0x400003a0L, 0x40000260L, 0x08048330L },
				{ 0x40000318L, 0x400003a4L, 0x40000268L, 0x08048330L } };
		Iterator threads = proc.getThreads();
		for (int t = 0; t < 3; t++) {
			GenericThread thread = (GenericThread) threads.next();
			assertEquals("0x" + Integer.toHexString(0x4d2 + t), thread.getThreadId());
			// Thread t's stack is the 0x1000-byte segment at 0xbfff0000 + 0x2000 * t. For example,
			// t = 2 gives 0xbfff4000.
			assertEquals(0xbfff0000L + 0x2000 * t, thread.getStackstart());
			assertEquals(0x1000, thread.getStacksize());
			long[] found = new long[thread.nativeFrames.size()];
			for (int f = 0; f < found.length; f++) {
				found[f] = ((Long) thread.nativeFrames.get(f)).longValue();
			}
			// Each thread's first frame is its eip. The rest are the return addresses found by
			// following the saved frame pointers at +0xe40, +0xe80 and +0xec0 until the zero at
			// the chain's end.
			assertArrayEquals(frames[t], found);
		}
		J9Module[] modules = proc.getLoadedInfo();
		assertEquals(2, modules.length);
		assertEquals(true, modules[0].getName().endsWith("java"));
		// The executable's module starts at 0x08049000, its PT_DYNAMIC address. The library's
		// module starts at the l_addr in its link_map entry.
		assertEquals(0x08049000L, modules[0].getStartAddress());
		assertEquals("/opt/sample/lib/libj9sample.so", modules[1].getName());
		assertEquals(0x40000000L, modules[1].getStartAddress());
		assertEquals(0x1000L, modules[1].getSize());
	}
}
