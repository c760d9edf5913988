package com.ibm.jvm.j9.dump.command.heapdump;

import java.util.Observable;

/**
 * SKELETON: finished by the heap dump work.
 */
public class HeapDumpSetCommands {
	public static HeapDumpAbstractCommand[] getHeapDumpSetCommands(HeapDumpBaseCmds plugin, Observable observable) {
		return new HeapDumpAbstractCommand[0];
	}
}
