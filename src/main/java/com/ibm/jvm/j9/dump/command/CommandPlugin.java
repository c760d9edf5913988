package com.ibm.jvm.j9.dump.command;

import java.util.Observable;
import java.util.Observer;

/**
 * Abstract class which all commands must extend.
 *
 */
public abstract class CommandPlugin extends Observable {
	/**
	 * Holds the single observer that replaces Observable's own observer list.
	 */
	private Observer observer;

	/**
	 * The go method is defined by the command plugin. It is the entry point to
	 * the plugin's processing after command verification/interpretation.
	 * 
	 * @param toGo
	 *            the command details
	 * @param originalCommand
	 *            command and parameters as originally entered by user
	 * @return return string
	 */
	public abstract String go(String toGo, String originalCommand);

	/**
	 * Gives the plugin an opportunity to clean up.
	 */
	public abstract String cleanUp();

	/**
	 * Called to obtain the Set of commands associated with this plugin
	 */
	public abstract Command[] getCommandSet();

	/**
	 * Purpose of this method is to allow the plugin to make final veto decision
	 * regarding a Command that the subclass would like to process.
	 * 
	 * @param maybe
	 * @return message of allow or reason for veto
	 */
	public String checkCommandValidity(Command maybe) {
		return null;
	}

	/**
	 * Set an observer to receive output.
	 * 
	 * This method overrides the Observable implementation so that this class
	 * only has a single Observer.
	 * 
	 * @param who
	 *            observer to be added
	 */
	public void addObserver(Observer who) {
		// Replaces any earlier observer rather than adding to it.
		observer = who;
	}

	/**
	 * Notify the Observer of output to be processed
	 * 
	 * This method overrides the Observable implementation. If more than one
	 * Observer is added, then only the most recent Observer will be notified.
	 */
	public void notifyObservers(Object what) {
		// Unlike Observable.notifyObservers, no setChanged call is needed. With no observer set,
		// the output is silently dropped.
		if (observer != null) {
			observer.update(this, what);
		}
	}

}
