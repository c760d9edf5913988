/*
 * SKELETON (H5 finishes): stands in for the JVM's trace buffers in the sample core and the
 * trace format file.
 */
import java.io.File;
import java.io.IOException;

public class SampleTrace {
	public static String addTo(SampleDumps.Core core, File dir) throws IOException {
		return "";
	}
}
