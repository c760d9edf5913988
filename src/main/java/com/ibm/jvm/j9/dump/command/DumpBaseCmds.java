package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleUtils;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.ZipHandler;
import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9AddressSpace;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Module;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;
import com.ibm.jvm.j9.dump.systemdump.NativeThreadContext;
import com.ibm.jvm.j9.dump.systemdump.Symbol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * <B>DumpBaseCmds</B>
 * <p>
 * Base commands plugin
 */
public class DumpBaseCmds extends CommandPlugin {
    private Observer              observer;
    private DumpBaseCmds          mySelf = this;
    private Command               myCommands[] = new Command[1];
    private Command               commandsPostSetDump[];
    private static Dump           theDump;                  // The dump we're
    // interested in..
    private static GenericThread  currentThread;

    private static ZipHandler     zh;
    private static String         zipDir;

    /**
     * Constructor:
     * <p>
     */
    public DumpBaseCmds() {
        myCommands[0] = new Command("set", "dump", mySelf, false, false,
                false, "Identifies the dump to work with");
        commandsPostSetDump = new Command[] {
                new Command("dis", "mmap", mySelf, true, false, false,
                        "Displays the virtual address ranges within the dump"),
                new Command("dis", "mem", mySelf, true, false, false,
                        "Formats and displays portions of memory"),
                new Command("dis", "sys", mySelf, true, false, false,
                        "Displays build and version info for the JVM"),
                new Command(
                        "dis",
                        "ptr",
                        mySelf,
                        true,
                        false,
                        false,
                        "Displays the value at an address as a pointer"),
                new Command(
                        "dis",
                        "long",
                        mySelf,
                        true,
                        false,
                        false,
                        "Displays the value at an address as a long (8 bytes)"),
                new Command(
                        "dis",
                        "int",
                        mySelf,
                        true,
                        false,
                        false,
                        "Displays the value at an address as an int (4 bytes)"),
                new Command("find", "*", mySelf, true, false, false,
                        "Find a string in memory"),
                new Command("findptr", "*", mySelf, true, false, false,
                        "Find a pointer in memory"),
                new Command("findnext", "*", mySelf, true, false, false,
                        "Repeat previous find command"),
                new Command("whatis", "*", mySelf, true, false, false,
                        "Attempt to identify where an address "),
                new Command("+", "*", mySelf, true, false, false,
                        "Scroll forwards through memory"),
                new Command("-", "*", mySelf, true, false, false,
                        "Scroll backwards through memory"),
                new Command("set", "as", mySelf, true, false, false,
                        "Set current AddressSpace"),
                new Command("set", "proc", mySelf, true, false, false,
                        "Set current Process within AddressSpace"),
                new Command("dis", "proc", mySelf, true, false, false,
                        "Display details on current process"),
                new Command("dis", "thread", mySelf, true, false, false,
                        "Display thread details"),
                new Command("set", "thread", mySelf, true, false, false,
                        "Set the current thread"),
                new Command("dis", "rs", mySelf, true, false, false,
                        "Display raw stack for native threads"),
                new Command("dis", "sym", mySelf, true, false, false,
                        "Display all known symbols"),
                new Command("dis", "ns", mySelf, true, false, false,
                        "Display native stack for thread") };
    }

    /** {@inheritDoc} */
    public String go(String input, String fullInput) {
        String result = null;

        CommandDetails cmdDetail = new CommandDetails(input);

        String verb = cmdDetail.getVerb();
        String noun = cmdDetail.getNoun();
        // SET DUMP, SET AS and SET PROC are checked before the dump test because SET DUMP creates
        // the dump; the others use theDump and assume one is already set.
        if (verb.equals("SET") && noun.equals("DUMP")) {
            result = doSetDump(cmdDetail.getRest());
        }

        if (verb.equals("SET") && noun.equals("AS")) {
            result = doSetAS(cmdDetail.getRest());
        }

        if (verb.equals("SET") && noun.equals("PROC")) {
            result = doSetProc(cmdDetail.getRest());
        }

        /*
         * Now check if we have a dump - by issuing a set dump command. If we do
         * not yet have a dump then we are unable to process the other commands.
         */
        if (null == theDump) {
            theDump = DumpConsole.getTheDump();
        }

        if (null != theDump) {
            if (verb.equals("DIS") && noun.equals("MMAP")) {
                result = doMemMap();
            } else if (verb.equals("DIS") && noun.equals("MEM")) {
                result = doDisplayMem(cmdDetail.getRest());
            } else if (verb.equals("DIS") && noun.equals("SYS")) {
                result = doDisplaySys();
            } else if (verb.equals("DIS") && noun.equals("PROC")) {
                result = doDisProc();
            } else if (verb.equals("DIS") && noun.equals("THREAD")) {
                result = doDisplayThread(cmdDetail.getRest());
            } else if (verb.equals("DIS") && noun.equals("NS")) {
                result = doDisplayNativeStack(cmdDetail.getRest());
            } else if (verb.equals("DIS") && noun.equals("RS")) {
                result = doRawStack();
            } else if (verb.equals("DIS") && noun.equals("SYM")) {
                result = doDisSym();
            } else if (verb.equals("SET") && noun.equals("THREAD")) {
                result = doSetThread(cmdDetail.getRest()); //short thread id
            } else if (verb.equals("FIND")) {
                result = goFind("FIND", noun, cmdDetail, fullInput);
            } else if (verb.equals("FINDNEXT")) {
                result = doFindNext();
            } else if (verb.equals("FINDPTR")) {
                result = doFindPtr(noun, cmdDetail);
            } else if (verb.equals("DIS")
                       && (noun.equals("PTR") || noun.equals("INT") || noun
                               .equals("LONG"))) {
                result = doDisplayPIL(cmdDetail.getRest(), noun);
            } else if (verb.equals("WHATIS")) {
                result = doWhatis(noun);
            } else if (verb.equals("+") || verb.equals("-")) {
                result = doPlusMinus(verb);
            }
        }

        return result;
    }
    
    /** {@inheritDoc} */
    public String cleanUp() {
        // close files
        if (theDump != null) {
            try {
                theDump.close();
            } catch (IOException e) {
                System.out.println("IOException when closing Dump file. /n" + e);
            }
        }
        if (zh!=null){
            zh.close();
        }
        if (zipDir!=null){
            // The temporary folder is removed only when every extracted file is deleted; otherwise
            // its path is returned so the caller can report it.
            boolean ok = true;
            
            File tempDir = new File(zipDir);
            File[] tempFiles = tempDir.listFiles();
            if(tempFiles != null) {
                int found = tempFiles.length;
                for(int i=0; i<found; i++) {
                    ok = tempFiles[i].delete() && ok;
                }
            }
            
            if(ok && tempDir.delete()!=false) {
                return null;
            }else {
                return zipDir;
            }
        }else {
            return null;
        }
    }

