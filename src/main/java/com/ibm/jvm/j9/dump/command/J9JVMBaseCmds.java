package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpBaseCmds;
import com.ibm.jvm.j9.dump.command.trace.J9JVMBaseTraceCommands;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.DvNamesIndexFile;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9XMLHandler;
import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Core J9 JVM commands.
 * 
 * These include:
 * 	Set Metadata
 * 	Dis Class / Dis Cls / Dis Object / Dis Os
 * 	Dis Ls / Dis Lo / Dis Jitm
 * 	Deadlock
 * 	Trace
 * 	
 */

public class J9JVMBaseCmds extends CommandPlugin{
	private boolean JUSTATEST = false;
	private Observer observer;
	private J9JVMBaseCmds mySelf = this;
	private Command[] myCommands = new Command[1];	// those commands that are always possible
	
	private Command[] commandsPostSetMetadata;	// those commands that are added once "set metadata" has run
	
	private static boolean allocBitsDone = false;
	private static boolean setMetaDataDone = false;
	
	// Static reference to the processor which will handle all of the 
	// trace commands. It is instantiated when such commands run.
	private static J9JVMBaseTraceCommands traceProcessor = null;
	
	
	public J9JVMBaseCmds(){
		myCommands[0] = new Command("set","metadata",mySelf,true,true,false,"Identifies xml metadata file - rarely needed)");
		
		commandsPostSetMetadata = new Command[9];
		commandsPostSetMetadata[0] = new Command("dis","class",mySelf,true,true,false,"Display details for a  class (fields,methods,statics)");
		commandsPostSetMetadata[1] = new Command("dis","object",mySelf,true,true,true,"Display details of an object instance");
		commandsPostSetMetadata[2] = new Command("dis","cls",mySelf,true,true,false,"Display class summary ");
		commandsPostSetMetadata[3] = new Command("dis","os",mySelf,true,true,false,"Identify and record all objects in known heaps");
		commandsPostSetMetadata[4] = new Command("dis","ls",mySelf,true,true,false,"Display a summary of all the locks");
		commandsPostSetMetadata[5] = new Command("dis","lo",mySelf,true,true,false,"Display locked objects");
		commandsPostSetMetadata[6] = new Command("deadlock","*",mySelf,true,true,true,"Analyse locks to detect deadlock");
		commandsPostSetMetadata[7] = new Command("trace","*",mySelf,true,true,false,"Trace commands - use \"help trace\" for more info");
		commandsPostSetMetadata[8] = new Command("dis","jitm",mySelf,true,true,true,"Display jitted methods");
	}
	
	public  String go(String theCommand, String originalCommand){
		String rc = null;
		CommandDetails theDetails = new CommandDetails(theCommand);
		String verb = theDetails.getVerb();
		String noun = theDetails.getNoun();

		if (verb.equals("SET") && noun.equals("METADATA")){
			rc = doSetMetadata(theDetails.getRest());
		}
		
		else if (verb.equals("DIS") && noun.equals("CLASS")){
			rc = doDisplayClass(theDetails.getRest());
		}
		else if (verb.equals("DIS") && noun.equals("CLS")){	
			rc = doDisplayClassSummary(theDetails.getRest());
		}
		else if (verb.equals("DIS") && noun.equals("OBJECT")){
			rc = doDisplayObject(theDetails.getRest());
		}
		
		else if (verb.equals("DIS") && noun.equals("OS")){
			// With a class name, this lists that class's recorded instances; without one, it runs
			// the full heap scan that builds the index.
			if (null != theDetails.getRest() && !theDetails.getRest().equals("")) { 
				rc = doDisplayObjectSummary(theDetails.getRest());
			} else {
				rc = doDisplayObjectSummary();
			}
		}
		else if (verb.equals("DIS") && noun.equals("LS")){
			rc = doDisplayMonitorSummary();
		
		}
		else if (verb.equals("DIS") && noun.equals("JITM")){
			rc = doDisplayJittedMethods();
		}
		else if (verb.equals("DEADLOCK")){
			rc = doDeadlock();
		}
		else if (verb.equals("DIS") && noun.equals("LO")){
			rc = doDisplayMonitorDetail(theDetails.getRest());
		}
		
		else if (verb.equals("TRACE")){
			rc = doTrace(theDetails);
		}
		
		return rc;
	}
	
	/**
	 * Closes the names index data file when the plugin is cleaned up.
	 */
	public String cleanUp(){
		DvNamesIndexFile.closeDataFile();
		return null;
	}
	
	/**
	 * Returns only "set metadata"; the commands in commandsPostSetMetadata are added later by
	 * doSetMetadata.
	 */
	public Command[] getCommandSet(){
		return myCommands;
	}
	
