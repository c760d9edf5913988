package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9Gpf;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The interpretive dump analysis console, for J9 dumps, which is
 * driven by the DumpConsole class.
 * The core responsibilities of this class are (a) to set up the JVM
 * specific command set that drives the jdmpview session, and (b) to
 * specify the 'main' method, which is called on startup. The nouns and verbs
 * themselves are all contained in the command set classes.
 *
 * Program arguments supported are:-
 *
 *  dumpfile - explicit start
 *  -d<dumpfile>
 *  -w<working directory>
 *  -i<command file>
 *  -o<output file>
 *
 * @see DumpConsole
 */
public class J9JVMConsole extends DumpConsole {

	private static J9JVMConsole mySelf;                      /* a holding variable for the single 'session instance' */

	/*
	 * General internal identifiers, names, etc., are defined here.
	 * Most of these are used to manage internal objects in the middle of
	 * a session. Note that where we use a HashMap for this in almost all
	 * cases the value stored with the key is just the object represented by the
	 * key.
	 */
	protected static J9Gpf gpfData = new J9Gpf();                                                   /* The container for details of the GPF event */
	/**
	 * These collections are static and shared by every instance. Nothing in this class clears
	 * them, so entries build up for the life of the JVM.
	 */
	protected static HashMap knownClassesByName = new HashMap();                      // the java.lang.Class instances in this dump
	protected static HashMap knownClassesById = new HashMap();                      // the java.lang.Class instances in this dump
	protected static HashMap knownClassLoadersByID = new HashMap();                     /* holds the classloaders in this dump */
	protected static HashMap codeIds = new HashMap();                                   /* the known code ids */
	protected static Vector knownHeaps = new Vector();                              /* the known heap definitions */
	protected static DvNamesIndexFile namesFile;                                          /* the names index for this dump */
	protected static Vector knownMonitors = new Vector();                           /* the monitors in this dump */
	protected static HashMap knownMonitorsByName = new HashMap();                     /* monitors held by name */
	protected static HashMap knownMonitorsById = new HashMap();                     /* monitors indexed by id */
	protected static HashMap LockedObjectsByAddress = new HashMap();                    /* objects held at the time of dump */
	protected static HashMap knownThreadsById = new HashMap();                    /* threads held by Id */
	private static Vector traceBuffers = new Vector();                            /* holds the trace buffers in this dump */
	private static long traceFileHeaderAddress;
	private static int traceFileHeaderLength;
	private static String wParm;
	private static String iParm;
	private static String oParm;
	private static String dParm;
	private static String mParm;
	private static String jitVersion;

	/*
	 * Help text for the command set
	 */
	private static PropertyResourceBundle helpData;

	/**
	 * This constructor merely calls the 'parent' class constructor, identifying this as the JVM
	 * specific instantiation of some services
	 * @param label The name to apply to this, used for reporting purposes
	 * @param runLoop A boolean indicating if the main processing loop is to be driven from here
	 */
	public J9JVMConsole(String label, boolean runLoop) {
		// The runLoop flag is not passed on. The loop is started at the end of this constructor,
		// only after the command set, help and argument processor are in place.
		super(label, false);
		// This must be set before the observer registrations that use it. Each construction
		// replaces the held instance.
		mySelf = this;
		/* Define the command set we need to prompt the user with for commands */
		J9JVMBaseCmds myBaseCmd = new J9JVMBaseCmds();                 /* java class defining verbs and nouns we act upon for the JVM object set */
		registerCommandSet(myBaseCmd.getCommandSet());                            /* set which takes AVP list for commands */
		myBaseCmd.addObserver(mySelf);
		try {
			helpData = (PropertyResourceBundle)ResourceBundle.getBundle("com.ibm.jvm.j9.dump.command.J9JVMBaseCmdsHelp");              /* looks for a resource class containing help statements */
		} catch (MissingResourceException nrse) {
			/* no help available */
		}

		// helpData stays null when the bundle is missing, and then the session runs without help
		// text.
		if (null != helpData) {
			this.addHelp(helpData);                        /* associate the help items with the command set */
		}
		myBaseCmd.addObserver(mySelf);                    /* and now the obverse, where any changes update us */
		
		/* The following assigns a 'final call' method to process inbound arguments */
		
		Method callMeAtEnd = null;
		try {
			// This looks up a public, no-argument method by name. Renaming processArgs or changing
			// its signature leaves null here, and the inbound arguments are then not acted on.
			callMeAtEnd = this.getClass().getMethod("processArgs", new Class[0]);
		} catch (NoSuchMethodException e) {
			/* do nothing - no method */
		}
		setArgsProcessorMethod(callMeAtEnd);
		
		/*
		 * Start the session if asked to run the loop from here
		 */
		if (runLoop) {
			mainLoop();                            /* and this call is to start where this is run standalone */
		}
	}

