package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.BaseCommands;
import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class Console implements Observer {
	private static boolean quietMode = false;

	protected static Console mySelf;

	/**
	 * Zero makes mainLoop create the default console input and output.
	 */
	private static int mode = 0;

	private static ConsoleOutput[] output = null;

	private static ConsoleInput input = null;

	private static Vector commandList = new Vector();

	private static String title = "Generic";

	protected static HashMap cmdConversions = new HashMap();

	private static boolean bTerminate = false;

	private static boolean bCommandEcho = false;

	private static boolean bStripdown = true;

	private static Vector errors = new Vector();

	private static Properties setProperties;

	private static ArrayList help;

	private static PropertyResourceBundle helpData;

	private static CommandPlugin cp; //used for clean up when quitting in handleInput

	private static Method argsProcessorMethod; // invoked from mainLoop when set

	/**
	 * method accepts the Console title and adds Help properties
	 * to the Console.
	 * @param title the title string to be used in the console introduction
	 */
	public Console(String title)

	{
		Console.title = title;
		// The instance is kept in a static field because mainLoop is static and needs an Observer
		// to register.
		mySelf = this;
		try {
			// A missing bundle is ignored. Help then stays null unless addHelp is called
			// elsewhere.
			helpData =
				(PropertyResourceBundle) ResourceBundle
					.getBundle("com.ibm.jvm.j9.dump.command.CommandHelp");
		} catch (MissingResourceException ex) {
		}
		if (null != helpData)
			addHelp(helpData);
	}

	/**
	 * main entrypoint for the console class, instantiates the console
	 * and calls the mainLoop.
	 *
	 * @param args Command line introduction to the command console
	 */
	public static void main(String[] args) {

		new Console("Generic");

		mainLoop();
	}

	/**
	 * mainLoop - generally called following the Console instantiation
	 * this method sets up preprocessors and outputs an introduction to the
	 * console.
	 *	If an args processor method has been set, it is invoked
	 *	before the command loop starts.
	 */
	public static void mainLoop() {
		// This runs on every mainLoop call and overwrites any earlier conversion registered under
		// one of these keys.
		commandPreProcessorInit();

		if (mode == 0) {
			setOutput(new ConsoleOutput(), false); // false = don't append output streams 
			input = new ConsoleInput();
		}

		// Register for updates from all command sets

		BaseCommands bc = new BaseCommands();
		registerCommandSet(bc.getCommandSet());
		// The last Console constructed is the observer, so notifications from BaseCommands reach
		// update.
		bc.addObserver(mySelf);

		// Introduction:

		doOutput("Command Console: \" " + title + " \"");
		// The method is invoked with a null receiver and no arguments, so it must be static and
		// take no parameters. Reflection failures other than an exception thrown inside it are
		// ignored.
		if (null != argsProcessorMethod) {
			try {
				argsProcessorMethod.invoke(null,
					(Object[]) null);
			} catch (SecurityException ex) {
			} catch (IllegalArgumentException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		doOutput("\nReady....('h' shows help, 'cmds' shows available commands)");

		// The loop ends only after quitConsole sets bTerminate. handleInput then does the quit
		// clean-up on that same pass.
		while (false == bTerminate)
			handleInput(input.getInput(), true);

	}

	/**
	 * <p>
	 * <code>handleInput</code>
	 * </p>
	 * 
	 * The generic mechanism for handling input to the Console (i.e. a command)
	 *
	 * @param in - a String containing the command that was submitted to the
	 *        console.
	 * @param showPrompt - submit a command prompt when <a>true</a> and the 
	 * console is not terminating.
	 */
	public static void handleInput(String in, boolean showPrompt) {
		String originalIn = in;

		// Replacing '=' with a space lets "name=value" split into two words for the verb/noun
		// lookup. The command still receives the unmodified line as originalIn.
		if (true == bStripdown)
			in = stripDown(in);

		if (true == bCommandEcho)
			doOutput(in + "\n");

		// Only the lookup uses upper case; the command itself is passed the line in its entered
		// case.
		int index = findVerbNounCombo(in.toUpperCase());

		if (-1 == index)
			doOutput("\" " + in + " \" not recognised as a valid command.");

		String message = null;

		// do the command...

		if (-1 != index) {
			try {
				message = doCommand(index, in, originalIn);
			} catch (Exception e) {
				reportError(" Unexpected/unhandled error in the code involved processing \"" + in + "\"", e);
			}
			if (message != null)
				doOutput(message);
		}

		// Errors added through addError while the command ran are listed after it, numbered from
		// 1, and then cleared so each batch is shown once.
		if (errors.size() > 0) {
			doOutput( "\n\t!!! "+errors.size()+" error(s) were detected whilst processing one or more commands");
			doOutput( "\n\tThese errors may require further investigation, XML errors (in particular) may be due to problems");
			doOutput( "\tencountered during jextract processing and flagged within the output xml using <error> elements");
			doOutput( "\tThe errors are: \n");
			for (int c = 0; c < errors.size(); c++)
				doOutput( "#" + (c + 1) + ": " + errors.get(c));

			errors.clear();
		}

		// The prompt shows ASID and Proc only when those properties are set, e.g. "Ready  asid:1
		// proc:2 ....".
		if (!bTerminate && showPrompt == true) {  
		  String asid = getProperty("ASID");
		  String proc = getProperty("Proc");
		  String info = " ";
		  if (null != asid)
		    info += " asid:" + asid;
		  if (null != proc)
		    info += " proc:" + proc;
		  
		  doOutput("\nReady" +info+ " ....");
		} else if (bTerminate) {
		    // This runs only on the pass where a quit command set bTerminate. Both plugins are
		    // cleaned up, but only the DumpBaseCmds result is used, as the path of temporary files
		    // left behind.
		    cp = new J9JVMBaseCmds();
		    cp.cleanUp();
		    cp = new DumpBaseCmds();
		    String path = cp.cleanUp();
		    if (null != path && (new File(path).exists())) {
		    	doOutput("Jdmpview was passed a .zip file on initialization or with the SET DUMP command \n" +
		    			 		    	 "it may be necessary to manually delete the temporary files that have been created.\n" +
		    			 		    	 "These files can be found at: \n" + path);
		    }
		    doOutput("\nQuitting - bye");
		}

	}

	/**
	 *	<p>
	 *	<code>registerCommand</code>
	 *	</p>
	 *
	 *	Call this external to add a command to the ones the console 
	 *	recognizes.
	 *
	 * @param c a command object (of the type <code>Command</code>) which will
	 * be added to the commandList if not already present.
	 *
	 * @return <a>true</a> if command added successfully, <a>false</a> if the
	 * command was already in the list.
	 */
	public static boolean registerCommand(Command c) {
		boolean bReturn = false;

		// A pair that is already registered is rejected, so the first command registered for a
		// verb/noun keeps it.
		if (-1 == findInCommandList(c.getVerb(), c.getNoun())) {
			commandList.add(c);
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * <p>
	 * <code>registerCommandSet</code>
	 * </p>
	 * 
	 * method which submits each of the command instances within the supplied 
	 * CommandSet to the commandList for use within the Command Console
	 *
	 * @param commandSet array whose entries are null or contain an instance of
	 * class <code>Command</code>
	 */
	public static void registerCommandSet(Command commandSet[]) {

		for (int c = 0; c < commandSet.length; c++) {
			// Null slots in a command set are skipped.
			if (null != commandSet[c])
				registerCommand(commandSet[c]);	// commandList entries
		}

	}
	
	/**
	 *	<p>
	 *	<code>update</code>
	 *	</p>
	 *
	 *	In this Observer model, the companion call to this method (from the
	 *	Observable side of the relationship) should include an instance of 
	 *	a <code>Vector</code> as an argument to the <code>notifyObservers</code>
	 *	call.
	 *
	 *	For each stream of output from the Observable the element of the 
	 *	Vector should contain a (sub) <code>Vector</code> containing a list
	 *	of String objects.
	 *
	 *	Example array format: 
	 *
	 *	<code>
	 *	Vector at index 0
	 *		0 - String 0
	 *		1 - String 1
	 *		2 - String n
	 *	Vector at index n
	 *		0 - String 0
	 *		1 - String 1
	 *		2 - String m
	 *	</code>
	 *
	 * @param o - the Observable that sent the notification.
	 *
	 * @param arg - the data to output; a Vector is expanded element by element.
	 */
	public void update(Observable o, Object arg) {
		// Nesting is expanded one level deep. A Vector found deeper is printed through its own
		// toString.
		if (arg instanceof Vector) { // type checks used here to avoid cast exceptions
			Vector a = (Vector) arg;
			Vector s;
			for (int b = 0; b < a.size(); b++) {
				Object sub = a.get(b);
				if (sub instanceof Vector) {
					s = (Vector) sub;
					for (int c = 0; c < s.size(); c++) { 
						doOutput(s.get(c).toString());
					}
				} else
					doOutput(sub.toString());
			}
		} else
			doOutput(arg.toString());

	}

	/**
	 * <p>
	 * <code>doCommand</code>
	 * </p>
	 * 
	 *	For the valid command at commandList[index], call <code>checkCommandValidity
	 *	</code> which executes some generic checks on the command before calling 
	 *	the <code>go</code> method.
	 *
	 * @param index which points to the location of the message object containing
	 * both <code>verb</code> and <code>noun</code>.
	 * @param in - input string object which is submitted to the command 
	 * (through  the method 
	 * <code>go</code>).
	 * @param originalIn a fresh copy of the input line associated with this command.
	 * @return String returned from a call to <code>plugin.go()</code>
	 */
	public static String doCommand(int index, String in, String originalIn) {

		// Verify minumum inputs to command

		Command oC = null;

		oC = (Command) commandList.elementAt(index);
		CommandPlugin plugin = oC.getCommandObject();
		// A non-null result from the validity check is returned as the message, and go is not
		// called.
		String reportMsg = plugin.checkCommandValidity(oC);
		if (reportMsg == null)
			reportMsg = plugin.go(in, originalIn);
		return reportMsg;
	}

	/**
	 *	<p>
	 *	<code>findInCommandList</code>
	 *	</p>
	 *
	 * 	Search CommandList for command matching <code>verb</code> and 
	 * 	<code>noun</code>.
	 *
	 * @param verb
	 * @param noun
	 * @return int indicating the position within commandlist where the 
	 * commands' index may be found. Otherwise returns -1.
	 */
	private static int findInCommandList(String verb, String noun) {
		Command c;
		int index = -1;

		// The loop stops at the first hit. Because registerCommand rejects a repeated verb/noun
		// pair, at most one entry can match exactly.
		for (int x = 0; -1 == index && x < commandList.size(); x++) {
			c = (Command) commandList.get(x);
			if (c.getNoun().equals(noun) && c.getVerb().equals(verb))
				index = x;
			// The noun "*" never matches a stored noun literally. It stands for "no noun given"
			// and matches only commands registered with an empty noun.
			if (noun.equals("*")
				&& c.getNoun().equals("")
				&& c.getVerb().equals(verb))
				index = x;
		}

		return index;

	}

	/**
	 * <p>
	 * <code>findVerbNounCombo</code>
	 * <p>
	 * search command list for supplied command
	 *
	 * @param command which must have a noun and a verb in it
	 * @return entry for index in command list or -1
	 */
	public static int findVerbNounCombo(String command) {

		int index = -1;
		String testString = null;
		String noun = "*";
		String verb = null;
		StringTokenizer st;

		st = new StringTokenizer(command);

		if (st.countTokens() > 0) {

			testString = st.nextToken();

			if (st.countTokens() > 0)
				noun = st.nextToken();

			// Both words go through the abbreviation table, so "D" and "DISPLAY" both become "DIS"
			// before the list is searched.
			verb = commandPreProcessor(testString);
			testString = commandPreProcessor(noun);

			index = findInCommandList(verb, testString);
		}
		// A second word that matched nothing is retried as "*", which only hits a command with the
		// same verb and an empty noun. For example, "DIS FOO" runs the nounless DIS command when
		// no DIS/FOO pair is registered. With no second word the noun is already "*", so no retry
		// is made.
		if (-1 == index
			&& false == noun.equals("*"))// noun not found, try blank noun that implies success...
			index = findInCommandList(verb, "*");

		return index;
	}

	/**
	 * <p>
	 * <code>getCommandList</code>
	 * </p>
	 * Get the command list
	 *
	 * @return the commandList - Vector
	 */
	public static Vector getCommandList() {
		return commandList;
	}

	/**
	 * <p>
	 * <code>commandPreProcessor</code>
	 * </p>
	 * Used to make components of commands the right case
	 * also allows for abbreviations and expansion of some commands (to make use of plugins)
	 * 
	 * @param verb or noun of command entered
	 *
	 * @return - returns amended value if changed or original value
	 */
	public static String commandPreProcessor(String word) {
		String s = word;
		// Keys are looked up upper-cased, so a conversion added with a lower-case key can never
		// match. The stored value is returned exactly as stored, and a word with no mapping comes
		// back unchanged.
		Object obj = cmdConversions.get(word.toUpperCase());
		if (obj != null)
			s = (String)obj;
		return s;

	}
	/**
	 * <p>
	 * <code>commandPreProcessorInit</code>
	 * </p>
	 * Re-entrant Call to re-establish commandPreProcessor abbreviations
	 */
	private static void commandPreProcessorInit() {
		cmdConversions.put("Q", "QUIT");
		cmdConversions.put("?", "HELP");
		cmdConversions.put("H", "HELP");
		cmdConversions.put("DISPLAY", "DIS");
		cmdConversions.put("D", "DIS");
		cmdConversions.put("M", "MEM");
		cmdConversions.put("MEMORY", "MEM");
		cmdConversions.put("EXIT", "QUIT");
		cmdConversions.put("END", "QUIT");
		cmdConversions.put("S", "SET");
		cmdConversions.put("T", "THREAD");
		cmdConversions.put("MD", "METADATA");
		cmdConversions.put("DU", "DUMP");
		cmdConversions.put("O", "OBJECT");
		cmdConversions.put("C", "CLASS");
		cmdConversions.put("CL", "CLASS");
		cmdConversions.put("SYN", "SYNONYMS");
		cmdConversions.put("OUTPUT", "OUT");
		cmdConversions.put("INPUT", "IN");
		cmdConversions.put("A", "ADD");
		cmdConversions.put("SYSTEM", "SYS");
		cmdConversions.put("OBJ", "OBJECT");
		
		cmdConversions.put("FP", "FINDPTR");
		cmdConversions.put("FINDP","FINDPTR");
		cmdConversions.put("FN","FINDNEXT");
		cmdConversions.put("P", "PTR");
		cmdConversions.put("I","INT");
		cmdConversions.put("L","LONG");
		cmdConversions.put("W","WHATIS");
		
		// associate the longer versions of the EX command.
		cmdConversions.put("EXEC","EX");
		cmdConversions.put("EXECUTE","EX");


	}

	/**
	 * <p>
	 * <code>addCmdConversion</code>
	 * </p>
	 * Allows for addition of commands, their synonyms and abbreviations to the 
	 * commandPreProcessor mappings.
	 *
	 * @param command - new command to be entered
	 * @param synonym - defines an existing set of verb:noun to be run
	 */
	public void addCmdConversion(String command, String synonym) {
		// The key is stored as given. commandPreProcessor looks up upper-cased words, so it should
		// be upper case.
		cmdConversions.put(command, synonym);
	}
	
	public static void quitConsole() {
		bTerminate = true;
	}

	public static ConsoleOutput[] getOutput() {
		return output;
	}


	public static void setOutput(ConsoleOutput output, boolean append) {

		// On first use the single output becomes the standard one, named "*". Appending lists
		// every name in "out", e.g. "* + file".
		if (null == Console.output) { // i.e. getOutput() == null
			Console.output = new ConsoleOutput[1];
			Console.output[0] = output;
			setProperty("out","*");
		} else if (true == append) {
			ConsoleOutput[] temp = new ConsoleOutput[Console.output.length + 1];
			StringBuffer property=new StringBuffer();
			for (int x = 0; x < Console.output.length; x++) {
				temp[x] = Console.output[x];
				property.append(temp[x].getName());
				property.append(" + ");
			}
			temp[temp.length - 1] = (null == output) ? new ConsoleOutput() : output;
			property.append(temp[temp.length - 1].getName());
			Console.output = temp;
			setProperty("out",property.toString());
		} else { //new output stream one and one only!
		   for (int x = 0; x < Console.output.length; x++) {
			/* close all but the standard output named "*" */
			if (!Console.output[x].getName().equals("*"))
		      Console.output[x].close();
		   }
		   Console.output = new ConsoleOutput[1];
			if (null == output)
				Console.output[0] = new ConsoleOutput();
			else
				Console.output[0] = output;
			
			setProperty("out",Console.output[0].getName());

		}
	}

	/**
	 * Removes the one output destination of that name: "*" or a file, with or without "FILE:".
	 * A removed file is closed. The standard output "*" stays (or comes back) when no other
	 * output would remain; command echo stops when it is the only one left.
	 * @param name the destination to remove
	 * @return a message when there is no such destination, else null
	 */
	public static String removeOutput(String name) {
		String wanted = name.toUpperCase().startsWith("FILE:") ? name.substring(5) : name;
		Vector kept = new Vector();
		ConsoleOutput removed = null;
		for (int x = 0; x < output.length; x++) {
			String n = output[x].getName();
			if (null == removed && wanted.equals(n.toUpperCase().startsWith("FILE:") ? n.substring(5) : n))
				removed = output[x];
			else
				kept.add(output[x]);
		}
		if (null == removed)
			return " No output destination \"" + name + "\" - \"dis out\" lists them";
		if (kept.isEmpty() && removed.getName().equals("*"))
			return " \"*\" is the only output destination and stays";
		removed.close();
		if (kept.isEmpty())
			kept.add(new ConsoleOutput());
		output = (ConsoleOutput[]) kept.toArray(new ConsoleOutput[kept.size()]);
		StringBuffer property = new StringBuffer(output[0].getName());
		for (int x = 1; x < output.length; x++)
			property.append(" + " + output[x].getName());
		setProperty("out", property.toString());
		if (1 == output.length && output[0].getName().equals("*"))
			bCommandEcho = false;
		return null;
	}

	public static void setBCommandEcho(boolean bCommandEcho) {
		Console.bCommandEcho = bCommandEcho;
	}

	public static boolean isBCommandEcho() {
		return bCommandEcho;
	}

	protected static void doOutput(Object s) {
		// Quiet mode suppresses everything, including error reports. With no outputs set, text
		// goes to System.err.
		if (false == quietMode) {	
			if (null != output) {
				for (int x = 0; x < output.length; x++) {
					output[x].doOutput(s);
				}
			}
			else
				System.err.println(s.toString());
		}
	}

	private static String stripDown(String s) {
		String stripped = s;

		if (-1 != stripped.indexOf('=')) // test xml =
			stripped = stripped.replace('=', ' ');

		return stripped;
	}

	/**
	 * <p>
	 * <code>getErrors</code>
	 * </p>
	 * @return the errors Vector
	 */
	public static Vector getErrors() {
		return errors;
	}
	/**
	 * <p>
	 * <code>addError</code>
	 * </p>
	 * @param e - Object error to add to vector of errors
	 */
	public static void addError(Object e) {
		errors.add(e);
	}
	/**
	 *setProperty sets a (max of one) property to a String value.
	 * If the property already exists it is reset to the given value
	 * and a message is returned reporting a change in value. Otherwise a message 
	 * is returned indicating that the attribute has been successfuly set. 
	 * @param key this is the name of the property
	 * @param value this is the property value
	 * @return a message reporting on the set or change
	 */
	public static String setProperty(String key, String value) {
		String message=null;
		if (null == setProperties)
			setProperties = new Properties();
		// The message reports the value being replaced, so a change can be distinguished from a
		// first set.
		if (setProperties.containsKey(key)) {
			String old = setProperties.getProperty(key);
			setProperties.remove(key);
			setProperties.put(key, value);
			message="\n "+key+" successfully changed from \""+old+"\"";
		} else {
			setProperties.put(key, value);
			message="\n " + key + " successfully set";
		}
		return message;
	}
	/**
	 removeProperty removes the given key from the setProperties if it contains
	  the given key.
	  @param key this key is removed from the setProperties
	  @return a message saying whether the key was removed or not found
	 */
	public static String removeProperty(String key) {
		String message = "\n "+key+" successfuly removed";
		if (null == setProperties)
			setProperties = new Properties();
		if (setProperties.containsKey(key)) {
			setProperties.remove(key);
		} else 
			message = "\n "+key+" not found";
		return message;
	}
	/**
	 * getProperty returns the given key's value from the setProperties,
	 * or null if it is not set.
	 * If you give the method a null it returns a listing of all
	 * the setProperties.
	 * @param key this is the key value to be searched for in the setProperties
	 * @return the property value, null, or the listing of all properties.
	 */
	public static String getProperty(String key) {
		String result=null;
		if (null == setProperties)
			setProperties = new Properties();
		// A null key returns every property as "key : value" lines, in the key-set order of
		// Properties.
		if (null == key) {
			Set keys = setProperties.keySet();
			StringBuffer listing =new StringBuffer();
			Iterator it = keys.iterator();
			while(it.hasNext()) {
				String name = (String)it.next();
				String value = (String)setProperties.get(name);
				listing.append("\n"+name+" : "+value);
			}
			result = listing.toString();
		} else {
			result = (String)setProperties.get(key);
		}
		return result;
	}
	public static void reportError(String message, Exception e ) {
			doOutput("\n*** Error Message: "+message+"\n");
			if (null != e) {
				doOutput( "\n\tException attached to error:\n" );
			if (null != e.getMessage() )
					doOutput(e.getMessage());
			// For a reflective call, the wrapped cause and its stack are reported instead of the
			// wrapper's.
			if (e instanceof InvocationTargetException) {
				Throwable target = ((InvocationTargetException)e).getTargetException();
				doOutput( "\t\tInvocationTargetException: really "+ target.toString());
				doOutput("\n\tStack trace:");
				StackTraceElement stack[] = target.getStackTrace();
				for (int x=0; x < stack.length; x++)
					doOutput(  "\t\t"+stack[x].toString());
			} else {
				doOutput(  e.getClass().getName());
				doOutput( "\n\tStack trace:");
				StackTraceElement stack[] = e.getStackTrace();
				for (int x=0; x < stack.length; x++)
					doOutput(  "\t\t"+stack[x].toString());
			}
			}
	}


	/**
	 * @param method static method invoked with no arguments by mainLoop
	 */
	public void setArgsProcessorMethod(Method method) {
		argsProcessorMethod = method;
	}

	/**
	 * @return the command abbreviation mappings
	 */
	public static HashMap getCmdConversions() {
		return cmdConversions;
	}

	public static void addHelp(PropertyResourceBundle rb) {
		if (null == help)
			help = new ArrayList();
		help.add(rb);
	}

	public static String getHelp(String command) {
		String s = null, candidate=null;
		boolean bSuccess=false;
		s = " No help found for \"" + command+"\"";

		Iterator it = help.iterator();
		// Bundles are searched in the order they were added, and the first that has the key wins.
		// The key is used exactly as passed, with no case change.
		while (it.hasNext() && !bSuccess) {
			PropertyResourceBundle rb = (PropertyResourceBundle)it.next();

			candidate = null;
			try {
				candidate = rb.getString(command);
			} catch (MissingResourceException e) {}
			if (null != candidate) {
				s = candidate;
				bSuccess = true;
				}
			}

		return s;
	}

	public void setQuietMode(boolean b) {
	  quietMode = b; 	}

}
