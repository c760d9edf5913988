package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Vector;

/**
 * A class loaded in the JVM, as the metadata describes it: its address (the J9Class
 * structure), name, superclass, loader, instance size, java/lang/Class object, instance
 * fields (offsets from an object's address), statics (the address of each value in the dump)
 * and methods.
 */
public class J9Class {
	private long address;
	private String name;
	private long superAddress;
	private String loaderId;
	private long instanceSize;
	private long classObject;
	private Vector fields = new Vector();
	private Vector statics = new Vector();
	private Vector methods = new Vector();

	/** A field or a static: name, signature, and offset (field) or address (static). */
	static class Member {
		String name;
		String sig;
		/**
		 * An offset from the object's address in the fields list, and the value's own address in
		 * the statics list.
		 */
		long where;

		Member(String name, String sig, long where) {
			this.name = name;
			this.sig = sig;
			this.where = where;
		}
	}

	/**
	 * @param address the J9Class address
	 * @param superAddress the superclass's J9Class address, 0 when none
	 * @param loaderId the id of its class loader, or null
	 * @param instanceSize bytes of one instance (header included)
	 * @param classObject the address of its java/lang/Class object
	 */
	public J9Class(long address, String name, long superAddress, String loaderId, long instanceSize, long classObject) {
		this.address = address;
		this.name = name;
		this.superAddress = superAddress;
		this.loaderId = loaderId;
		this.instanceSize = instanceSize;
		this.classObject = classObject;
	}

	public String getName() {
		return name;
	}

	/** @return "0x" and the lower-case hex of the class's address */
	public String getId() {
		// Lower-case hex without padding. For example, address 0xABC gives "0xabc".
		return "0x" + Long.toHexString(address);
	}

	/** @return the address of its java/lang/Class object */
	public long getClassAddress() {
		return classObject;
	}

	public long getInstanceSize() {
		return instanceSize;
	}

	/** @return its superclass, or null */
	public J9Class getSuperclass() {
		return (0 == superAddress) ? null : J9JVMConsole.getClass(superAddress);
	}

	/** @return its instance fields (Member) */
	Vector getFields() {
		// Returns the live list, so changes through it change the class.
		return fields;
	}

	/** @return its methods (J9Method), or null */
	public Vector getMethods() {
		// Returns null rather than an empty list. toString reads the list directly and prints a
		// count of 0.
		return methods.isEmpty() ? null : methods;
	}

	public void addField(String name, String sig, long offset) {
		fields.add(new Member(name, sig, offset));
	}

	public void addStatic(String name, String sig, long valueAddress) {
		statics.add(new Member(name, sig, valueAddress));
	}

	public void addMethod(J9Method method) {
		methods.add(method);
	}

	/** The "dis class" display: fields, methods, and statics with their values in the dump. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		J9Class superclass = getSuperclass();
		sb.append("\n Class " + name + "  (id " + getId() + ")");
		sb.append("\n\tsuperclass: " + ((null == superclass) ? "none" : superclass.getName()));
		J9ClassLoader loader = (null == loaderId) ? null : J9JVMConsole.getClassLoader(loaderId);
		// Falls back to the raw loader id when J9JVMConsole has no loader with that id.
		sb.append("  class loader: " + ((null == loader) ? loaderId : loader.toString()));
		sb.append("\n\tinstance size: " + instanceSize + "  java/lang/Class object: 0x" + Long.toHexString(classObject));
		sb.append("\n\n\tFields (" + fields.size() + "):");
		for (int i = 0; i < fields.size(); i++) {
			Member f = (Member)fields.get(i);
			sb.append("\n\t\toffset " + f.where + "\t" + f.sig + "\t" + f.name);
		}
		sb.append("\n\n\tStatics (" + statics.size() + "):");
		for (int i = 0; i < statics.size(); i++) {
			Member s = (Member)statics.get(i);
			// Each static's value is read from the dump at its own address and formatted by its
			// signature.
			sb.append("\n\t\t" + s.sig + "\t" + s.name + " = " + J9Object.formatValue(s.where, s.sig)
					+ "  @0x" + Long.toHexString(s.where));
		}
		sb.append("\n\n\tMethods (" + methods.size() + "):");
		for (int i = 0; i < methods.size(); i++) {
			sb.append("\n\t\t" + methods.get(i));
		}
		return sb.toString();
	}
}