	/**
	 * Entry point for running a session from a standalone command prompt.
	 * @param args
	 */
	public static void main(String args[]) {

		/*
		 * skip to session initiation if no args, else record for action when session running
		 */
		if (args.length > 0) {

			/*
			 * if simply dump file name then check that it exists
			 */
			if ((args.length == 1) && (!args[0].startsWith("-")) && (!args[0].equals("?"))) {
				// A lone dump name ("?" asks for the usage) is checked for existence before
				// anything else is parsed. Error paths still exit with status 0.
				File dumpFile = new File(args[0]);
				if (!dumpFile.exists()) {
					doOutput("\n\"" + dumpFile + "\" is not an existent file - invalid invocation\n");
					doOutput(usageInfo());
					System.exit(0);
				}
			}
			String responseMessage = analyseArgs(args);
			if (null != responseMessage) {
				doOutput("\n" + responseMessage + "\n");      // bad args receive help and exit
				if (!responseMessage.equals(usageInfo())) {   // "?" gets the usage once
					doOutput(usageInfo());
				}
				System.exit(0);
			}
		}

		/* run a session */
		new J9JVMConsole("J9 Dump Analysis", true);
	}

	/**
	 * This method is called once the session has been completely initialised. It exists
	 * to process and inbound arguments, where a command has been implied.
	 */
	public static void processArgs() {

		doOutput("\nPlease wait while I process inbound arguments\n");
		String toDo = null;
		String cmdResult = null;
		int verbNounIndex = -1;

		/*
		 * Here's the switchboard
		 */
		if (null != wParm) {
			toDo = "SET WORKDIR " + wParm;
			cmdResult=null;
			doOutput("\n\t" + toDo);
			// Only the lookup uses upper case. The original text goes to doCommand, so file names
			// keep their case. An unmatched command is echoed but not run.
			verbNounIndex = findVerbNounCombo(toDo.toUpperCase());
			if (verbNounIndex != -1) {
				cmdResult = doCommand(verbNounIndex, toDo, null);
				if (null != cmdResult) {
					doOutput("\n\t\t"+ cmdResult);
				}
			}
		}
		if (null != oParm) {
			toDo = "SET OUTPUT " + oParm;
			cmdResult=null;
			doOutput("\n\t" + toDo);
			verbNounIndex = findVerbNounCombo(toDo.toUpperCase());
			if (verbNounIndex != -1) {
				cmdResult = doCommand(verbNounIndex, toDo, null);
				if (null != cmdResult) {
					doOutput("\n\t\t" + cmdResult);
				}
			}
		}
		if (null != dParm) {
			toDo = "SET DUMP " + dParm;
			cmdResult=null;
			doOutput("\n\t" + toDo);
			verbNounIndex = findVerbNounCombo(toDo.toUpperCase());
			if (verbNounIndex != -1) {
				cmdResult = doCommand(verbNounIndex, toDo, null);
				if (null != cmdResult) {
					doOutput("\n\t\t" + cmdResult);
				}
			}
		}
		if (null != mParm) {
			toDo = "SET METADATA " + mParm;
			cmdResult=null;
			doOutput("\n\t" + toDo);
			verbNounIndex = findVerbNounCombo(toDo.toUpperCase());
			if (verbNounIndex != -1) {
				cmdResult = doCommand(verbNounIndex, toDo, null);
				if (null != cmdResult) {
					doOutput("\n\t\t" + cmdResult);
				}
			}
		}

		if (null != iParm) {
			toDo = "EX " + iParm;
			cmdResult=null;
			doOutput("\n\t" + toDo);
			verbNounIndex = findVerbNounCombo(toDo.toUpperCase());
			if (verbNounIndex != -1) {
				cmdResult = doCommand(verbNounIndex, toDo, null);
				if (null != cmdResult) {
					doOutput("\n\t\t" + cmdResult);
				}
			}
		}
	}

