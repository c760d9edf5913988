/*
 * SKELETON (H2 finishes): stands in for a crashed JVM process and the dump tools.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SampleDumps {
	public static final long[] NATIVE_THREAD_IDS = { 0x4d2L, 0x4d3L, 0x4d4L };
	public static final long LIB_BASE = 0x40000000L;
	public static final long LIB_FUNCTION = 0x40000200L;
	public static final long EXEC_FUNCTION = 0x08048200L;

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
		writeAll(new File(args[0]));
	}

	public static void writeAll(File dir) throws IOException {
	}
}
