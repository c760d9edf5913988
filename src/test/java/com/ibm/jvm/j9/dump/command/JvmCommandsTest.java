package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.ConsoleRun.has;
import static com.ibm.jvm.j9.dump.ConsoleRun.onCore;
import static com.ibm.jvm.j9.dump.ConsoleRun.console;
import static com.ibm.jvm.j9.dump.ConsoleRun.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The JVM commands on the sample core and its metadata XML, from the console's start.
 * Addresses and values are those stubs/SampleJvm writes (see its top comment).
 */
public class JvmCommandsTest {
	@Test
	public void setDumpReadsTheMetadataAndShowsTheGpf() throws Exception {
		String out = onCore("dis thread", "dis sys", "dis proc", "set metadata " + sample("core.dmp.xml"));
		has(out, "Issuing \"SET METADATA " + sample("core.dmp.xml"),
				"3 Java threads, 14 classes, 5 monitors, 2 heap segments", "GPF details",
				"failingThread=0x20001000", "Signal_Number=0000000B", "!!!! WARNING",
				"Thread id: 0x20001000  name: main  native thread: 0x4d2\n\tstate: Runnable",
				"JVM version : Sample VM 2.4", "JIT version : r9_20080101_1200", "JAVA_HOME=/opt/sample/jre",
				"\"set metadata\" has already been done for this session");
	}

	@Test
	public void setMetadataByHandRefusesNonXmlAndReportsErrorElements() throws Exception {
		File dir = Files.createTempDirectory("bare").toFile();
		Files.copy(new File(sample("core.dmp")).toPath(), new File(dir, "core.dmp").toPath());
		String xml = new String(Files.readAllBytes(new File(sample("core.dmp.xml")).toPath()), "UTF-8");
		File meta = new File(dir, "meta.xml");
		Files.write(meta.toPath(), xml.replace("</j9dump>", "<error>Stack of 0x20001200 cut short</error></j9dump>").getBytes("UTF-8"));
		String out = console("set dump " + new File(dir, "core.dmp"), "dis cls", "set metadata " + sample("notadump.txt"),
				"set workdir " + dir, "set metadata meta.xml", "dis cls sample/Worker"); // found under WORKDIR
		has(out, "set metadata will need to be entered manually", "\" dis cls \" not recognised",
				"File not valid xml", "14 classes", "#1: Stack of 0x20001200 cut short",
				"sample/Worker    instance size=24");
	}

	@Test
	public void classesBeforeAndAfterDisOs() throws Exception {
		String out = onCore("dis class sample/Account", "dis class no/Such", "dis cls", "dis os sample/Account", "dis os",
				"dis cls sample/Account", "dis cls");
		has(out, "Class sample/Account  (id 0x18000300)", "superclass: java/lang/Object",
				"offset 16\tJ\tbalance", "I\tcount = 3 (0x3)  @0x18000340",
				"bankName = 0x10000190 (java/lang/String)", "D\trate = 2.5", "Z\topen = true",
				"deposit(J)V  id 0x18000e50  byte codes 0x20010050-0x2001005d  jitted 0x20020080-0x200200bf",
				"Cannot find a class called \"no/Such\"", "sample/Worker    instance size=24\n",
				"\"dis os\" needs to be run first", "sample/Account    instance size=32    object count=3",
				"0x100001c0  0x100001e0  0x10100010", "[C    instance size=16    object count=5");
	}

	@Test
	public void disOsCountsTheHeapsAndDisObjectShowsObjects() throws Exception {
		String out = onCore("dis os", "dis os java/lang/String", "dis object 0x100001c0", "dis object [D",
				"dis object 0x10000030", "dis object 0x100001c4");
		has(out, "Names index file in use is: " + sample("core.dmp.names"),
				"sample/Account  has 3 instances (total size= 96)", "[C  has 5 instances (total size= 160)",
				"java/lang/Class  has 14 instances (total size= 224)", "Total number of objects = 24",
				"Total size of objects   = 664 bytes", "Total locked objects    = 3",
				"There are 5 instances of java/lang/String", "0x10000120  0x10000150  0x10000190  0x10100060  0x101000b0",
				"class: sample/Account", "lock:  0x20001102 - locked by thread 0x20001100 (Worker-1)",
				"balance (J, offset 16) = 1500 (0x5dc)", "owner (Ljava/lang/String;, offset 24) = 0x10000120 (java/lang/String)",
				"class: [D", "[0] = 3.25", "the java/lang/Class object of sample/Account",
				"0x100001c4 not recognized as a valid object");
	}