	private String doSetMetadata(String datafile){
		String rc = null;
		// The flag is static, so only one "set metadata" is allowed per session across all
		// instances.
		if (true == setMetaDataDone){				// Only allow one SETMETADATA to be run per session
			return "\"set metadata\" has already been done for this session";
		}
		try{
			File newMetaData = new File(datafile);
			if (true == checkXML(newMetaData)){
				new GenericSaxHandler(newMetaData,new J9XMLHandler(),this);
				Console.setProperty("metadata",datafile);
				setMetaDataDone = true;
			}
			else{
				rc = " File not valid xml - needs to exist and start \"<?xml version=\"";
			}
		} catch (SAXException saxe){
			rc = "*** Fatal SAXException detected\n" + 
				 "    This may affect the viability of commands that depend on xml (such as \"dis os\").";
			// A SAXException still marks metadata as done, so a failed parse cannot be retried and
			// the extra commands are registered anyway.
			setMetaDataDone = true; 
		} catch (FileNotFoundException fnf){
			String workdir = Console.getProperty("WORKDIR");
			// Retries once with WORKDIR prepended; e.g. "meta.xml" becomes "dir" + separator +
			// "meta.xml". The startsWith test ends the recursion, because the rebuilt path already
			// begins with WORKDIR.
			if ((null != workdir) && (!datafile.startsWith(workdir))) {
				rc = doSetMetadata(workdir + File.separator + datafile);
			}
			else
			{	
				rc = "File \"" + datafile + "\" not found";
			}
		}
		
		if (true == setMetaDataDone){
			J9Jvm theJvm = DumpConsole.getTheDump().getCurrentJvm();
			if (null != theJvm){
				Vector vThreads = theJvm.getThreads();
				if (vThreads.size() > 0){	// Only if we got some!
					// With a failing thread id, the thread whose upper-cased id equals it becomes
					// current. If no thread matches, null is passed on. With no failing thread id,
					// the first thread is used.
					String failingThreadId = J9JVMConsole.getFailingThreadId();
					GenericThread aFailedThread = null;
					if (null != failingThreadId){
						// Have to find the relevant one
						for (Iterator i = vThreads.iterator();i.hasNext();){
							GenericThread aThread = (GenericThread)i.next();
							if (aThread.getThreadId().toUpperCase().equals(failingThreadId)){
								aFailedThread = aThread;
								break;
							}
						}
					}
					else{
						// Just use the first one 
						aFailedThread = (GenericThread)vThreads.get(0);
					}
					
					DumpBaseCmds.setCurrentThread(aFailedThread);	// Delayed until we know we have a thread
				}
				
			}
			
			/* display any GPF information, if such exists */
			if (null != GenericSaxHandler.getGpfSb()) {
		 		notifyObservers("\n\nGPF details\n=====================\n\n");
		 		notifyObservers(GenericSaxHandler.getGpfSb());
		 		notifyObservers("\n\n!!!! WARNING - WARNING - WARNING !!!!\n");
		 		notifyObservers("As this dump was produced due to a General Protection Fault (gpf)");
		 		notifyObservers("it is possible that there will have been errors found when analysing");
		 		notifyObservers("the dump with jextract. Jdmpview may also encounter errors in its analysis.");
		 		notifyObservers("You may observe other error messages being issued within this session");
		 		notifyObservers("\n!!!! WARNING - WARNING - WARNING !!!!\n");
		 	}
			// The display, deadlock and trace commands become available only from this point;
			// before it getCommandSet offers just "set metadata".
			DumpConsole.addInAdditionalCommands(commandsPostSetMetadata,this);
			
		}
		
		

		return rc;
	}
	
	
	private String doDisplayClass(String className){
		String rc = null;
		J9Class aClass = J9JVMConsole.getClass(className);
		if (null == aClass){
			rc = " Cannot find a class called \"" + className + "\"";
		}
		else{
			// Write the details relevant to this class to stdout
			notifyObservers(aClass.toString());
		}
		return rc;
	}
	
	private String doDisplayObject(String parm){
		String rc = null;
		long objAddress = 0;
		boolean doAddress = true;
		long addresses[] = null;
		
		// A parameter starting with 0x is parsed as a hex address. Anything else is first looked
		// up as a class name in the names file, and only if that finds nothing is it parsed as hex
		// without a prefix.
		String upperParm = parm.trim().toUpperCase();
		// Can the parm possibly be an address?
		if (upperParm.startsWith("0X")){
			String noHexParm = DumpUtils.stripOff0x(upperParm);	// Remove the hex prefix
			try{
				objAddress = DumpUtils.parseLongHex(noHexParm);
				doAddress = true;
			} catch (NumberFormatException nfe){
				notifyObservers(" " + parm + " is invalid") ;
				return rc;
			}
		}
		else {	// Assume class name which we have recorded
			String className = parm.trim();
			DvNamesIndexFile nameFile = J9JVMConsole.getNamesFile();
			addresses = nameFile.getInstancesForClass(className);
			if (null == addresses){ // Try it as an absolute address
				try{
					objAddress = DumpUtils.parseLongHex(className);
					doAddress = true;
				} catch (NumberFormatException nfe){
					notifyObservers(" " + parm + " is invalid") ;
					return rc;
				}				
			} else{
				doAddress = false;
			}
		}
		
		// Have an address to check
        if (true == doAddress){
        	J9Object theObject = J9Heap.checkForObject(objAddress);
        	if (null != theObject){
        		notifyObservers(theObject.toString());
        	}
        	else{
        		notifyObservers("\n 0x" + Long.toHexString(objAddress) + " not recognized as a valid object");
        	}
        }
        else{
        	for (int i=0;i < addresses.length;i++){
        		objAddress = addresses[i];
	        	J9Object theObject = J9Heap.checkForObject(objAddress);
	        	if (null != theObject){
	        		notifyObservers(theObject.toString());
	        	}
	        	else{
	        		notifyObservers("\n 0x" + Long.toHexString(objAddress) + " not recognized as a valid object");
	        	}
	        	notifyObservers("\n====================================================");
        	}
        }
        
		
		return rc;
	}
	
