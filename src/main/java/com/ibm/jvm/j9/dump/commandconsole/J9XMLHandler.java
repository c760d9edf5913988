package com.ibm.jvm.j9.dump.commandconsole;

/**
 * The JVM part of the metadata. SKELETON: finished by the metadata work.
 */
public class J9XMLHandler {
}