	@Test
	public void locksMonitorsAndDeadlock() throws Exception {
		String out = onCore("dis lo", "dis os", "dis lo", "dis ls", "deadlock");
		has(out, "No locked objects known", "sample/Account@0x100001c0 is locked by thread 0x20001100 (Worker-1)",
				"java/lang/Object@0x10100000 is locked by thread 0x20001000 (main)",
				"0x20002040  \"sample/Account@0x100001e0\"  owner: 0x20001200 (Worker-2)  object: sample/Account@0x100001e0",
				"0x200020c0  \"JIT sampler monitor\"  not owned",
				"sample/Account@0x100001e0 is Locked by thread with id 0x20001200",
				"Thread 0x20001100 (Worker-1) is participating in a deadlock with 1 other thread(s).",
				"trying to obtain a lock on object 0x100001e0 using monitor 0x20002040", "\t\t0x20001200   (Worker-2)",
				"Thread 0x20001200 has locks on the following objects:\n\tsample/Account@0x100001e0");
		assertFalse(out, out.contains("No deadlocks detected"));
	}

	@Test
	public void threadsNativeStacksAndJittedMethods() throws Exception {
		String out = onCore("dis jitm", "dis os", "dis jitm", "dis thread Worker-1", "set thread 0x20001200", "dis thread", "dis ns",
				"dis ns main", "dis ns 0x20001100", "set thread 0x999");
		has(out, "\"Dis os\" needs to be run before this command!",
				"sample/Account::withdraw(J)Z  start=0x200200c0  end=0x200200ff", "sample/Worker::run()V",
				"name: Worker-1  native thread: 0x4d3\n\tstate: Blocked\n\twaiting on monitor: 0x20002040",
				"monitor waited on:  0x20002040", "Current thread now: 0X20001200  Worker-2",
				"name: Worker-2  native thread: 0x4d4", "Thread id: 0x4d4\n\tstack start: 0xbfff4000",
				"#1  0x400003a4  libj9sample.so::j9_lock+0x24", "Thread id: 0x4d2", "#1  0x8048240  java::main+0x40",
				"Thread id: 0x4d3", "valid ids are....", "0x20001200  Worker-2  <<<< Current Thread");
	}

	@Test
	public void whatisKnowsObjectsClassesMonitorsAndCode() throws Exception {
		String out = onCore("whatis 0x100001c0", "whatis 0x100001d4", "whatis 0x10000030", "whatis 0x10000200",
				"whatis 0x20002040", "whatis 0x20010052", "whatis 0x20020085");
		has(out, "is start of an object - an instance of sample/Account",
				"is within an object on the heap.  Offset 20 within sample/Accountinstance @ 0x100001c0",
				"is start of an object - an instance of java/lang/Class",
				"is ORPHANED on the heap.  Offset 32 from sample/Accountinstance @ 0x100001e0",
				"is a monitor: sample/Account@0x100001e0",
				"is within the byte code range (0x20010050 thru 0x2001005d)...\n\t\tfor method \"deposit\"",
				"is within the jitted code range (0x20020080 thru 0x200200bf) for method \"deposit\"");
	}

	@Test
	public void whatisOnAClassObjectOutsideTheHeaps() throws Exception {
		File dir = Files.createTempDirectory("outside").toFile();
		Files.copy(new File(sample("core.dmp")).toPath(), new File(dir, "core.dmp").toPath());
		String xml = new String(Files.readAllBytes(new File(sample("core.dmp.xml")).toPath()), "UTF-8");
		// the java/lang/Class object of java/lang/Class moves out of the heaps
		xml = xml.replace("object=\"0x10000010\"", "object=\"0x30000000\"");
		Files.write(new File(dir, "core.dmp.xml").toPath(), xml.getBytes("UTF-8"));
		String out = console("set dump " + new File(dir, "core.dmp"), "whatis 0x30000000", "whatis 0x30000008",
				"whatis 0x2ffffff8", "whatis 0x3000000c");
		has(out, "0X30000000 is the address of the java/lang/Class object", "0X30000008 is within the java/lang/Class object");
		assertEquals(out, 2, out.split("for: java/lang/Class").length - 1); // 12 bytes from the address up, on 32-bit
	}
}