	private String doDisplayMonitorSummary(){
		String rc = null;
		
		Iterator mons = J9JVMConsole.getKnownMonitors().iterator();
		notifyObservers("\n Known Monitors....\n");
		while (true == mons.hasNext()){
			notifyObservers(((J9Monitor)mons.next()).toString());
		}
		notifyObservers("\n\n Locked Objects.....\n");
		
		Iterator objs = J9JVMConsole.getLockedObjectsByAddress().keySet().iterator();
		while (true == objs.hasNext()){
			Long objAddress = (Long)objs.next();
			// The heap id is not known at this point, so -1 is passed.
			J9Object lo = new J9Object(objAddress.longValue(),-1);	// Don't have a heap address yet
			String className = lo.getClassForObject().getName();
			long address = lo.getObjectAddress();
			long lockInfo  = lo.getLockInfo();
			
			// The low four bits of the lock word are cleared and the rest is reported as the
			// owning thread id; e.g. a lock word of 0x1A2B7 is shown as 0x1A2B0.
			long ownerThreadId = lockInfo >>> 4;	
			ownerThreadId = ownerThreadId << 4;
			
			String lockRep = "0x" + Long.toHexString(ownerThreadId);
			
			notifyObservers(className + "@0x" + Long.toHexString(address) + " is Locked by thread with id "+ lockRep);
		}

		notifyObservers("\n Finished lock summary");
		return rc;
	}
	
	private String doDisplayMonitorDetail(String rest){
		String rc = J9JVMConsole.getLockedObjectsByAddress().isEmpty() ? "No locked objects known - \"dis os\" finds them" : null;
		for (Iterator objs = J9JVMConsole.getLockedObjectsByAddress().values().iterator(); objs.hasNext();){
			J9Object lo = (J9Object)objs.next();
			GenericThread owner = J9JVMConsole.getKnownThread(lo.getLockInfo() >>> 4 << 4);
			notifyObservers(lo.getClassForObject().getName() + "@0x" + Long.toHexString(lo.getObjectAddress()) + " is locked by thread 0x"
					+ Long.toHexString(lo.getLockInfo() >>> 4 << 4) + ((null == owner) ? " (unknown)" : " (" + owner.getThreadName() + ")"));
		}
		return rc;
	}
	
	private String doDisplayJittedMethods(){

		// Class names are sorted so the output order is stable. Only methods with a nonzero jit
		// start are listed.
		Set classes = J9JVMConsole.getKnownClassesByName().keySet();
		String[] sortedClasses = new String[classes.size()];
		
		Iterator i = classes.iterator();
		int j=0; 
		while (i.hasNext()){
			sortedClasses[j] = (String)i.next();
			j++;
		}
		Arrays.sort(sortedClasses);
		
		for (int k = 0;k < sortedClasses.length;k++){
			J9Class aClass = (J9Class)J9JVMConsole.getKnownClassesByName().get(sortedClasses[k]);
			Vector vMethods = aClass.getMethods();
			if (vMethods != null) {
				Iterator methods = vMethods.iterator();
				while (methods.hasNext()){
					J9Method aMethod = (J9Method)methods.next();
					if (aMethod.getJitStart() != 0){
						StringBuffer output = new StringBuffer();
						output.append("\t" + sortedClasses[k]+"::"+aMethod.getMethodName()+aMethod.getSignature() + "  start=0x");
						output.append(Long.toHexString(aMethod.getJitStart())+ "  end=0x");
						output.append(Long.toHexString(aMethod.getJitEnd()));
						notifyObservers(output.toString());
					}
				}
			}
		}


		return "finished \"dis jitm\"";
	}
	
