/*
 * SKELETON (H3 finishes): stands in for the JVM's structures in the sample core and the
 * metadata XML that an extraction tool writes beside a dump.
 */
import java.io.File;
import java.io.IOException;

public class SampleJvm {
	public static String addTo(SampleDumps.Core core, File dir) throws IOException {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<j9dump>\n" + SampleTrace.addTo(core, dir) + "</j9dump>\n";
	}
}