	/**
	 * This static routine decodes the command line arguments to determine what they want of jdmpview.
	 *
	 * @param args
	 * @return an error or usage message, or null if the arguments were accepted
	 */

	private static String analyseArgs(String[] args) {

		String responseMessage = null;
		// Keys are matched in either case. The value follows the letter with no space, so
		// "-dcore.dmp" gives key "d" and value "core.dmp".
		String demandedKeys = "dwioDWIO";

		if (args.length == 0)                                      /* no args so our work here is done */
		{
			return responseMessage;
		}
		// A single argument without a dash is either "?" for usage or the dump file name.
		if ((args.length == 1) && (!args[0].startsWith("-"))) {
			if (args[0].equals("?")) {
				responseMessage = usageInfo();
			} else {
				dParm = args[0];
			}
			return responseMessage;
		}

		/*
		 * Must be a set of '-X' (in which case X gets stacked), or a '[<dumpfile>] [-I]'
		 */
		String parmKey = null;                            /* the letter after the - indicator, as the upper case key */
		String parmValue = null;                          /* what follows the -: the letter and its value (one case sensitive word) */

		/* go through presented parms recording what their values are */
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {                  /* this is a parameter containing a single value */
				parmValue = args[i].substring(1);
				parmKey = (parmValue.length() > 0) ? parmValue.substring(0, 1) : " ";   /* a lone "-" is no known key */
				/*
				 * bomb out if not a known key
				 */
				if (-1 == demandedKeys.indexOf(parmKey)) {
					return "Invalid invocation -" + parmKey + " parameter invalid ";
				}

				if (parmKey == null) {
					return "Invalid invocation -" + parmKey + "invalid ";
				}
				parmKey = parmKey.toUpperCase();

				// When a key is repeated, the last occurrence wins.
				if (parmKey.equals("D")) {
					dParm = parmValue.substring(1);
				} else {
					if (parmKey.equals("I")) {
						iParm = parmValue.substring(1);
					} else {
						if (parmKey.equals("O")) {
							oParm = parmValue.substring(1);
						} else {
							if (parmKey.equals("W")) {
								wParm = parmValue.substring(1);
							} 
						}
					}
				}
			} else {                                       /* not a parameter switch so assume it's a dump file name (has to be last) */
				// A bare dump name is accepted only as the last argument.
				if (i != (args.length - 1)) {
					return "Invalid invocation (embedded argument not starting with -)";
				}
				dParm = args[i];
			}
		} /* end for loop examining arguments */