	private String doTrace(CommandDetails fullCommand){
		String rc = null;
		
		String[] TRACE_VERBS = { "FORMAT","EXTRACT","SUMMARY","HELP","DISPLAY","THREADS","ENTRIES","INDENT","VERBOSE","SYMBOLIC",
								 "DATADIR","SET","OUTFILENAME","DIS"};
	
		String noun = fullCommand.getNoun();
		// A bare "trace" with no noun is treated as "trace help".
		if (null == noun) { noun = "HELP"; }	// allow for no-noun
		
		// Identify the command
		int index = -1;
		for (int i = 0;i < TRACE_VERBS.length;i++){
			if (-1 == index){
				if (noun.equals(TRACE_VERBS[i])){
					index = i;
				}
			}
		}
		// The shared trace processor is created only for a recognised noun, and it is kept for the
		// rest of the session.
		if (-1 != index){
			if (null == traceProcessor) {
				traceProcessor = new J9JVMBaseTraceCommands(this);
			}
		}
		
		switch (index){
		case 0: 	// FORMAT
			rc = traceProcessor.traceFormat(fullCommand.getRest());
			break;
		
		case 1: 	// EXTRACT
			rc = traceProcessor.traceExtract(fullCommand.getRest());
			break;
		
		case 2:		// SUMMARY
			rc = traceProcessor.traceSummary(fullCommand.getRest());
			break;
		
		case 3	:	// HELP
			rc = "\n\n" + Console.getHelp("TRACE");
			break;
			
		case 4 :	// DISPLAY
		// "DIS" is an alias for "DISPLAY".
		case 13 :	// DIS 
			rc = traceProcessor.traceDisplay(fullCommand.getRest());
			break;
		
		case 5 	:	// THREADS
			rc = traceProcessor.traceThreads(fullCommand.getRest());
			break;
			
		case 6:		// ENTRIES
			rc = traceProcessor.traceEntries(fullCommand.getRest());
			break;
			
		case 7 :	// INDENT
			// INDENT, VERBOSE and SYMBOLIC share one handler, which is told apart by the noun
			// passed in.
			rc = traceProcessor.traceIVS(noun,fullCommand.getRest());
			break;
			
		case 8 :	// VERBOSE
			rc = traceProcessor.traceIVS(noun,fullCommand.getRest());
			break;
		
		case 9 :	// SYMBOLIC
			rc = traceProcessor.traceIVS(noun,fullCommand.getRest());
			break;
		
		case 10:	// DATADIR
			rc = traceProcessor.traceDatadir(fullCommand.getRest());
			break;
			
		case 11:	// SET
			rc = traceProcessor.traceSet(fullCommand.getRest());
			break;
			
		case 12: 	// OUTFILENAME
			rc = traceProcessor.traceOutfilename(fullCommand.getRest());
			break;
				
		default	:	// Unrecognised 
			rc = " Unrecognised TRACE subcommand \"" + noun +"\"\n\n" + Console.getHelp("TRACE");
		}
			
		return rc;
	}
	
	
	//	 Check for a potential deadlock
	//	 The technique is simple - 
	//	 	1. check every blocked thread
	//	 	2. obtain the monitor it is waiting on
	//	 	3. obtain the thread that holds that monitor (if owner=0  then it isn't actually held)
	//	 	   ask that thread what it is waiting on  
	//	 	   if that monitor has no owner then it isn't contributing to the deadlock!
	//	 	4. Work our way through the threads until we;
	//	 		(a) find a thread which is not waiting (so no deadlock)
	//	  		(b) find a cycle (the blocked thread we started from)
	//	 		(c) find a cycle (some intermediate thread)
	//
	private String doDeadlock(){
		String rc = null;
		Vector deadlockedThreads = new Vector();	// any blocked thread whose monitor is owned by another thread
		
		Vector threads = DumpConsole.getTheDump().getCurrentJvm().getThreads();	
		for (int i = 0;i < threads.size();i++){			
			GenericThread aThread = (GenericThread)threads.get(i);
			// Only threads whose state is exactly "Blocked" and whose monitor has a nonzero owner
			// become candidates. An owner of 0 means the monitor is not held.
			if (aThread.getState().equals("Blocked")){
				String monitorId = aThread.getMonitorId();
				if (null != aThread.getMonitorId()){
					J9Monitor aMon = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(monitorId));
					long threadId = aMon.getOwner();
					if (threadId != 0){
						deadlockedThreads.add(aThread);
					}
				}

			}
		}