    /**
     * <B>goFind</B>
     * <p>
     * Format the search for a character or hex strings in memory.
     * 
     * @param verb
     *            - word identified as verb
     * @param noun
     *            - word identified as noun
     * 
     * @param cmdDetail
     *            - "CommandDetail" class handler for split up input
     * 
     * @param input
     *            - the command the user input
     * 
     * @return String - null is the normal response <br>
     *         Error message otherwise
     * 
     */
    private String goFind(String verb, String noun, CommandDetails cmdDetail,
            String input) {
        String searchString = null;

        /*
         * A potential problem we need to address at this point is where the
         * user has just issued a "find" and not passed in any parameters. This
         * fact is trapped here and the user should be told what is expected.
         */

        StringTokenizer st = new StringTokenizer(input, " ,");
        // At least two tokens are needed, the verb and a search string; with fewer the FIND help
        // is returned.
        if (st.countTokens() > 1) {
            st.nextToken();
            searchString = st.nextToken();
        }

        if (searchString == null) {
            return doFindHelp();
        }

        /*
         * Is the first character a " ? If so, we will assume that the user is
         * looking for a string and may want to include a comma a la...
         * 
         * " 8.0.1", 0, 0xffffff, 1
         */
        boolean wantQuotedRemoved = false;
        // The search string is taken from the raw input, not the tokens, so quoted text can hold
        // spaces and commas.
        int pos = input.indexOf("\"");
        int pos2 = -1; // Lets assume that there is no end quote
        if (searchString.startsWith("\"")) {
            pos = input.indexOf("\"");
            pos2 = input.lastIndexOf("\"");

            // An opening quote with no other quote after it is handled as an unquoted string.
            if (pos2 != pos) {
                /*
                 * So we have an end quote. The quoted text is only taken as the
                 * search string when the end quote is followed by a comma or
                 * ends the input.
                 */
                wantQuotedRemoved = true;
                int inputLength = input.length();
                // The closing quote must be the last character or be followed by a comma;
                // otherwise the first token is searched as it is and the remainder is left as set
                // by CommandDetails.
                if (inputLength > pos2 + 1) {
                    if (input.substring(pos2 + 1, pos2 + 2).equals(",")) {
                        searchString = input.substring(pos + 1, pos2);
                        // The remainder starts after the comma that follows the closing quote.
                        cmdDetail.setRest(input.substring(pos2 + 2));
                    }
                } else if (inputLength == pos2 + 1) {
                    searchString = input.substring(pos + 1, pos2);
                    cmdDetail.setRest(null);
                }
            } else { // Make sure we do not get lured on by quotes further in
                     // String
                pos2 = -1; // So we have to assume that there is no second quote
                           // and trunk on first available ",
                int posComma = input.indexOf(",");
                // The remainder keeps its leading comma; it tokenizes to the same fields.
                if (-1 != posComma) {
                    cmdDetail.setRest(input.substring(posComma));
                }
            }
        } else {
            int posComma = input.indexOf(",");
            if (-1 != posComma) {
                cmdDetail.setRest(input.substring(posComma));
            }
        }

        return findInMemory(verb, searchString, cmdDetail.getRest(),
                wantQuotedRemoved);
    }

    /** {@inheritDoc} */
    public Command[] getCommandSet() {
        return myCommands;
    }

    /**
     * <B>doSetAS</B>
     * <p>
     * Set the address space we are interested in
     * 
     * @param rest
     *            - The name of the address space to switch to
     * @return error message or null if all OK
     * 
     */
    private String doSetAS(String rest) {
        String result = "Not yet supported";

        if (theDump.getAddressSpaceCount() <= 1) {
            result = "Only 1 address space (" + theDump.getCurrentASName()
                     + ")";
        }

        return result;
    }

    /**
     * <B>doSetProc</B>
     * <p>
     * Set the process in a process within a given address space
     * 
     * @param rest
     *            - Name of the process we are interested in
     * @return error message or null if all OK
     * 
     */
    private String doSetProc(String rest) {
        return "Not yet supported";
    }

    /**
     * <B>doDisProc</B>
     * <p>
     * Display details on the process, including any GPF details, environment
     * variables and loaded modules.
     * 
     * @return error message or null if all OK
     * 
     */
    private String doDisProc() {
        String result = null;
        StringBuffer sb = new StringBuffer();
        sb.append("\nProcess Information\n===================\n");

        sb.append("Architecture: ");
        Dump theDump = DumpConsole.getTheDump();
        if (theDump.is32bit()) {
            sb.append(" 32bit - ");
        } else {
            sb.append(" 64bit - ");
        }
        if (theDump.isLittleEndian()) {
            sb.append("Little Endian");
        } else {
            sb.append("Big Endian");
        }

        /*
         * Now gather up all thread info.
         */
        J9Jvm theJvm = theDump.getCurrentJvm();
        if (theJvm != null) {
            for (int i = 0; i < theJvm.getThreads().size(); i++) {
                GenericThread t = (GenericThread)theJvm.getThreads().get(i);
                sb.append("\n Thread: " + t.getThreadId() + "   "
                          + "Thread name: " + t.getThreadName());
            }
        } else {
            sb.append("\n No known java threads");
        }

        J9AddressSpace addressSpace = theDump.getAddressSpace(theDump.getCurrentAS());
        J9Process proc = addressSpace.getProcess(addressSpace.getCurrentProcess());

        /*
         * Command Line
         */
        sb.append("\n\nCommandLine = " + proc.getCmdLine());

        /*
         * Now add in the General Protection Fault info..
         */
        if (null != GenericSaxHandler.getGpfSb()) {
            sb.append("\n\nGPF details\n===============\n");
            sb.append(GenericSaxHandler.getGpfSb());
        }

        // Environment variables
        sb.append("\n\nEnvironment Variables\n"
                  + "=====================\n\n");
        Properties p = theDump.getEnvVars();
        if (p == null) {
            sb.append("  Data Unavailable\n");
        } else {
            Enumeration keys = p.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                Object value = p.get(key);
                sb.append("\t" + key + "=" + value + "\n");
            }
        }

        // Lib info
        sb.append("\n\nLoaded Information\n" + "==================\n");
        J9Module mi[] = proc.getLoadedInfo();
        if (null == mi) {
            sb.append("\n\nNO LOADED DATA AVAILABLE\n\n");
        } else {
            for (int iii = 0; iii < mi.length; iii++) {
                sb.append("\n\t" + mi[iii].getName());
                sb.append("\n\t\t at 0x" + Long.toHexString(mi[iii].getStartAddress()));
                long theLength = mi[iii].getSize();
                sb.append("  length=" + theLength + "(0x"
                                + Long.toHexString(theLength) + ")");
            }
        }
        notifyObservers(sb.toString());

