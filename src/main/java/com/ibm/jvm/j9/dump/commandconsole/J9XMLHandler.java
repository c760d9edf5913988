package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9AddressSpace;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;

import org.xml.sax.Attributes;

/**
 * The JVM part of the metadata XML: builds the JVM of the dump's current process, its
 * threads, classes, methods, monitors and heaps from the elements GenericSaxHandler hands on.
 * Addresses and ids are hex ("0x..."); sizes and offsets are decimal. The elements, inside the
 * root &lt;j9dump&gt;:
 * <pre>
 * &lt;jvm version="..."/&gt;                         the JVM's version
 * &lt;jit version="..."/&gt;                         the JIT's version
 * &lt;env name="..." value="..."/&gt;                one environment variable of the process
 * &lt;gpf failingThread="0x.." failingNativeThread="0x.."&gt;text&lt;/gpf&gt;
 *                                             the fault that caused the dump: the failing Java
 *                                             thread and native thread; the text is its details
 * &lt;heap name="..."&gt; &lt;objects start="0x.." end="0x.."/&gt;... &lt;/heap&gt;
 *                                             a heap (the name is for the reader) and its
 *                                             segments [start, end) of objects and free chunks
 * &lt;classloader id="0x.." object="0x.."/&gt;      a class loader and its loader object
 * &lt;class id="0x.." name="..." super="0x.." loader="0x.." size="n" object="0x.."&gt;
 *                                             a class: its J9Class address, superclass (0 for
 *                                             none), loader, instance size in bytes (header
 *                                             included), java/lang/Class object; holding
 *   &lt;field name="..." sig="..." offset="n"/&gt;   an instance field at offset n of an object
 *   &lt;static name="..." sig="..." address="0x.."/&gt;  a static, its value held at address
 *   &lt;method id="0x.." name="..." sig="..." bcstart="0x.." bcend="0x.." jitstart="0x.." jitend="0x.."/&gt;
 *                                             a method: byte code range and, when jitted (else
 *                                             no jitstart), jitted code range, ends inclusive
 * &lt;/class&gt;
 * &lt;thread id="0x.." name="..." state="..." native="0x.." monitor="0x.."/&gt;
 *                                             a Java thread (its thread structure's address), its state
 *                                             (e.g. Runnable, Blocked), native thread id, and
 *                                             the monitor it waits on (none when absent)
 * &lt;monitor id="0x.." name="..." owner="0x.." object="0x.."/&gt;
 *                                             a monitor, its owning thread (0 when free) and
 *                                             locked object (0 for a system monitor)
 * &lt;traceheader address="0x.." length="n"/&gt;    the trace file header, for the trace commands
 * &lt;tracebuffer id="0x.." size="n" next="n" data="n" unused="0x.."/&gt;
 *                                             the first trace buffer of a chain
 * &lt;error&gt;text&lt;/error&gt;                         a problem the extraction tool met
 *                                             (GenericSaxHandler reports it)
 * </pre>
 * Other elements are ignored.
 */
public class J9XMLHandler {
	private J9Jvm jvm;
	/**
	 * Set by each class element and never cleared: field, static and method elements go to the
	 * latest class, and one before any class throws NullPointerException.
	 */
	private J9Class currentClass;
	private int classCount;
	private int monitorCount;