		if (deadlockedThreads.size() == 0){
			notifyObservers("\n\tNo deadlocks detected\n");
		}
		else{
			int found = 0;
			// Each candidate's chain is walked on its own. A cycle of n threads is therefore
			// reported once from each member, and once more from each thread that waits on it.
			for (int i = 0 ;i < deadlockedThreads.size();i++){	// Check each candidate (this could be an n squared process!)
				String culprits = checkDeadlockCandidate((GenericThread)deadlockedThreads.get(i));
				if (null != culprits) { 
					notifyObservers(culprits);
					found = 1;
				}
			}
			
			if (0 == found){
				notifyObservers("\n\tNo deadlocks detected\n");
			}
		}
		
		
		return rc;
	}
	
	private String checkDeadlockCandidate(GenericThread gt){
		String rc = null;
		Vector checkedThreads = new Vector();
		int cycleFound = 0;	// set once a cycle has been found
		int finished = 0;
		
		J9Monitor aMon =  J9JVMConsole.getMonitor(DumpUtils.parseLongHex(gt.getMonitorId()));
		checkedThreads.add(gt);	// prime the "scan"
		int cycleStart = 0;	// position in the chain where the cycle starts
		
		// Follows the chain monitor -> owning thread -> monitor that thread waits on. It stops
		// when a monitor has no owner, when an owner waits on nothing, or when an owner is already
		// in checkedThreads. For example, T1 waits on M1 owned by T2, T2 waits on M2 owned by T3,
		// and T3 waits on M3 owned by T2. The chain grows to [T1,T2,T3], T2 repeats at index 1,
		// and cycleStart becomes 1.
		while (0 == finished){
			long threadId = aMon.getOwner();
			if (threadId != 0){
				GenericThread thisThread	 = J9JVMConsole.getKnownThread(threadId);

				if (null == thisThread.getMonitorId()){
					finished = 1;
					continue;	//reached the head of a chain - back out because this is not a deadlock
				}
				for (int i = 0;i < checkedThreads.size();i++){
					// Threads are compared by identity, so a repeat is only seen when
					// getKnownThread returns the same GenericThread instances that are already in
					// the chain.
					if (thisThread == (GenericThread)checkedThreads.get(i)){
						cycleFound = 1;
						finished = 1;
						cycleStart = i;
						break;
					}
				}
				if (1 == cycleFound){
					rc = formulateDeadlockOutput(checkedThreads,cycleStart);
					continue;
				}
				if (0 == finished){
					checkedThreads.add(thisThread);	
					aMon = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(thisThread.getMonitorId())); // set up next thread to check
				}
			}
			else{	// monitor has no owner so is not contributing
				finished = 1;
			}
		} 
		
		return rc;
	}
	
	/**
	 * index is the chain position where the cycle closes. At 0 the first thread is itself in the
	 * cycle, and every other entry is listed as a fellow participant. Any other value means the
	 * first thread only waits on a cycle among later entries, so it alone is described and no
	 * separator line is added.
	 */
	private String formulateDeadlockOutput(Vector culprits,int index){
		StringBuffer sb = new StringBuffer();
		
		GenericThread head = (GenericThread)culprits.get(0);

		String monId = head.getMonitorId();
		
		String monObjName = J9JVMConsole.getMonitor(DumpUtils.parseLongHex(monId)).getObjectAddrAsString();
		String threadName = head.getThreadName();
		String threadString;
		if (null == threadName){
			threadString = "";
		}
		else{
			threadString = " (" + threadName + ")";
		}
		
		if (index != 0){
			sb.append("\nThread " +head.getThreadId() +threadString);
			sb.append(" \n\t has become hung on a deadlock between two (or more) other threads.");
			sb.append("\n It is trying to obtain a lock on object " + monObjName + " using monitor " + monId);
		}
		else {
			sb.append("\nThread " +head.getThreadId() +threadString + " is participating in a deadlock with " + (culprits.size()-1) + " other thread(s).");
			sb.append("\n It is trying to obtain a lock on object " + monObjName + " using monitor " + monId);
			sb.append("\n\nThe other participating thread(s): ");
			for (int i = 1;i < culprits.size();i++){
				GenericThread participant = (GenericThread)culprits.get(i);
				threadName = participant.getThreadName();
				if (threadName == null){
					threadString = "";
				}
				else{
					threadString = " (" + threadName +")";
				}
				sb.append("\n\t\t" + participant.getThreadId()+ "  " + threadString);
			}
		}

		Vector lockedObjects = J9JVMConsole.getLockedObjectsByThread(head);
		if (lockedObjects != null){
			sb.append("\n\nThread "+ head.getThreadId() +" has locks on the following objects:");
			for (int i = 0;i < lockedObjects.size();i++){
				J9Object lo = (J9Object)lockedObjects.get(i);
				sb.append("\n\t"+lo.getClassForObject().getName()+"@0x"+Long.toHexString(lo.getObjectAddress()));
			}
		}
		
		if (0 == index){
			sb.append("\n======================================================");
		}
		return sb.toString();
	}
	
	

	private String doDisplayObjectSummary(String className){
		String rc = null;
		int instances = 0;
		// Ten addresses per line for 32-bit dumps and five for 64-bit, whose addresses can print
		// twice as many hex digits. On a 32-bit dump, 23 entries give lines of 10, 10 and 3.
		int objsPerLine = 10;
		
		if (false == J9JVMConsole.getTheDump().is32bit()){
			objsPerLine = 5;
		}
		
		J9JVMConsole.getTheDump().getDumpName();
		// Check the availability of the names index file
		DvNamesIndexFile nameFile = J9JVMConsole.getNamesFile();
		// Listing a class's instances needs a names index completed by a full "dis os".
		if (null == nameFile || true != nameFile.isComplete){
			rc = "\"dis os\" needs to be run first ";
		}
		else {
			instances = nameFile.getInstanceCountForClass(className);
			if (0 == instances){
				rc = "0 object instances for class \"" + className +"\"";
			}
			else{
				notifyObservers("\nThere are " + instances +" instances of " +  className + " ....\n");
				
				long entries[] = nameFile.getInstancesForClass(className);
				
				StringBuffer sb = null;
				int lineCount = 0;
				for (int i=0;i < entries.length;i++){
					if (null == sb){
						sb = new StringBuffer();
					}
					sb.append("  0x" + Long.toHexString(entries[i]));

					// Output the results
					lineCount++;
					if (objsPerLine == lineCount){
						notifyObservers(sb.toString());		// Write out the row of entries
						sb.setLength(0);
						lineCount = 0;
					}
				}
				if (lineCount > 0){
					notifyObservers(sb.toString());		// Pick off any leftovers
				}
			}
		}
		return rc;
		
	}
	
	
	
	// Display a summary of the objects on the HEAP
	private  String doDisplayObjectSummary(){
		String rc = null;	
		
		long totalObjects = 0;
		long totalObjectBytes = 0;
		long totalInstances = 0;
		long totalInstanceBytes = 0;
		int numberOfLocks = 0;
		
		J9Heap[] theHeaps = J9Heap.getTheHeaps();
		if (null == theHeaps){
				return "\n!!! Error !!! \n   No heaps available to scan. This suggests a problem with the xml file\n   generated by jextract (i.e. no <objects> elements within the xml).\n!!! Error !!! \n";
		}
		
		String dumpName = J9JVMConsole.getTheDump().getDumpName();
		// Check the availability of the names index file
		DvNamesIndexFile nameFile = J9JVMConsole.getNamesFile();
		// An existing index is reused only if complete; otherwise a new names index file is
		// created for this dump.
		if (null == nameFile || true != nameFile.isComplete){
			// Create a names index file
			try{
				nameFile = new DvNamesIndexFile(dumpName,123456l);
			} 
			catch (IOException ioe){
				Console.reportError("Unable to create names index file",null);
				return ioe.getMessage();
			}
			
		}
		J9JVMConsole.setNamesFile(nameFile);
		notifyObservers("\n Names index file in use is: " + J9JVMConsole.getNamesFile().getName() + "\n\n");
		
		StringBuffer sb = new StringBuffer();
		sb.append(" Heap Summary\n ============");
		sb.append("\n\n  WARNING: It can take a long time to traverse the heaps! - Please be patient");
		notifyObservers(sb.toString());
		
			// Get an object iterator over the specified heaps
		J9ObjectIterator objectIterator = J9ObjectIterator.getObjectIterator(this);
		
		while (true == objectIterator.hasNext()) {
			J9Object theObject = (J9Object) objectIterator.next();
			
			if (theObject.isInstanceOfClass()){
				totalInstances++;
				totalInstanceBytes += theObject.getInstanceSize();
			}
			else{
				totalObjects++;
				totalObjectBytes+= theObject.getInstanceSize();
			}
			// Record this object in the names index file
			if (false == nameFile.isComplete) {
				nameFile.write(theObject);
			}
			
			// allocBitsDone is static, so object positions are recorded in the heaps only on the
			// first full scan. Later scans skip this step.
			if (false == allocBitsDone){
				// Objects outside any known heap segment (heapId -1) are not recorded
				if (theObject.getHeapId() != -1){
					theHeaps[theObject.getHeapId()].recordObjectPosition(theObject.getObjectAddress());
				}
				
			}
			// See if any of these are locked
			if ((theObject.getLockInfo() >>> 8) << 8 != 0){
				J9JVMConsole.addLockedObject(theObject);
				numberOfLocks++;
			}
			
		} // EndWhile
		
		allocBitsDone = true;
		
		nameFile.commit();	// Save the index
		
		// Retrieve all the class names - from the nameFile
		Vector classNames = nameFile.getAllClassNames();
		
		notifyObservers("\n\nObject Summary");
		for (int i=0;i < classNames.size();i++){
			String className = (String)classNames.get(i);
			int cnt = nameFile.getInstanceCountForClass(className);
			long size = nameFile.getInstanceSizeForClass(className);
			// The count and size lookups must use the unconverted name, because that is how the
			// names file is keyed; the converted form is used only for display.
			className = convertArrayName(className);
			// The printed total is the count times the getInstanceSizeForClass value; e.g. 4
			// instances and a value of 24 print 96.
			notifyObservers("  " + className + "  has " + cnt + " instances (total size= " + (cnt * size) +")");
			
		}
		
		notifyObservers("\n\n\tTotal number of class instances = " + totalInstances);
		notifyObservers("\tTotal size of class instances   = " + totalInstanceBytes + " bytes");
		notifyObservers("\n\tTotal number of objects = " + totalObjects);
		notifyObservers("\tTotal size of objects   = " + totalObjectBytes + " bytes");
		notifyObservers("\n\tTotal locked objects    = " + numberOfLocks);

		// Set only after the summary is printed. "dis cls" and "dis os <class>" test isComplete,
		// so they treat the index as unusable until a full scan has finished.
		nameFile.isComplete = true;	// Objects have been indexed
		
		// Heap dump commands are registered only after a full "dis os" scan.
		HeapDumpBaseCmds hdbc = new HeapDumpBaseCmds();
		DumpConsole.addInAdditionalCommands(hdbc.getCommandSet(),hdbc);
		
		return rc;
	}
	
	private String doDisplayClassSummary(String className){
		String rc = null;
		Set classes = J9JVMConsole.getKnownClassesByName().keySet();
		String[] sortedClasses = new String[classes.size()];
		
		
		DvNamesIndexFile nameFile = J9JVMConsole.getNamesFile();
		boolean usableNameFile = false;
		if (null == nameFile || true != nameFile.isComplete){
			// "dis os" hasn't been run
		}
		else {
			usableNameFile = true;
		}
		
		// A null, empty or "*" name lists every known class in sorted order.
		if (null == className || className.equals("*") || className.equals("")){
		
			Iterator i = classes.iterator();
			int j=0; 
			while (i.hasNext()){
				sortedClasses[j] = (String)i.next();
				j++;
			}
			Arrays.sort(sortedClasses);
			
			for (int k = 0;k < sortedClasses.length;k++){
				J9Class aClass = (J9Class)J9JVMConsole.getKnownClassesByName().get(sortedClasses[k]);
				String output =null;
				
				String classname = aClass.getName();
				long instanceSize = aClass.getInstanceSize();
				output = classname + "    instance size=" + instanceSize;
				
				// Object counts are shown only once a complete names index exists.
				if (true == usableNameFile){
					int count = nameFile.getInstanceCountForClass(aClass.getName());
					output = output + "    object count=" + count;
				}
				notifyObservers(output); 

			}
		}
		else{
			J9Class aClass = J9JVMConsole.getClass(className);
			if (null != aClass){
				long instanceSize = aClass.getInstanceSize();
				String output = className + "    instance size=" + instanceSize;

				
				if (true == usableNameFile){
					int count = nameFile.getInstanceCountForClass(className);
					output = output + "    object count=" + count;
				}
				notifyObservers(output);

				if (true == usableNameFile){
					String objectsum = "  ";
					
					long[] instances = J9JVMConsole.getNamesFile().getInstancesForClass(className);
					if (null != instances){
						for (int i=0;i < instances.length;i++){

							// A line is flushed before entries 0, 6, 12 and so on, so the first
							// output is just the indent. For example, 8 instances give the indent,
							// then a line of 6, then a final line of 2.
							if (0 == i % 6){ // Start a new line every 6 entries
								notifyObservers(objectsum);
								objectsum = "  ";	// To get the indent right
							}
							objectsum += "  0x" + Long.toHexString(instances[i]);
						}
					}
					else{
						objectsum = "\n No objects instances for this class";
					}
					notifyObservers(objectsum);
				}
				
			}
			else{
				rc = "Cannot find specified class (\"" + className + "\")";
			}
		}
		
		return rc;
	}
	
	
	/** 
	 * Checks the prerequisites of the given command.
	 * Returns the reasons it cannot be run yet, or null if it can.
	 */
	public String checkCommandValidity(Command theCommand){
		// All unmet prerequisites are collected together; an empty result is turned into null,
		// meaning the command may run.
		StringBuffer error = new StringBuffer();
		
		
		// Do we need to have run "set dump" before this one is allowed?
		if ((true == theCommand.isSetDumpRun()) && (null == DumpConsole.getTheDump())){
			error.append("\n \"Set dump\" needs to be run before this command! (no dump file established)");
		}
		// Check for metadata
		if ((true == theCommand.isSetMetadataRun()) && (null == J9JVMConsole.getKnownHeaps())){
			error.append("\n \"Set metadata\" needs to be run before this command! (no known heaps)");
		}
		if ((true == theCommand.isDisOsRun()) && (null == J9JVMConsole.getNamesFile())){
			error.append("\n \"Dis os\" needs to be run before this command! (no names index file)");
		}
		String rc = error.toString();
		if (rc.equals("")) { rc = null; }
		
		return rc;
	}
	
	
	// Describe what the given address refers to
	public static String whatis(String hexAddress, long addr , CommandPlugin cp){
		// need to determine which heap it goes onto
		String id = null;
		
		int theHeapId = J9Heap.whatHeap(addr);
		if (-1 == theHeapId){
			cp.notifyObservers("\t\"" + hexAddress + " is NOT within any known heap segment (heapId = " + theHeapId + ")");
			// add in the class badge check
			int classBadgeLength = 12 * 2;	// For 64bit
			if (DumpConsole.getTheDump().is32bit()){
				classBadgeLength = 12;	// For 32bit	
			}
			
			HashMap potentialClasses = J9JVMConsole.getKnownClassesByName();	
			Iterator i = potentialClasses.keySet().iterator();
			while (i.hasNext()){
				J9Class aClass = (J9Class)potentialClasses.get(i.next());
				
				long clsAddress = aClass.getClassAddress();
				
				// Matches when addr lies from 0 up to, not including, classBadgeLength bytes above
				// the class address. On 64-bit (24 bytes), with a class at 0x1000, 0x1000 is its
				// address, 0x1010 is within it, and 0x1018 is not matched.
				if (addr - clsAddress < classBadgeLength && addr - clsAddress >= 0){	// The difference between the two addresses is less then the class badge length
					if (clsAddress == addr){
						cp.notifyObservers("\t\"" + hexAddress + " is the address of the java/lang/Class object ....");
					}
					else{
						cp.notifyObservers("\t\"" + hexAddress + " is within the java/lang/Class object ....");
					}
					cp.notifyObservers("\t\t .... for: " + aClass.getName());
				}
			}
		}
		else {	
			J9Heap aHeap = J9Heap.getAHeap(theHeapId);
			long segmentAddr = aHeap.getStart();
			cp.notifyObservers("\t\"" + hexAddress + " is within a heap segment (heapId="+theHeapId + " which starts at 0x" + Long.toHexString(segmentAddr) + ")");
		
			// see if addr is actually the start of an object
			J9Object theObject = J9Heap.checkForObject(addr);
			if (null != theObject){
				String className = convertArrayName(theObject.getClassForObject().getName());
				cp.notifyObservers("\t\"" + hexAddress + " is start of an object - an instance of " + className);
			}
			else{
				theObject = J9Heap.checkForObjectBeforeAddress(addr);
				if (null != theObject){
					// check to see it is actually within range!
					long startOfObjectAddress = theObject.getObjectAddress();
					int objectSize = theObject.getInstanceSize();
					String className = convertArrayName(theObject.getClassForObject().getName());

					// The end test is exclusive. For an object at 0x2000 of size 16, 0x200f is
					// reported as within at offset 15, while 0x2010 is reported as orphaned.
					if (startOfObjectAddress + objectSize > addr){
						cp.notifyObservers("\t\"" + hexAddress + " is within an object on the heap.  " +
							 	   		   "Offset " + (addr - startOfObjectAddress) + " within " + className + "instance @ 0x" + Long.toHexString(startOfObjectAddress));			
					}
					else {	// is in an orphaned object
						cp.notifyObservers("\t\"" + hexAddress + " is ORPHANED on the heap.  " +
				   	       	   		   "Offset " + (addr - startOfObjectAddress) + " from " + className + "instance @ 0x" + Long.toHexString(startOfObjectAddress));			
					}
				}
			}
		}
		
		// isThisAMonitor returns either a descriptive String or a J9Monitor, and each is printed
		// differently.
		Object theMonitor = J9JVMConsole.isThisAMonitor(addr);
		if (null != theMonitor){
			if (theMonitor instanceof String){
				cp.notifyObservers("\t\"" + hexAddress + "\": " + theMonitor);
			}
			else 
			{
				cp.notifyObservers("\t\"" + hexAddress + "\" is a monitor: " + ((J9Monitor)theMonitor).getName());
			}

		}
		HashMap potentialClasses = J9JVMConsole.getKnownClassesByName();
		Iterator i = potentialClasses.keySet().iterator();
		while (i.hasNext()){
			String key = (String)i.next();
			J9Class aClass = (J9Class)potentialClasses.get(key);
			
			J9Method[] methods = null;
			if (aClass.getMethods() != null) {
				Vector methodsVector = aClass.getMethods();
				methods = (J9Method[])methodsVector.toArray(new J9Method[0]);
				for (int m=0;m < methods.length;m++)
				{
					long startByteCode = methods[m].getBcStart();
					long startJitStart = methods[m].getJitStart();
					// A start of 0 means the method has no such range. Both bounds are inclusive,
					// and every class is scanned, so all matching methods are reported.
					if (startByteCode != 0 && addr >= startByteCode && addr <= methods[m].getBcEnd()){
						cp.notifyObservers("\t\"" + hexAddress + "\" is within the byte code range (0x" +
								 Long.toHexString(startByteCode) + " thru 0x" +
								 Long.toHexString(methods[m].getBcEnd())+")...\n" +
								 "\t\t" + "for method \"" + methods[m].getMethodName() + "\"...\n" + 
								 "\t\t" + "with signature \"" + methods[m].getSignature() + "\"... \n" +
								 "\t\t" + "in class \"" + aClass.getName() + "\"");
					}
					if (startJitStart != 0 && addr >= startJitStart && addr <= methods[m].getJitEnd()){
						cp.notifyObservers("\t\""+hexAddress + "\" is within the jitted code range (0x" + Long.toHexString(startJitStart)+
									" thru 0x"+  Long.toHexString(methods[m].getJitEnd())+ ") for method \""+methods[m].getMethodName()+
									"\" with signature \"" + methods[m].getSignature() + "\" in class \""  + aClass.getName() +"\"");
					}
				} // Each method
			} // There were methods
		}
		return id;
		
	}

	
	public static boolean isSetMetaDataDone(){
		return setMetaDataDone;
	}
	
	/*
	 * We might need to convert xml's array class names into what is known to the jvm if the referenced
	 * object is compressed  - so it should be cheap to perform this operation and have some 
	 * good heuristics here to do it only when it matters.  
	 */
	private static String convertArrayName(String arrayName){
		// E.g. xml generated would have [[[C  and would display as [[0x85012133
		// so we have to remove that 0x stuff...
		String rc = arrayName;
		// Only the text after the last '[' is examined. If it starts with lower-case "0x" it is
		// taken as a class address and replaced by that class's name; e.g. "[[0x1f40" becomes "[["
		// followed by the name of the class at 0x1f40.
		if (arrayName.startsWith("[")){
			int closePosition = arrayName.lastIndexOf("[");
			String classId = arrayName.substring(closePosition+1);
			if (classId.startsWith("0x")){
				J9Class aClass = J9JVMConsole.getClass(DumpUtils.parseLongHex(classId));
				String className = aClass.getName();
				String prefix = arrayName.substring(0,closePosition+1);
				rc = prefix + className;
			}
		}
		return rc;
	}
	
	/**
	 * If the element class name is not known, the input is returned unchanged.
	 */
	private static String reConvertArrayName(String arrayName){
		// The reverse of convertArrayName: replace the element class name with its class id
		String rc = arrayName;
		if (arrayName.startsWith("[")){
			int closePosition = arrayName.lastIndexOf("[");
			String className = arrayName.substring(closePosition+1);
			
			J9Class aClass = J9JVMConsole.getClass(className);
			if (null != aClass){
				String prefix = arrayName.substring(0,closePosition+1);
				rc = prefix + aClass.getId();
			}
		}
		return rc;
	}
	
	/**
	 * Reads at most 100 characters and accepts the file only when the first five match "<?xml" or,
	 * failing that, the five values in utf8lead. A file shorter than five characters, or one that
	 * cannot be read, gives false. A missing file throws, so the caller can look under WORKDIR.
	 */
	private static boolean checkXML(File xmlFile) throws FileNotFoundException{
		boolean rc = false;
		char[] xmlLead = { '<','?','x','m','l'};
		char[] utf8lead = { 20,26,204,95,37 };
		
		FileReader fr = null;
		
		try{
			fr = new FileReader(xmlFile);

			try {
				
				char[] contents = new char[100];
				fr.read(contents);
				fr.close();
				
				boolean matched = true;
				for (int i = 0; i < xmlLead.length; i++) {
					if (contents[i] != xmlLead[i]) {
						matched = false;
					}
				}
				
				if (false == matched) {
					// Try again with the alternative lead sequence
					matched = true;
					for (int i = 0; i < utf8lead.length; i++) {
						if (contents[i] != utf8lead[i]) {
							matched = false;						
						}
					}
				}
				
				rc = matched;
				
			} catch (IOException ioe) {
				
			}
			
			
		} catch (FileNotFoundException fnf){
			// can't continue!
			throw fnf;
		}
		
		return rc;
	}
}