        return result;
    }

    /*
     * <B>doSetDump</B>
     * 
     * <p> Open the dump file (extracting it first if it is a zip file) and
     * try to load matching metadata.
     * 
     * @param dumpFileName - full file name and path for the dump to be used.
     * @return error message or null if all OK
     * 
     */
    private String doSetDump(String dumpFileName) {
        String result = null;

        // A dump can be set only once per session.
        if (DumpConsole.getTheDump() != null) {
        	return "Set dump has already been done";
        }
        
        try {   
            if(zh!=null){
                zh.close();
            }
            //check for .zip extension
            if(dumpFileName.indexOf(".zip")>=0){
                File file = new File(dumpFileName);
                zh = new ZipHandler(file,null,null);
                dumpFileName = zh.openAndProcessZipFile(); 
                zipDir = zh.getTempDirName();
                notifyObservers("\nCompressed files extracted into temporary folder at:  "+zipDir+"\n");
            }    
            /*
             * Use a convenience method to check that the provided file is
             * "a dump" and if so the type of dump...
             */
            Dump dumpFile = Dump.getDumptype(dumpFileName);

            if (null == dumpFile) {
                result = "Unrecognized as a dump file";
            } else {
                /*
                 * Status the type of dump we were presented.
                 */
                result = "Recognised as a ";

                if (dumpFile.is32bit()) {
                    result = result + "32-bit ";
                } else {
                    result = result + "64-bit ";
                }

                if (dumpFile.isLittleEndian()) {
                    result = result + "little-endian ";
                } else {
                    result = result + "big-endian ";
                }

                result = result
                         + dumpFile.getSystemTypeAsString(dumpFile
                                 .getSystemType()) + " dump.";

                notifyObservers(result);
                // The recognition message was sent to observers, so null is returned as the normal
                // result.
                result = null;

                DumpConsole.setTheDump(dumpFile);
                // Lets have a go at locating and loading the library info

                Vector libvector = Dump.findDebugFiles(null, dumpFile, false);
                if (libvector == null || libvector.size() == 0) {
                    notifyObservers(" Unable to establish loaded libraries.....");
                }

                // The remaining commands are registered only after a dump is recognised, so they
                // cannot be chosen earlier.
                DumpConsole.addInAdditionalCommands(commandsPostSetDump, this);

                // SEE IF WE CAN FIND A METADATA FILE TO USE
                String mdfn = dumpFile.getDumpName() + ".xml";

                notifyObservers(" Trying to use \"" + mdfn
                                + "\" as metadata.....");
                File mdXmlFile = new java.io.File(mdfn);
                if (true == mdXmlFile.exists()) {
                    String setMetaData = "SET METADATA " + mdfn;

                    notifyObservers(" Issuing \"" + setMetaData + "\" .....");
                    int verbNounIndex = Console.findVerbNounCombo(setMetaData);
                    if (-1 != verbNounIndex) {
                        String result2 = Console.doCommand(verbNounIndex, setMetaData, null);

                        if (null != result2) {
                            notifyObservers("\n " + result2);
                        }
                    } else {
                        Console.reportError("Unable to find \"SET METADATA\" as a command", null);
                    }
                } else {
                    notifyObservers(" Unable to find \"" + mdfn + "\" ....."
                                    + " set metadata will need to be "
                                    + "entered manually");
                }
            }
        } catch (FileNotFoundException fnfexc) {

            // Was WORKDIR property provided?
            String workdir = Console.getProperty("WORKDIR");
            // A file that is not found is tried once more under WORKDIR; the prefix check stops
            // the retry from recursing again.
            if (null != workdir && !dumpFileName.startsWith(workdir)) {
                // We can redo this for "WORKDIR" + "DUMPNAME"
                String tempname = workdir + File.separator + dumpFileName;
                result = doSetDump(tempname);
            } else {
                result = "File \"" + dumpFileName + "\" not found";
            }
        } catch(ZipException zex){
            notifyObservers("Zip Exception when creating ZipHandler object." + zex);
        }catch(IOException ioex){
            notifyObservers("IO Exception when creating ZipHandler object."+ ioex);
        }

        return result;
    }

    /**
     * <B>doFindNext</B>
     * <p>
     * Re-issue the previous FIND command using the stored FINDNEXT
     * parameters.
     * 
     * @return error message or null if all OK
     * 
     */
    private String doFindNext() {
        String result = null;

        // See if there is a "FINDNEXT" command - set from "FIND" if not set in
        // console
        String fp = Console.getProperty("FINDNEXT");
        if (null == fp) {
            result = "No previous find has been done";
        } else {
            notifyObservers("issuing FIND " + fp);
            Console.handleInput("FIND " + fp, false);
        }

        return result;
    }

    /**
     * <B>doFindPtr</B>
     * <p>
     * Find a pointer in memory
     * <p>
     * 
     * @param noun
     *            - word identified as noun
     * 
     * @param cmdDetail
     *            - "CommandDetail" class handler for split up input
     * 
     * @return error message or null if all OK
     * 
     */
    private String doFindPtr(String noun, CommandDetails cmdDetail) {
        String result = null;

        if (noun == null) {
            notifyObservers("No parameter specified - ");
            notifyObservers(Console.getHelp("FINDPTR"));
            return result;
        }

        String lookingFor = noun;

        // Lets make sure that it is really a pointer!
        // MUST BE HEXADECIMAL (ONLY) and we will assume NOT <0x>

        lookingFor = DumpUtils.stripOff0x(lookingFor);
        boolean badHex = false;
        // Every character is checked, so one bad digit anywhere rejects the whole value.
        for (int i = 0; i < lookingFor.length(); i++) {
            if (ConsoleUtils.hexValue(lookingFor.charAt(i)) == -1) {
                badHex = true;
            }
        }
        if (true == badHex) {
            notifyObservers("\nInvalid hex value in input: 0x" + lookingFor
                            + "\n");
        } else {
            // Run through the paces of lengthening/shortening pointer based on
            // ptr size
            // little/big endianness
            int hexLength = lookingFor.length();
            if (theDump.is32bit()) {
                // The value must fit the pointer width: at most 8 hex digits for a 32-bit dump, 16
                // for a 64-bit dump.
                if (hexLength > 8) {
                    notifyObservers("\nPointer is too long (max 8 hex characters!\n");
                    return result;
                } else if (hexLength < 8) {
                    // Pad out to 8
                    for (int iii = 0; iii < 8 - hexLength; iii++) {
                        lookingFor = "0" + lookingFor;
                    }
                }
            } else {
                if (hexLength > 16) {
                    notifyObservers("\nPointer is too long (max 16 hex characters!\n");
                    return result;
                } else if (hexLength < 16) {
                    // Pad out to 16
                    for (int iii = 0; iii < 16 - hexLength; iii++) {
                        lookingFor = "0" + lookingFor;
                    }
                }
            }
            // NOW DEAL WITH LITTLE ENDIAN PTR (a big endian pointer is
            // searched as it is)
            if (true == theDump.isLittleEndian()) {
                if (theDump.is32bit()) {
                    // The search bytes are reversed pairwise so a little-endian pointer matches
                    // memory order: 12345678 becomes 78563412.
                    String h1 = lookingFor.substring(0 + 6, 2 + 6);
                    String h2 = lookingFor.substring(0 + 4, 2 + 4);
                    String h3 = lookingFor.substring(0 + 2, 2 + 2);
                    String h4 = lookingFor.substring(0 + 0, 2 + 0);
                    lookingFor = h1 + h2 + h3 + h4;
                    lookingFor = "0x" + lookingFor;
                } else {
                    // Same pairwise reversal for an 8-byte pointer: 0000000012345678 becomes
                    // 7856341200000000.
                    String h1 = lookingFor.substring(0 + 14, 2 + 14);
                    String h2 = lookingFor.substring(0 + 12, 2 + 12);
                    String h3 = lookingFor.substring(0 + 10, 2 + 10);
                    String h4 = lookingFor.substring(0 + 8, 2 + 8);
                    String h5 = lookingFor.substring(0 + 6, 2 + 6);
                    String h6 = lookingFor.substring(0 + 4, 2 + 4);
                    String h7 = lookingFor.substring(0 + 2, 2 + 2);
                    String h8 = lookingFor.substring(0 + 0, 2 + 0);
                    lookingFor = h1 + h2 + h3 + h4 + h5 + h6 + h7 + h8;
                    lookingFor = "0x" + lookingFor;
                }
            } else {
                lookingFor = "0x" + lookingFor;
            }

            // Go and perform the find
            result = findInMemory("FINDPTR", lookingFor, cmdDetail
                    .getRest(), false);
        }

        return result;
    }

    /**
     * <B>doDisSym</B>
     * <p>
     * Display all the symbols
     * <p>
     * 
     * @return completion message
     * 
     */
    private String doDisSym() {
        StringBuffer sb = new StringBuffer();
        Long l;

        sb.append("\n\nSymbols (address followed by name)....");

        Iterator iterator = Symbol.getSymbolsIterator();
        while (iterator.hasNext()) {
            l = (Long)iterator.next();

            Symbol s = Symbol.getSymbolUsingValue(l);

            sb.append("\n\t0x" + Long.toHexString(l.longValue())
                      + "\t" + s.getSymbolName());

            // Output is flushed about every 2000 characters so a large symbol table is not held in
            // one buffer.
            if (sb.length() > 2000) {
                notifyObservers(sb.toString());
                sb.setLength(0);
            }
        }

        // Any left over?
        if (sb.length() > 0) {
            notifyObservers(sb.toString());
        }

        return "\n\nSymbol display finished";
    }

    /**
     * <B>doRawStack</B>
     * <p>
     * Display the raw stack in words/dwords depending on whether 32 or
     * 64 bit.
     * <p>
     * If stack threads have pointers located within the stack, they will be
     * marked. We will also attempt to find the nearest symbol.
     * 
     * @return completion message
     * 
     */
    private String doRawStack() {
        // The stack is walked one pointer at a time: 4 bytes in a 32-bit dump, 8 otherwise.
        int ptrsize = 8;
        if (true == J9JVMConsole.getTheDump().is32bit()) {
            ptrsize = 4;
        }

        StringBuffer sb = new StringBuffer();
        Iterator threads = null;
        J9Process proc = null;

        GenericThread thr = null;
        int si = 0;
        long longWord = 0;
        J9AddressSpace addressSpace = theDump.getAddressSpace(theDump.getCurrentAS());

        if (addressSpace != null) {
            proc = addressSpace.getProcess(addressSpace.getCurrentProcess());
        }

        if (proc != null) {
            // Now go through list of threads (of current process)
            threads = proc.getThreads();
            while (threads.hasNext()) {
                thr = (GenericThread)threads.next();

                NativeThreadContext ntc = null;

                long startaddr;

                int range;
                range = 0;

                startaddr = thr.getStackstart();
                range = thr.getStacksize();

                sb = new StringBuffer();
                // Threads with no stack start or size are skipped silently.
                if (startaddr != 0 && range != 0) {
                    sb.append("\n\n Thread id: " + thr.getThreadId()
                              + " Stack Start: 0x"
                              + Long.toHexString(startaddr) + " Size: 0x"
                              + Integer.toHexString(range) + "\n");

                    ntc = thr.getContext();
                    if (ntc != null) {
                        // Core paramters are within the native thread context
                        String sym = null;

                        long regValue = ntc.getBp();
                        sb.append("\n\tBack Pointer(bp equiv): 0x"
                                  + Long.toHexString(regValue));
                        if (regValue != 0) {
                            sym = Symbol.getSymbolForAddress(regValue);
                            if (null != sym) {
                                sb.append("  " + sym);
                            }
                        }

                        regValue = ntc.getPc();
                        sb.append("\n\tProgram Counter(pc equiv): 0x"
                                  + Long.toHexString(regValue));
                        if (regValue != 0) {
                            sym = Symbol.getSymbolForAddress(regValue);
                            if (null != sym) {
                                sb.append("  " + sym);
                            }
                        }

                        regValue = ntc.getSp();
                        sb.append("\n\tStack Pointer(sp equiv): 0x"
                                  + Long.toHexString(regValue));
                        if (regValue != 0) {
                            sym = Symbol.getSymbolForAddress(regValue);
                            if (null != sym) {
                                sb.append("  " + sym);
                            }
                        }
                    } else {
                        sb.append("  !!! No native thread context found !!!");
                    }

                    try {
                        theDump.seekToMemoryAddress(startaddr);
                        int intWord = 0;

                        for (si = 0; si < range; si = si + ptrsize) {
                            if (ptrsize == 4) {
                                intWord = theDump.readIntEx();
                                sb.append("\n\t0x"
                                          + Long.toHexString(startaddr + si)
                                          + "\t"
                                          + DumpUtils.padToPtrSize(Integer
                                                  .toHexString(intWord)));

                                // A word pointing into this thread's own stack is marked "*" with
                                // its distance from the slot: a word at 0x100 holding 0x120 shows
                                // "+ 0x20".
                                if ((intWord & 0xFFFFFFFFL) >= startaddr
                                    && (intWord & 0xFFFFFFFFL) <= (startaddr + range)) {
                                    sb.append("  *");

                                    // siv offset within stack
                                    int siv = intWord - ((int)startaddr + si);

                                    if (startaddr + si <= (intWord & 0xFFFFFFFFL)) {
                                        sb.append("+ 0x"
                                                  + Integer.toHexString(siv));
                                    } else {
                                        sb.append("- 0x"
                                                  + Integer.toHexString(-siv));
                                    }
                                }
                                String theMethod = Symbol
                                        .getSymbolForAddress(intWord & 0xFFFFFFFFL);
                                if (null != theMethod && intWord != 0) {
                                    sb.append(" " + theMethod);
                                }
                            } else {
                                longWord = theDump.readLongEx();
                                sb.append("\n\t0x"
                                          + Long.toHexString(startaddr + si)
                                          + "\t"
                                          + DumpUtils.padToPtrSize(Long
                                                  .toHexString(longWord)));

                                if (longWord >= startaddr
                                    && longWord <= (startaddr + range)) {
                                    sb.append("  *");

                                    // siv offset within stack
                                    int siv = (int)(longWord - ((int)startaddr + si));

                                    if (startaddr + si <= longWord) {
                                        sb.append("+ 0x"
                                                  + Integer.toHexString(siv));
                                    } else {
                                        sb.append("- 0x"
                                                  + Integer.toHexString(-siv));
                                    }
                                }
                                String theMethod = Symbol
                                        .getSymbolForAddress(longWord);
                                if (null != theMethod && longWord != 0) {
                                    sb.append(" " + theMethod);
                                }
                            }

                            // Try to keep the working buffer at a sensible length
                            if (sb.length() > 2048) {
                                notifyObservers(sb.toString());
                                sb.setLength(0);
                            }
                        }
                    } catch (Exception e) {
                        sb
                                .append("\n Exception whilst traversing stack\n");
                    }
                }
                if (sb.length() > 0) {
                    notifyObservers(sb.toString());
                }
            }
        }
        return " dis rs finished";
    }

    /**
     * <B>doMemMap</B>
     * <p>
     * Displays an overview of what section of the dump are where.
     * <p>
     * 
     * @return error message or null if all OK
     * 
     */
    private String doMemMap() {
        String result = null;

        MemoryRange memoryRanges[] = theDump.getMemoryRanges();

        if (null != memoryRanges) {
            notifyObservers("\nMemory Map\n==========");

            for (int iii = 0; iii < memoryRanges.length; iii++) {
                if (null != memoryRanges[iii]) {
                    if (memoryRanges[iii].getSize() != 0) {
                        notifyObservers(memoryRanges[iii].toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * <B>doDisplayPIL</B>
     * <p>
     * Dump the value of some memory as pointer, int or long depending on
     * parameters supplied.
     * <p>
     * 
     * @param rest
     *            - Unformatted string containing memory location and pointer,
     *            int or long (= displayed value)
     * 
     * @param disType
     *            - character indicating display type of memory contents PTR -
     *            pointer size INT - 4 bytes LONG - 8 bytes
     * 
     * @return error message or null if all OK
     * 
     */
    private String doDisplayPIL(String rest, String disType) {
        String result = null;

        String lookingFor = new String(rest);

        // Allow for pointer chaining - and maintain copy for input
        if (rest.startsWith("@")) {
            lookingFor = DumpUtils.chainViaPtr(rest, theDump.isLittleEndian());
            if (null == lookingFor) {
                result = "Error - Invalid pointer using @ in " + rest;
            }
        }

        if (null == result) {
            // Rule for this, the '0xs' should always be stripped off
            lookingFor = DumpUtils.stripOff0x(lookingFor);

            // Lets make sure that it is really a hex address!
            // MUST BE HEXADECIMAL (ONLY) and we will assume NOT <0x>
            boolean good = ConsoleUtils.verifyAsHex(lookingFor);

            try {
                if (true == good) {
                    long ll;

                    ll = DumpUtils.parseLongHex(lookingFor);

                    // Contact the current dump
                    Dump theDump = DumpConsole.getTheDump();

                    // A seek result of zero or below is taken as an address outside the dump.
                    if (theDump.seekToMemoryAddress(ll) <= 0) {
                        result = "Error address not found in dump - 0x"
                                 + Long.toHexString(ll);
                    } else {
                        try {
                            if (disType.equals("INT")) {
                                ll = DumpUtils.convertEndian(theDump.readIntEx());
                                result = ll + " (0x"
                                        + Long.toHexString(ll) + ")";
                            } else if (disType.equals("LONG")) {
                                ll = DumpUtils.convertEndian(theDump.readLongEx());
                                result = ll + " (0x"
                                        + Long.toHexString(ll) + ")";
                            } else { // PTR
                                ll = theDump.readPtr(ll);
                                result = " 0x" + Long.toHexString(ll);
                            }
                        } catch (IOException e) {
                            result = "Error - unable to read 0x" + Long.toHexString(ll);
                        }
                    }
                } else {
                    result = "Error - was expecting valid hex and not "
                             + rest;
                }
            } catch (NumberFormatException nfe) {
                result = "Error - was expecting valid hex and not " + rest;
            }
        }

        return result;
    }

    /**
     * <B>doDisplayMem</B>
     * <p>
     * Format and dumps portion of memory
     * <p>
     * 
     * @param rest
     *            - Unformatted string containing memory location and length of
     *            memory to be formatted
     * 
     * @return error message or null if all OK
     * 
     */
    private String doDisplayMem(String rest) {
        String result = null;

        Vector lines = null;

        // Split the return parameters into it's component parts
        Vector components = ConsoleUtils.breakUpInput(rest, ",. ");

        // If only 1 parameter, then specify the default 256 bytes to follow
        if (components.size() == 1) {
            components.add("256");
        }

        if (components.size() == 0) {
            result = "Error - No address specified!";
        } else {
            String lookingFor = (String)components.get(0);

            String lookingFor_preAtEval = new String(lookingFor);

            // Allow for pointer chaining - and maintain copy for input
            if (lookingFor.startsWith("@")) {
                lookingFor = DumpUtils.chainViaPtr(lookingFor,
                        theDump.isLittleEndian());
                // When chaining fails lookingFor is null, and stripOff0x is still called with it
                // below.
                if (null == lookingFor) {
                    result = "Error - Invalid pointer using @ in "
                             + lookingFor_preAtEval;
                }
            }

            // Rule for this, the '0xs' should always be stripped off
            lookingFor = DumpUtils.stripOff0x(lookingFor);

            String strLength = (String)components.get(1);

            // Lets make sure that it is really a hex address!
            // MUST BE HEXADECIMAL (ONLY) and we will assume NOT <0x>
            boolean good = ConsoleUtils.verifyAsHex(lookingFor);

            if (good == false) {
                result = "Error - Invalid Address!";
            } else {

                // Lets make sure that it is really a positive number!
                good = ConsoleUtils.verifyAsPositiveNumber(strLength);
                if (false == good) {
                    result = "Error - Invalid Length!";
                } else {
                    try {
                        long ll;
                        int len;

                        // LONG, not int, the address as it can be large
                        ll = DumpUtils.parseLongHex(lookingFor);

                        len = Integer.parseInt(strLength);

                        // Now contact the current dump
                        Dump theDump = DumpConsole.getTheDump();

                        byte data[] = theDump.getMemoryBytes(ll, len);

                        if (null != data) {
                            // Now we have located requested data
                            boolean printable = true;
                            // Type 3 dumps are shown without a printable-character column.
                            if (theDump.getSystemType() == 3) {
                                printable = false;
                            }

                            /*
                             * Calculate the DISNEXTMEM and DISPREVMEM
                             * properties used when the user scrolls through
                             * memory with "+" and "-".
                             * 
                             * The values put into here are in the form of an
                             * address followed by "," and a length.
                             */
                            long disNextMemVal = ll + len;
                            long disPrevMemVal = ll - len;

                            String DISNEXTMEM = "0x"
                                                + Long.toHexString(disNextMemVal)
                                                + "," + len;
                            String DISPREVMEM = "0x"
                                                + Long.toHexString(disPrevMemVal)
                                                + "," + len;

                            // These feed the "+" and "-" commands; they are updated only after a
                            // successful read.
                            Console.setProperty("DISNEXTMEM", DISNEXTMEM);
                            Console.setProperty("DISPREVMEM", DISPREVMEM);

                            // Create the formatted lines
                            lines = DumpUtils.formatMemory(data, ll, 16, printable);

                            // Lets now display these lines
                            if (lines.size() != 0) {
                                for (int iii = 0; iii < lines.size(); iii++) {
                                    notifyObservers(lines.get(iii));
                                }
                            }
                        } else {
                            // Not within the Dump's memory ranges
                            result = "Error - Address not in memory: "
                                     + lookingFor_preAtEval;
                        }
                    } catch (NumberFormatException nfe) {
                        /*
                         * An address or length that cannot be parsed is
                         * silently ignored.
                         */
                    }
                }
            }
        }

        return result;
    }

    /**
     * <B>doDisplaySys</B>
     * <p>
     * Show collected system summary information
     * <p>
     * 
     * @return error message or null if all OK
     * 
     */
    private String doDisplaySys() {
        // Multi-lined output
        notifyObservers("\tSystem Summary\n\t=============\n");
        notifyObservers(theDump.toString());
        return null;
    }

    /**
     * <B>getTheDump</B>
     * <p>
     * Retrieve the Dump object representing the dump we're working against.
     * <p>
     * 
     * @return the current dump, or null if none has been set
     * 
     */
    public static Dump getTheDump() {
        return theDump;
    }

    /** {@inheritDoc} */
    public String checkCommandValidity(Command aCommand) {
        String responseMessage;
        StringBuffer sb = new StringBuffer();

        if (true == aCommand.isSetDumpRun()) {
            if (null == DumpConsole.getTheDump()) {
                sb.append("\n \"Set dump\" needs to be run before this command! (no dump file established)");
            }
        }

        if (true == aCommand.isSetMetadataRun()) {
            if (null == J9JVMConsole.getKnownHeaps()) {
                sb.append("\n \"Set metadata\" needs to be run before this command! (no known heaps)");
            }
        }

        if (true == aCommand.isDisOsRun()) {
            if (null == J9JVMConsole.getNamesFile()) {
                sb.append("\n \"Dis os\" needs to be run before this command! (no names index file)");
            }
        }

        responseMessage = sb.toString();
        if (responseMessage.equals("")) {
            responseMessage = null;
        }
        return responseMessage;
    }

    /**
     * <B>findInMemory</B>
     * <p>
     * Skeleton Find functionality - note that it may be used for searching for
     * pointers or strings
     * 
     * @param findType
     *            - "FIND" or "FINDPTR"
     * @param searchString
     *            - String to search for
     * @param params
     *            - string containing the unformatted parameters
     * @param quotesUsed
     *            - true if the search string was given in quotes
     * 
     * @return error message or null if all OK
     * 
     */
    private String findInMemory(String findType, String searchString,
            String params, boolean quotesUsed) {
        long loAddress = 0;
        // A hi address of -1 is the default when none is given; all bits set is the largest
        // unsigned 64-bit value.
        long hiAddress = -1;

        boolean bndryFlagIsSet = false;
        int printLength = 256;

        int bndry = 1; // Sensible default

        // Hex parameter entered?
        boolean hexParm = false;

        // Number of finds per find in progress limit
        int findLimit = 1; // Sensible default
        String findLimitAsStr = "1"; // Same
        boolean bad = false;
        Vector parms = new Vector();
        String result = null;

        // Working copy of the search string
        String lookingFor = searchString;

        boolean derivedFromPointer = false;
        Vector findList = null;

        // Is this really a "findptr"?
        if (findType.equals("FINDPTR")) {
            derivedFromPointer = true;
        }

        if (null == lookingFor) {
            notifyObservers(doFindHelp());
        } else {
            // Is the dump EBCDIC?
            boolean ebcdic = false;
            // System type 3 is handled as an EBCDIC dump here and in doDisplayMem.
            if (theDump.getSystemType() == 3) {
                ebcdic = true;
            }

            String theRemainder = null;
            if (null != params) {
                theRemainder = params;

                // Try to protect against the leading comma introduced above if
                // right part is quoted or has comma
                int posQuote = params.indexOf("\"");
                // Note that only the first quote is used; a quote inside later parameters also
                // cuts the remainder.
                if (-1 != posQuote) {
                    theRemainder = params.substring(posQuote + 2); // Cut
                    // off the quote and following comma
                }
            }

            // Convert to hex if specified as eg, 0x#####
            if (false == bad) {
                // A quoted string is always searched as text, even when it starts with 0x.
                if (false == quotesUsed) {
                    if (true == lookingFor.toUpperCase().startsWith("0X")) {
                        // "0x" alone, with no digits after it, is rejected as a malformed command.
                        if (2 < lookingFor.length()) {
                            hexParm = true;
                            lookingFor = DumpUtils.stripOff0x(lookingFor);
                            // The String returned by trim is discarded, so this line leaves
                            // lookingFor unchanged.
                            lookingFor.trim();
                            // If an odd number of hex characters then assume first nibble is 0
                            if (1 == lookingFor.length() % 2) {
                                lookingFor = "0" + lookingFor;
                            }
                            // Verify that it is a valid hex string
                            for (int iii = 0; iii < lookingFor.length(); iii++) {
                                if (ConsoleUtils.hexValue(lookingFor
                                        .charAt(iii)) == -1) {
                                    bad = true;
                                }
                            }
                            if (true == bad) {
                                parms.add("\nInvalid hex value: 0x"
                                          + lookingFor + "\n");
                            }
                        } else {
                            parms.add("\nInvalid command structure:"
                                      + lookingFor + "\n");
                            bad = true;
                        }
                    }
                }
            }

            if (false == bad) {
                // FINDPTR input arrives already byte-swapped and prefixed with "0x"; it is
                // searched as hex whatever the checks above decided.
                if (true == derivedFromPointer) {
                    hexParm = true;
                    for (int iii = 0; iii < lookingFor.length(); iii++) {
                        if (ConsoleUtils.hexValue(lookingFor.charAt(iii)) == -1) {
                            bad = true;
                        }
                    }
                    if (true == bad) {
                        parms.add("\nInvalid hex value: 0x" + lookingFor + "\n");
                    }
                }
            }

            /*
             * Now need to parse, into separate components, the remaining
             * parameters: up to 5 comma separated values.
             */
            Vector v = new Vector();

            if (false == bad) {
                if (null != theRemainder) {
                    // Check that there are no "xxx,,yyy" in input string
                    boolean double_checked = false;
                    while (false == double_checked) {
                        // A space is inserted between adjacent commas so StringTokenizer, which
                        // skips empty tokens, keeps an empty field: "0,,4" becomes "0, ,4" and the
                        // hi address stays at its default.
                        int doubleIndex = theRemainder.indexOf(",,");
                        if (-1 == doubleIndex) {
                            double_checked = true;
                        } else {
                            String prefix = theRemainder
                                    .substring(0, doubleIndex + 1);
                            String postfix = theRemainder
                                    .substring(doubleIndex + 1);
                            theRemainder = prefix + " " + postfix;
                        }
                    }

                    // Now use the string tokenizer to separate the numbers
                    StringTokenizer st = new StringTokenizer(theRemainder,
                            ",");
                    int size = st.countTokens();

                    if (0 != size) {
                        // Lets examine each of the resulting s
                        for (int iii = 0; iii < size; iii++) {
                            v.add(st.nextToken().trim());
                        }
                    }

                    // At most five fields are allowed: lo address, hi address, boundary, print
                    // length and find limit.
                    if (size > 5) {
                        parms.add("\nInvalid command structure: too many "
                                  + "parameters\n");
                        bad = true;
                    }
                }
            }

            if (false == bad) {
                if (0 != v.size()) {
                    String nextString = (String)v.get(0);
                    // An empty field, left as a blank by the ",," handling, keeps the default for
                    // that position.
                    if (0 != nextString.length()) {
                        try {
                            loAddress = ConsoleUtils.hexToLong(nextString);
                        } catch (NumberFormatException nfe) {
                            bad = true;
                            parms.add("Invalid parameter:" + nextString);
                        }
                    }
                    if (1 < v.size()) {
                        /*
                         * 2 parameters we must assume an address range!
                         */
                        nextString = (String)v.get(1);
                        if (0 != nextString.length()) {
                            try {
                                hiAddress = ConsoleUtils.hexToLong(nextString);
                            } catch (NumberFormatException nfe) {
                                bad = true;
                                parms.add("Invalid "
                                          + "parameter:" + nextString);
                            }
                        }
                    }
                    if (2 < v.size()) {
                        // Boundary
                        nextString = (String)v.get(2);
                        if (nextString.length() != 0) {
                            try {
                                bndry = Integer.parseInt(nextString);
                                // The boundary must be 1 to 256.
                                if (1 > bndry || 256 < bndry) {
                                    bad = true;
                                    parms.add("Invalid boundary parameter"
                                              + " (between 1 and 256 are "
                                              + "valid) :" + nextString);
                                }
                            } catch (NumberFormatException nfe) {
                                bad = true;
                                parms.add("Invalid boundary"
                                          + " parameter:" + nextString);
                            }
                        }
                    }
                    if (3 < v.size()) {
                        // Print length
                        nextString = (String)v.get(3);
                        if (nextString.length() != 0) {
                            try {
                                printLength = Integer.parseInt(nextString);
                                // The print length must be at least 16, one formatted line.
                                if (16 > printLength) {
                                    bad = true;
                                    parms.add("Invalid print"
                                              + " length parameter (less than "
                                              + "16) :" + nextString);
                                }
                            } catch (NumberFormatException nfe) {
                                bad = true;
                                parms.add("Invalid print length"
                                          + " parameter:" + nextString);
                            }
                        }
                    }
                    if (4 < v.size()) {
                        // Find limit
                        findLimitAsStr = (String)v.get(4);
                        if (findLimitAsStr.length() != 0) {
                            try {
                                findLimit = Integer.parseInt(findLimitAsStr);
                                // The find limit must be 1 to 100.
                                if (findLimit > 100 || findLimit < 1) {
                                    bad = true;
                                    parms.add("Invalid find limit "
                                              + "(>100 or <1) :"
                                              + findLimitAsStr);
                                }
                            } catch (NumberFormatException nfe) {
                                bad = true;
                                parms.add("Invalid find limit"
                                          + ":" + findLimitAsStr);
                            }
                        }
                    }
                }
            }

            // Now act on the results
            if (false == bad) {
                byte args[];

                // Before we can perform the find we have to reconstruct the data
                // into an array
                if (true == hexParm) {
                    // The hex string has an even length at this point, so each pair of characters
                    // becomes one byte: "0a1b" gives two bytes.
                    args = new byte[lookingFor.length() / 2];
                    for (int iii = 0; iii < args.length; iii++) {
                        int byteValue = Integer.parseInt(lookingFor.substring(
                                (iii * 2), (iii * 2 + 2)), 16);

                        /*
                         * very important
                         * 
                         * convert the integer (which came from the string) to a
                         * signed byte value by subtracting 256 when above 127.
                         */
                        if (byteValue > 127) {
                            byteValue = byteValue - 256;
                        }
                        args[iii] = Byte.parseByte(String.valueOf(byteValue));
                    }
                } else {
                    args = new byte[lookingFor.length()];

                    /* Assume that the format is NOT EBCDIC */
                    boolean ffmtasebcdic = false;
                    boolean ffmtasascii = false;

                    String sffmtas = Console.getProperty("FORMATAS");

                    if (null != sffmtas) {
                        sffmtas = sffmtas.toUpperCase();

                        if (sffmtas.startsWith("E")) {
                            ffmtasebcdic = true;
                        }

                        if (sffmtas.startsWith("A")) {
                            ffmtasascii = true;
                        }
                    }

                    // Text is encoded as EBCDIC (Cp1047) when the dump is system type 3 and
                    // FORMATAS does not force ASCII, or when FORMATAS forces EBCDIC; otherwise the
                    // platform default charset is used.
                    if (true == ebcdic && false == ffmtasascii || true == ffmtasebcdic) {
                        // So the dump must be ebcdic and NOT forced to ascii OR
                        // the dump is ascii and forcing ebcdic
                        /*
                         * WE MUST CONVERT INCOMING ASCII (STRING) TO
                         * EBCDIC(byte[])
                         */
                        try {
                            args = lookingFor.getBytes("Cp1047");
                        } catch (UnsupportedEncodingException ues) {
                            Console.reportError("Cp1047 not found", ues);
                        }
                    } else {
                        // So the dump is ascii and NOT Forced to ebcdic
                        args = lookingFor.getBytes();
                    }
                }

                // Now call the find
                findList = DumpUtils.findInMemory(theDump, args, loAddress, hiAddress, bndry, findLimit, bndryFlagIsSet);

                // Hitting exactly the limit means the search may have stopped early, so the user
                // is warned.
                if (findList.size() == findLimit) {
                    parms.add("  Note: your search result limit was "
                              + findLimit
                              + " ... there may be more results\n");
                }

                // notifyObservers all positions found
                if (1 < findList.size()) {
                    for (int iii = 0; iii < findList.size(); iii++) {
                        long ll2 = ((Long)findList.elementAt(iii)).longValue();
                        parms.add("#" + iii + ": "
                                  + Long.toHexString(ll2));
                    }
                }

                // Any found?
                if (0 != findList.size()) {
                    Long longWrapper = (Long)findList
                            .elementAt(findList.size() - 1);

                    String reformedSearchString = lookingFor;
                    // Plug quotes back into where they used to be
                    if (true == quotesUsed) {
                        reformedSearchString = "\""
                                               + reformedSearchString + "\"";
                    }

                    // Maybe convert back to hex
                    if (true == hexParm) {
                        reformedSearchString = "0x" + reformedSearchString;
                    }

                    // The next search starts one boundary past the last hit so FINDNEXT does not
                    // find it again: a last hit at 0x1000 with boundary 4 resumes at 0x1004.
                    long nextLoAddress = longWrapper.longValue() + bndry;
                    String forRerun = reformedSearchString + ","
                                      + Long.toHexString(nextLoAddress) + ",";
                    String tempString = "";
                    // FINDNEXT is stored as search,lo,hi,boundary,printLength,limit, the same
                    // order that findInMemory parses, so "FIND " plus this string repeats the
                    // search.
                    tempString = forRerun + Long.toHexString(hiAddress)
                                 + "," + bndry + ",";
                    tempString = tempString + printLength + ","
                                 + findLimitAsStr;

                    // For future "FINDNEXT" calls
                    Console.setProperty("FINDNEXT", tempString);

                    // This is the address of the last hit, found by taking the added boundary back
                    // off.
                    long startOfMemoryToDisplay = (nextLoAddress - bndry);
                    // May not be available
                    byte memoryToDisplay[] = null;
                    memoryToDisplay = theDump
                            .getMemoryBytes(startOfMemoryToDisplay, printLength);

                    Vector lines = null;
                    lines = DumpUtils
                            .formatMemory(memoryToDisplay, (nextLoAddress - bndry), 16, !ebcdic);
                    if (null != lines) {
                        parms.add(lines);
                    }

                    parms.add("  Tip 1: Use FINDNEXT (FN) command"
                              + " to progress through them");
                    parms.add("  Tip 2: Use \"SET FINDMODE=V\" to "
                              + "do automatic WHATIS\n");
                } else {
                    // Not found
                    if (derivedFromPointer) {
                        parms.add("\n No occurrence of pointer found.");
                    } else {
                        parms.add("\n No occurrence of"
                                  + " search parameter found.\n Note: If "
                                  + "parameter was a string then check case.\n"
                                  + "If required \"SET FORMATAS=A\" can be"
                                  + " used to\n force ASCII search on EBCDIC"
                                  + " dump (and vice versa).\n Note: You can "
                                  + "use \" SET FINDMODE=V\" to cause find to\n"
                                  + " issue a WHATIS against each found memory "
                                  + "position.");
                    }
                }
                parms.add(" Find finished...\n");
            }
        }

        // parms is never null, so the collected messages and memory lines are always passed to
        // observers.
        if (null != parms) {
            notifyObservers(parms);
        }

        // Are we doing finds in verbose (whatis) mode?
        boolean verbose = false;
        String vb = Console.getProperty("FINDMODE");
        if (null != vb) {
            if (true == vb.toUpperCase().startsWith("V")) {
                verbose = true;
            }
        }
        // In verbose mode a WHATIS is issued through the console for every hit.
        if (true == verbose && null != findList) {
            for (int ww = 0; ww < findList.size(); ww++) {
                long ll2 = ((Long)findList.elementAt(ww)).longValue();
                // Call this verbose
                notifyObservers("Issuing \"whatis " + Long.toHexString(ll2)
                                + "\" \n");
                Console.handleInput("whatis 0x" + Long.toHexString(ll2), false);
            }
        }

        return result;
    }

    /**
     * 
     * <B>doPlusMinus</B>
     * <p>
     * 
     * Used to scroll backwards and forwards through formatted memory
     * 
     * <pre>
     *  Plus (+)
     *      (next n bytes where n is the length
     *      of the previous display and the
     *      address of the next following i incremented
     *      address.
     * 
     *  Minus (-)
     *      (previous n bytes where n is the length
     *      of the previous display and the
     *      address of the previous following i decremented
     *      address.
     * 
     *  The above commands will produce an error if a previous
     *  "DIS MEM" has not been executed.
     * </pre>
     * 
     * @param verb
     *            - + or -
     * 
     * @return String - null is the normal response <br>
     *         Error message otherwise
     * 
     */
    private String doPlusMinus(String verb) {
        String result = null;

        String params = null;

        // "+" and "-" rerun DIS MEM with the stored address and length, so they fail until one DIS
        // MEM has succeeded.
        if (verb.equals("+")) {
            params = Console.getProperty("DISNEXTMEM");
        } else {
            params = Console.getProperty("DISPREVMEM");
        }

        if (null == params) {
            result = " No previous \"dis mem\" command has been issued.";
        } else {
            result = doDisplayMem(params);
        }

        return result;
    }

    /**
     * 
     * <B>doWhatis</B>
     * <p>
     * 
     * Report whether an address lies within the dump's memory and, once
     * metadata has been set, what it is used for within the JVM.
     * 
     * @param noun
     *            - the address to identify
     * 
     * @return String - null is the normal response <br>
     *         Error message otherwise
     * 
     */

    private String doWhatis(String noun) {
        String result = null;
        
        if (null == noun) {
            notifyObservers(" Sorry, but I need to know what you want to know about."
                            + "\n\t e.g. whatis 0x888abc");
            return result;
        }
        try {
            long ll = DumpUtils.parseLongHex(noun);
            // -1 means the address is in no memory range of the dump.
            int index = theDump.findWhichMemoryRange(ll);

            // This may be accompanied by another query that determines
            // what this address is used for within the JVM
            if (-1 == index) {
                notifyObservers(" \"" + noun + "\" is not a known address in memory  ");
            } else {
                notifyObservers(" \"" + noun
                                + "\" is a known address in memory"
                                + " (range = " + index + ")");
                
                // The JVM-level lookup runs only after metadata has been set.
                if (true == J9JVMBaseCmds.isSetMetaDataDone()){
                    result = J9JVMBaseCmds.whatis(noun, ll, this);
                }
            }
        } catch (NumberFormatException nfe) {
            notifyObservers(" \"" + noun
                            + "\" is not recognised as a valid address");
        }
        
        return result;
    }

    /**
     * <B>doFindHelp</B>
     * <p>
     * Used by "find" when no parameters are found and therefore help on achieve
     * required functionality
     * <p>
     * 
     * @return String - the help text for FIND
     * 
     */
    private String doFindHelp() {
        return Console.getHelp("FIND");
    }

    private String doDisplayThread(String name) {
        String result = null;
        int count = 0;

        J9Jvm theJvm = J9JVMConsole.getTheDump().getCurrentJvm();
        if (theJvm == null || theJvm.getThreads().size() == 0){
            notifyObservers("No known jvm threads (possible xml metadata problem?)");
            return null;
        }
        
        // With no name the current thread is shown; currentThread must be set first or this
        // throws.
        if (null == name || name.equals("")) {
            notifyObservers(currentThread.toString());
            return result;
        }

        if (null != theJvm) {
            for (int iii = 0; iii < theJvm.getThreads().size(); iii++) {
                GenericThread t = (GenericThread)theJvm.getThreads().get(iii);
                if (t.matchIdOrName(name)) {
                    notifyObservers(t.toString());
                    count++;
                }
            }
        }
        if (count == 0) {
            notifyObservers("Unable to find thread identified with \"" + name + "\""
                            + " - use \"set thread\" to display valid values");
        }

        return result;
    }

    private String doDisplayNativeStack(String name) {

        J9Jvm theJvm = J9JVMConsole.getTheDump().getCurrentJvm();
        if (theJvm == null || theJvm.getOwningProcess().getThreads().hasNext() == false){
            notifyObservers( "No known native threads");
            return null;
        }
        
        Vector threads = new Vector();

        if (null == name || name.equals("")) {
            // For a Java thread its native thread is shown; a Java thread with no native thread
            // gives the not-found message.
            if (currentThread instanceof J9Thread) {
                GenericThread nativeThread = ((J9Thread)currentThread).getNativeThread();
                if (nativeThread != null) {
                    threads.add(nativeThread);
                }
            } else {
                threads.add(currentThread);
            }
        } else {

            if (null != theJvm) {
                Iterator i = theJvm.getOwningProcess().getThreads();
                while (i.hasNext()) {
                    GenericThread t = (GenericThread)i.next();
                    if (t.matchIdOrName(name)) {
                        threads.add(t);
                    }
                }
                // Native thread ids and names are tried first; Java threads are searched only when
                // none matched.
                if (threads.isEmpty()) {
                    // see if it's a j9java id or name
                    Iterator javaThreads = theJvm.getJavaThreads();
                    while (javaThreads.hasNext()) {
                        J9Thread jt = (J9Thread)javaThreads.next();
                        if (jt.matchIdOrName(name)) {
                            GenericThread nativeThread = jt.getNativeThread();
                            if (nativeThread != null) {
                                threads.add(nativeThread);
                            }
                        }
                    }

                }
            }
        }
        if (threads.isEmpty()) {
            notifyObservers("Unable to find thread identified with \"" + name + "\""
                            + " - use \"set thread\" to display valid values");
        } else {
            for (int iii = 0; iii < threads.size(); iii++) {
                GenericThread t = (GenericThread)threads.get(iii);
                StringBuffer buffer = new StringBuffer();
                if (t == null) {
                    notifyObservers("Invalid thread data - possible xml metadata problem");
                } else {
                    t.printHeader(buffer);
                    t.printNativeFrames(buffer);
                    notifyObservers(buffer.toString());
                }
            }
        }
        return null;
    }

    /**
     * <B>doSetThread</B>
     * <p>
     * Set the current thread by id, or list the valid ids
     * <p>
     * 
     * @return String - null is the normal response <br>
     *         Error message otherwise
     * 
     */
    private String doSetThread(String name) {

        String result = null;
        String thisThreadId;
        boolean  goodOne = false;
        
        J9Jvm theJvm = J9JVMConsole.getTheDump().getCurrentJvm();
        if (theJvm == null){
            notifyObservers("No known jvm threads (possible xml metadata problem?)");
            return null;
        }
        
        if (name != null) { //short thread id was provided
            // Ids are compared upper case with an "0X" prefix, so "abc", "0xabc" and "0XABC" all
            // select the same thread.
            thisThreadId = DumpUtils.stripOff0x(name);
            thisThreadId = "0X" + thisThreadId.toUpperCase();

            for (int iii = 0; iii < theJvm.getThreads().size(); iii++) {
                GenericThread t = (GenericThread)theJvm.getThreads().get(iii);
                if (t.getThreadId().toUpperCase().equals(thisThreadId)) {
                    currentThread = t;
                    goodOne = true;
                    break;
                }
            }
       }else {
           thisThreadId = "";
       }
        
        // A missing or unknown id lists every valid id and marks the current thread.
        if (false == goodOne) {
            notifyObservers("Unable to find thread with Id: "
                            + thisThreadId + " - valid ids are....");

            for (int iii = 0; iii < theJvm.getThreads().size(); iii++) {
                GenericThread thr = (GenericThread)theJvm.getThreads().get(iii);
                String s = "  " + thr.getThreadId() + "  "
                           + thr.getThreadName() ;
                if (thr == currentThread) {
                    s = s + "  <<<< Current Thread";
                }
                notifyObservers(s) ;
            }
        } else {
            notifyObservers("Current thread now: "
                            + thisThreadId + "  " + currentThread.getThreadName());
        }
        return result;
    }
    public static void setCurrentThread(GenericThread t){
        currentThread = t;
    }    
} // End of DumpBaseCmds class