	/** Takes one element of the metadata. */
	public void startElement(String name, Attributes a) {
		if (name.equals("jvm")) {
			getJvm().setVersion(a.getValue("version"));
		}
		else if (name.equals("jit")) {
			J9JVMConsole.setJitVersion(a.getValue("version"));
		}
		else if (name.equals("env")) {
			getJvm().addEnvVar(a.getValue("name"), a.getValue("value"));
		}
		else if (name.equals("gpf")) {
			// Upper case, as "set metadata" compares it with the upper-cased thread ids
			J9JVMConsole.setFailingThread(("0x" + Long.toHexString(hex(a, "failingThread"))).toUpperCase(), a.getValue("failingNativeThread"));
		}
		else if (name.equals("objects")) {
			// The heap element itself adds nothing; each objects segment becomes a J9Heap numbered
			// by the count of heaps already known.
			J9JVMConsole.addHeap(new J9Heap(J9JVMConsole.getKnownHeaps().size(), hex(a, "start"), hex(a, "end")));
		}
		else if (name.equals("classloader")) {
			// The loader id stays text, as does the class element's loader attribute.
			J9JVMConsole.addClassLoader(new J9ClassLoader(a.getValue("id"), hex(a, "object")));
		}
		else if (name.equals("class")) {
			currentClass = new J9Class(hex(a, "id"), a.getValue("name"), hex(a, "super"), a.getValue("loader"),
					Long.parseLong(a.getValue("size")), hex(a, "object"));
			J9JVMConsole.addClass(currentClass);
			// Counts class elements, repeats included, for the summary.
			classCount++;
		}
		else if (name.equals("field")) {
			currentClass.addField(a.getValue("name"), a.getValue("sig"), Long.parseLong(a.getValue("offset")));
		}
		else if (name.equals("static")) {
			currentClass.addStatic(a.getValue("name"), a.getValue("sig"), hex(a, "address"));
		}
		else if (name.equals("method")) {
			J9Method method = new J9Method(hex(a, "id"), currentClass, a.getValue("name"), a.getValue("sig"),
					hex(a, "bcstart"), hex(a, "bcend"), hex(a, "jitstart"), hex(a, "jitend"));
			currentClass.addMethod(method);
			J9JVMConsole.addCodeId(method);
			// An absent jitstart reads as 0, so only jitted methods join the jitted code ids.
			if (0 != method.getJitStart()) {
				J9JVMConsole.addJitCodeId(method);
			}
		}
		else if (name.equals("thread")) {
			// The id in the form J9JVMConsole.getKnownThread(long) looks for
			J9Thread thread = new J9Thread("0x" + Long.toHexString(hex(a, "id")), 0, 0, 0);
			// The monitor and native ids pass on as the text given.
			thread.setDetails(getJvm(), a.getValue("name"), a.getValue("state"), a.getValue("monitor"), a.getValue("native"));
			getJvm().addThread(thread);
			J9JVMConsole.addThread(thread);
		}
		else if (name.equals("monitor")) {
			J9JVMConsole.addMonitor(new J9Monitor(hex(a, "id"), a.getValue("name"), hex(a, "owner"), hex(a, "object")));
			monitorCount++;
		}
		else if (name.equals("traceheader")) {
			J9JVMConsole.setTraceFileHeaderAddress(hex(a, "address"));
			// length is decimal and required; an absent value throws NumberFormatException.
			J9JVMConsole.setTraceFileHeaderLength(Integer.parseInt(a.getValue("length")));
		}
		else if (name.equals("tracebuffer")) {
			// All tracebuffer values are handed on as text, unparsed.
			J9JVMConsole.addTraceBuffer(a.getValue("id"), a.getValue("size"), a.getValue("next"), a.getValue("data"), a.getValue("unused"));
		}
	}

	/** @return one line saying what the metadata gave */
	public String getSummary() {
		// jvm stays null until a jvm, env or thread element arrives.
		return " Metadata read: JVM " + ((null == jvm) ? "not described" : jvm.getVersion() + ", " + jvm.getThreads().size()
				+ " Java threads") + ", " + classCount + " classes, " + monitorCount + " monitors, "
				+ J9JVMConsole.getKnownHeaps().size() + " heap segments";
	}

	/** @return the JVM, made and set into the dump's current process at first use */
	private J9Jvm getJvm() {
		if (null == jvm) {
			Dump dump = DumpConsole.getTheDump();
			J9AddressSpace space = dump.getAddressSpace(dump.getCurrentAS());
			J9Process process = (null == space) ? null : space.getProcess(space.getCurrentProcess());
			// Without a current process one named "jvm" is made; it joins the address space only
			// when there is one.
			if (null == process) {
				process = new J9Process("jvm", 0);
				if (null != space) {
					space.addProcess(process);
				}
			}
			jvm = new J9Jvm(process);
			// The JVM is also set into the process, linking the two.
			process.setJvm(jvm);
		}
		return jvm;
	}

	/** @return the hex value of the attribute, 0 when it is absent */
	private static long hex(Attributes a, String name) {
		String value = a.getValue(name);
		// 0 also means none for super, owner, object and jitstart; present text that is not hex of
		// up to 16 digits throws NumberFormatException.
		return (null == value) ? 0 : DumpUtils.parseLongHex(value);
	}
}
