package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.CommandPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Walks heap segments in address order and gives every object (J9Object) in them, stepping
 * over free chunks: a free chunk's first word has its low bit set and its second word holds
 * the chunk's size; an object is as long as J9Object.getInstanceSize says. A zero word ends
 * the used part of a segment. A walk that cannot go on (unknown class, bad size, memory not in
 * the dump) is reported to the plugin and goes on with the next segment.
 */
public class J9ObjectIterator {
	private J9Heap[] heaps;
	private CommandPlugin plugin;
	private int heapIndex = 0;
	private long position;
	private J9Object nextObject;

	/** @return an iterator over every object of every known heap */
	public static J9ObjectIterator getObjectIterator(CommandPlugin plugin) {
		J9Heap[] heaps = J9Heap.getTheHeaps();
		// With no known heaps the iterator is empty.
		return new J9ObjectIterator((null == heaps) ? new J9Heap[0] : heaps, plugin);
	}

	/**
	 * @param plugin where problems are reported, or null for none
	 */
	J9ObjectIterator(J9Heap[] heaps, CommandPlugin plugin) {
		// Sorts a copy, so the caller's array keeps its order.
		this.heaps = heaps.clone();
		this.plugin = plugin;
		Arrays.sort(this.heaps, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.compare(((J9Heap)a).getStart(), ((J9Heap)b).getStart());
			}
		});
		if (this.heaps.length > 0) {
			position = this.heaps[0].getStart();
		}
		// Looks one object ahead, so hasNext never reads the dump.
		nextObject = findNext();
	}

	public boolean hasNext() {
		return null != nextObject;
	}

	public Object next() {
		J9Object current = nextObject;
		nextObject = findNext();
		return current;
	}

	private J9Object findNext() {
		int p = J9Object.ptrSize();
		while (heapIndex < heaps.length) {
			J9Heap heap = heaps[heapIndex];
			try {
				while (position < heap.getEnd()) {
					long first = J9Object.getDump().readPtr(position);
					long size;
					J9Object object = null;
					// A zero first word ends the used part of this segment; the walk moves to the
					// next one.
					if (0 == first) {
						break;
					}
					// A set low bit marks a free chunk. Its size is the second word, and it is
					// stepped over, never returned.
					if (1 == (first & 1)) {
						size = J9Object.getDump().readPtr(position + p);
					}
					else {
						object = new J9Object(position, heap.getId());
						size = object.getInstanceSize();
					}
					// A size of 0 would never move the position, so it ends the walk of this
					// segment.
					if (size <= 0) {
						throw new IOException((null == object) ? "free chunk of size 0" : "class pointer 0x"
								+ Long.toHexString(first) + " is no known class");
					}
					position += size;
					if (null != object) {
						return object;
					}
				}
			} catch (IOException e) {
				if (null != plugin) {
					plugin.notifyObservers("\n Walk of heap segment " + heap.getId() + " stopped at 0x"
							+ Long.toHexString(position) + ": " + e.getMessage());
				}
			}
			// Reached both when a segment ends and when its walk stops; either way the next
			// segment starts at its own start.
			heapIndex++;
			if (heapIndex < heaps.length) {
				position = heaps[heapIndex].getStart();
			}
		}
		return null;
	}
}