		return responseMessage;
	}

	/**
	 * This method returns the usage information for those who invoke us
	 * incorrectly.
	 * @return the usage text
	 */

	private static String usageInfo() {

		StringBuffer retval = new StringBuffer();
		retval.append("Usage info:");
		retval.append("\n\n   jdmpview [-d" + "dumpfilename] [-wworkdir] [-ooutput][-iinput]");
		retval.append("\n\n   where...");
		retval.append("\n     dumpfilename identifies a dumpfile");
		retval.append("\n     workdir identifies a writeable directory");
		retval.append("\n     output identifies an output file (format x:\\myfile)");
		retval.append("\n     input identifies an input command file (format x:\\myfile)");
		retval.append("\n\n   Notes: \"jdmpview dumpfilename\" is also valid");
		retval.append("\n          No spaces between the parameter identifier and their value.");
		retval.append("\n\n          jdmpview can also open zip files output by jextract");
		retval.append("\n          if <zipfilename> is the same as <dumpfilename>.zip");
		retval.append("\n          In this case use \"jdmpview zipfilename\"");
		return retval.toString();
	}

	/**
	 * This method maintains a map of known code ids and their owning method,
	 * so that given a node we can identify the method in question.
	 * @param newMD
	 * @return
	 */
	public static int addCodeId(J9Method newMD) {

		Long idAsLong = new Long(newMD.getId());                 /* what we look up by */
		codeIds.put(idAsLong, newMD);

		// This always returns 0.
		return 0;
	}

	/**
	 * This external method takes a code id to be seeked for in the
	 * codeIds map, and returns a String value representing the
	 * relevant method class and name, if known. If not known, null
	 * is returned.
	 *
	 * @param idToBeFound
	 * @return
	 */
	public static String findMethod(String idToBeFound) {

		String result = null;

		long longCode = DumpUtils.parseLongHex(idToBeFound);
		Long myIdKey = new Long(longCode);

		J9Method myMethod = (J9Method)codeIds.get(myIdKey);
		if (myMethod != null) {
			J9Class myClass = myMethod.getMyClass();
			if (myClass != null) {
				result = myClass.getName() + "::" + myMethod.getMethodName() + myMethod.getSignature();
			} else {
				// The method is still reported when its class is unknown, using a placeholder in
				// place of the class name.
				result = "?????????::" + myMethod.getMethodName() + myMethod.getSignature();
			}
		}
		return result;
	}

	/**
	 * This method maintains a map of known JIT code ids and their owning method,
	 * so that given a node we can identify the method in question.
	 *
	 * @param newMD
	 * @return
	 */
	public static int addJitCodeId(J9Method newMD) {

		Long idAsLong = new Long(newMD.getJitId());          /* what we look up by */
		// JIT ids share codeIds with ordinary code ids, so an id equal to an existing key replaces
		// that entry. The last call wins.
		codeIds.put(idAsLong, newMD);

		return 0;
	}

	/**
	 * This method adds a class to the managed set of classes for the dump
	 * @param newClass
	 */

	public static void addClass(J9Class newClass) {        // update the set of all classes
		// A later class with the same name replaces the earlier one in the by-name map. The by-id
		// map keeps both if their ids differ.
		knownClassesByName.put(newClass.getName(), newClass);
		knownClassesById.put(newClass.getId(), newClass);
	}
	public static void addClassLoader(J9ClassLoader newLoader) {

		knownClassLoadersByID.put(newLoader.getId(), newLoader);
	}

	/**
	 * This method adds a heap to the 'managed set' of heaps for this dump
	 * @param newHeap
	 */
	public static void addHeap(J9Heap newHeap) {

		knownHeaps.add(newHeap);
	}

	/**
	 * This method looks up a classloader by the id of the
	 * classloader object.
	 * @param loaderAddress
	 * @return classLoader The J9ClassLoader relating to this, or null if not found.
	 */

	public static J9ClassLoader getClassLoader(String loaderAddress) {

		// The lookup needs the exact string form used as the loader's id when it was added.
		return (J9ClassLoader)knownClassLoadersByID.get(loaderAddress);
	}

	/**
	 * This method retrieves a class which matches in name the entry given. The name
	 * may optionally be qualified as a package (no * handling provided by us here).
	 *
	 * @param className The String representing the name to be searched for.
	 * @return J9Class The J9Class instance to be returned, or null if not found
	 */
	public static J9Class getClass(String className) {

		return (J9Class)knownClassesByName.get(className);
	}

	/**
	 * This method retrieves a class which matches in address the entry given.
	 * @param classAddr The address of the class to be searched for.
	 * @return
	 */
	public static J9Class getClass(long classAddr) {

		// The same "0x" plus lower-case unpadded hex form is used here. Class ids stored in any
		// other form are not found by this lookup.
		return (J9Class)knownClassesById.get("0x" + Long.toHexString(classAddr));
	}

	/**
	 * This getter returns the heaps of the dump.
	 * @return
	 */
	public static Vector getKnownHeaps() {

		return knownHeaps;
	}

	/*
	 * This getter is the accessor for the names file of this dump
	 */
	public static DvNamesIndexFile getNamesFile() {

		return namesFile;
	}

	/*
	 * This setter is here to accept a reference to the names file used by this dump
	 */
	public static void setNamesFile(DvNamesIndexFile newFile) {

		namesFile = newFile;
	}

	/**
	 * retrieves a monitor which matches in name the entry given
	 *
	 * @param monitorName The String representing the name to be searched for.
	 * @return J9Monitor The J9Monitor instance to be returned, or null if not found
	 */
	public static J9Monitor getMonitor(String monitorName) {

		return (J9Monitor)knownMonitorsByName.get(monitorName);
	}

	/**
	 * retrieves a monitor which matches in address the entry given
	 *
	 * @param monitorAddr The address of the monitor to be searched for.
	 * @return J9Monitor aMonitor The J9Monitor instance to be returned, or null if not found
	 */
	public static J9Monitor getMonitor(long monitorAddr) {

		return (J9Monitor)knownMonitorsById.get("0x" + Long.toHexString(monitorAddr));
	}

	/**
	 * This method is here to return a list of all currently
	 * known j9monitor structs in the dump.
	 * @return
	 */
	public static Vector getKnownMonitors() {

		return knownMonitors;
	}

	/**
	 * This method manages the set of all j9 monitors in the dump.
	 * @param newMon
	 */
	public static void addMonitor(J9Monitor newMon) {

		knownMonitors.add(newMon);                           /* save the monitor itself */
		// Duplicate monitor names overwrite each other in this map, but knownMonitors keeps every
		// monitor added.
		knownMonitorsByName.put(newMon.getName(), newMon);  /* and save its name for lookup */
		knownMonitorsById.put(newMon.getIdAsString(), newMon); /* and save its id for lookup */
	}

	/**
	 * This method accepts a 64 bit address and checks if that address is a
	 * monitor address, or lies just after one.
	 * @param monPtr
	 * @return the monitor, a description of a nearby monitor, or null
	 */
	public static Object isThisAMonitor(long monPtr) {

		Object retVal = null;

		// The key is "0x" plus lower-case hex with no leading zeros, as Long.toHexString gives it.
		// For example, 4096 becomes "0x1000". A lookup only succeeds if getIdAsString stored the
		// id in that exact form.
		retVal = knownMonitorsById.get("0x" + Long.toHexString(monPtr));
		/* did we find an exact hit ?*/
		if (null == retVal) {
			for (J9Monitor thisMon : (Collection<J9Monitor>)knownMonitorsById.values())                // for all monitors, examine the address
			{
				long monAddress = thisMon.getId();
				// A near hit needs a positive distance of at most 32 bytes above a monitor's id.
				// With a monitor at 0x1000, a pointer of 0x1010 (distance 16) or 0x1020 (distance
				// 32) is reported as near. A pointer of 0x1021 (distance 33), or anything below
				// 0x1000, is not. An exact match was already handled above. The first qualifying
				// monitor in HashMap order is returned, which need not be the closest.
				if ((monPtr - monAddress) <= 32 && (monPtr - monAddress) > 0) {
					// A near hit returns a descriptive String, not a J9Monitor, so callers must
					// test the type of the result.
					return "This is close to a monitor (" + thisMon.getName() + " @" + thisMon.getIdAsString() ;
				}
			}
		}
		return retVal;
	}
	/*
	 * Returns the entire known class set to the invoker
	 */
	public static HashMap getKnownClassesByName() {

		return knownClassesByName;
	}

	/*
	 * This is where and when we record an object which has been viewed as locked
	 * when examining the heap.
	 */
	public static void addLockedObject(J9Object lockTarget) {

		// The key is the object address, so recording the same address again replaces the earlier
		// object.
		LockedObjectsByAddress.put(new Long(lockTarget.getObjectAddress()), lockTarget);
	}

	public static HashMap getLockedObjectsByAddress() {

		return LockedObjectsByAddress;
	}

	/*
	 * This method identifies the set of locked objects for a given thread
	 */
	public static Vector getLockedObjectsByThread(GenericThread candidate) {

		Vector retVal = new Vector();

		Collection <J9Object>allLocks = LockedObjectsByAddress.values();
		Iterator <J9Object>aLoop = allLocks.iterator();
		long candidateValue = 0;
		while (aLoop.hasNext()) {
			J9Object nextEntry = aLoop.next();
			// A lock word carries flag bits in its low four bits, so they are cleared before
			// comparing it with the thread id. For example, a lock word of 0x1A2B3C47 becomes
			// 0x1A2B3C40 and matches a thread whose id parses to 0x1A2B3C40. Several objects
			// locked by one thread all end up in the result.
			long thisLockedValue = nextEntry.getLockInfo();
			// The candidate id is parsed from hex text. It is the same on every pass, so the
			// result does not depend on iteration order.
			candidateValue = DumpUtils.parseLongHex(candidate.getThreadId()); // the thread to map

			/*
			 * While this will loop through the complete allocation of objects held,
			 * if a thread has three locks held then it will get three objects in its
			 * returned set
			 */

			if ((thisLockedValue >>> 4 << 4) == candidateValue) {             // low order flag bits stripped; this object is held by the candidate thread!
				retVal.add(nextEntry);
			}
		}

		/*
		 * returned value is possibly an empty collection, if this thread is not observed to hold objects
		 */

		return retVal;
	}

	/*
	 * This method takes a thread id and identifies the stored thread entry for it
	 */

	public static GenericThread getKnownThread(long candidate) {
		// The address is turned into the "0x" plus lower-case hex string form, so it only finds
		// threads whose getThreadId text has that exact form.
		return getKnownThread("0x" + Long.toHexString(candidate));
	}
	public static GenericThread getKnownThread(String candidate) {
		return (GenericThread)knownThreadsById.get(candidate);
	}


	/*
	 * This method returns the set of trace buffers at present defined for this dump
	 */
	public static Vector getTraceBuffers() {

		return traceBuffers;
	}

	/*
	 * method used to add a trace buffer. A vector of these is kept for later formatting and report.
	 */
	public static void addTraceBuffer(String bufById, String sizeText, String offsetToNext, String offsetToData, String unused) {

		long wipAddr=0;
		J9TraceBuffer newBuf = null;
		long pNextWIP = 0;
		int wipSize = 0;
		int wipNextOffset=0;
		int wipDataOffset=0;
		boolean atEndOfList = false;
		
		/* the unused parm is parsed but its value ignored */
		DumpUtils.parseLongHex(DumpUtils.stripOff0x(unused));

		wipAddr = DumpUtils.parseLongHex(DumpUtils.stripOff0x(bufById));
		// Sizes and offsets are parsed as decimal text, while the addresses are parsed as hex.
		// Non-decimal text here throws NumberFormatException.
		wipSize = Integer.parseInt(sizeText);
		wipNextOffset = Integer.parseInt(offsetToNext);
		wipDataOffset = Integer.parseInt(offsetToData);
		
		// A zero start address means an empty chain, and nothing is added.
		if (0 == wipAddr) {
			atEndOfList = true;
		}
		// This walks a chain of buffers held in the dump. Each node's data starts offsetToData
		// bytes past the node, and its next pointer sits offsetToNext bytes past it. Every buffer
		// is given the same size. A next pointer of zero ends the chain.
		while (!atEndOfList) {
			newBuf = new J9TraceBuffer(wipAddr + wipDataOffset, wipSize);
			traceBuffers.add(newBuf);
			try {
				pNextWIP = theDump.readPtr(wipAddr + wipNextOffset);
				if (pNextWIP == 0) {
					atEndOfList = true;
				} else {
					wipAddr = pNextWIP;
				}
			} catch (IOException e) {
					// A read failure stops the walk, but buffers already added stay in
					// traceBuffers.
					reportError("Error encountered analysing trace buffers chain",e);
					atEndOfList = true;
			}
		}

		return;
	}

	/*
	 * methods used to set and retrieve the address of the trace
	 * file header on first encountering it when extracting the trace buffer data.
	 */

	public static long getTraceFileHeaderAddress() {
		return traceFileHeaderAddress;
	}

	public static void setTraceFileHeaderAddress(long traceFileHeaderAddress) {
		J9JVMConsole.traceFileHeaderAddress = traceFileHeaderAddress;
	}

	/*
	 * the length of that file header
	 */
	public static int getTraceFileHeaderLength() {
		return traceFileHeaderLength;
	}

	public static void setTraceFileHeaderLength(int traceFileHeaderLength) {
		J9JVMConsole.traceFileHeaderLength = traceFileHeaderLength;
	}

	/*
	 * This getter returns the JIT version we found.
	 */

	public static String getJitVersion() {
		return jitVersion;
	}

	/*
	 * This setter records the JIT version we found.
	 */

	public static void setJitVersion(String jitVersion) {
		J9JVMConsole.jitVersion = jitVersion;
	}

	/* records this thread in the set */
	public static void addThread(GenericThread toSave) {
		knownThreadsById.put(toSave.getThreadId(), toSave);
	}

	/*
	 * Update data regarding failing thread for GPF element.
	 */
	public static void setFailingThread(String failingThread, String failingNativeThread) {

		// The first argument is recorded as the failing thread and the second as the failing
		// native thread.
		gpfData.setFailingThread(failingThread);
		gpfData.setFailingNativeThread(failingNativeThread);
		return;
	}

	public static String getFailingThreadId() {
		return gpfData.getFailingThread();
	}
	public static String getFailingNativeThreadId() {
		return gpfData.getFailingNativeThread();
	}
}
