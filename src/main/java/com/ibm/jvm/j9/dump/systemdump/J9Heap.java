package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A heap segment of the JVM (one "objects" element of the metadata): the address range
 * [start, end) that holds objects and free chunks. Its id is its place among the known heaps.
 * The positions of its objects are recorded by the first full "dis os"; until then the
 * segment is walked to find an object.
 */
public class J9Heap {
	private int id;
	private long start;
	private long end;
	/**
	 * Kept sorted so that headSet can find the last object before an address without walking the
	 * segment.
	 */
	private TreeSet objectPositions = new TreeSet();

	public J9Heap(int id, long start, long end) {
		this.id = id;
		this.start = start;
		this.end = end;
	}

	public int getId() {
		return id;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public void recordObjectPosition(long addr) {
		objectPositions.add(Long.valueOf(addr));
	}

	/** @return the known heaps, indexed by id, or null when the metadata gave none */
	public static J9Heap[] getTheHeaps() {
		if (J9JVMConsole.getKnownHeaps().isEmpty()) {
			return null;
		}
		// The array index is the heap id, following the order of the known heaps.
		return (J9Heap[])J9JVMConsole.getKnownHeaps().toArray(new J9Heap[0]);
	}

	/** @return the heap of that id, or null */
	public static J9Heap getAHeap(int id) {
		J9Heap[] heaps = getTheHeaps();
		return (null == heaps || id < 0 || id >= heaps.length) ? null : heaps[id];
	}

	/** @return the id of the heap holding the address, or -1 */
	public static int whatHeap(long addr) {
		J9Heap[] heaps = getTheHeaps();
		for (int i = 0; null != heaps && i < heaps.length; i++) {
			// The end is exclusive, so the end address belongs to no heap unless another heap
			// starts there.
			if (addr >= heaps[i].start && addr < heaps[i].end) {
				return i;
			}
		}
		return -1;
	}

	/** @return the object that starts at the address, or null */
	public static J9Object checkForObject(long addr) {
		// Searching before addr + 1 includes an object that starts exactly at addr.
		J9Object found = checkForObjectBeforeAddress(addr + 1);
		return (null != found && found.getObjectAddress() == addr) ? found : null;
	}

	/** @return the last object of the address's heap that starts before the address, or null */
	public static J9Object checkForObjectBeforeAddress(long addr) {
		// Looks up addr - 1 because the object starts before addr. For example, with a heap
		// [0x1000,0x2000), addr 0x2000 still finds that heap's last object.
		int heapId = whatHeap(addr - 1);
		if (-1 == heapId) {
			return null;
		}
		J9Heap heap = getAHeap(heapId);
		if (!heap.objectPositions.isEmpty()) {
			SortedSet before = heap.objectPositions.headSet(Long.valueOf(addr));
			// headSet excludes addr itself, so only objects strictly before it count.
			return before.isEmpty() ? null : new J9Object(((Long)before.last()).longValue(), heapId);
		}
		J9Object last = null;
		J9ObjectIterator walk = new J9ObjectIterator(new J9Heap[] { heap }, null);
		while (walk.hasNext()) {
			J9Object next = (J9Object)walk.next();
			// Stops at the first object at or past the address. The one before it is the answer.
			if (next.getObjectAddress() >= addr) {
				break;
			}
			last = next;
		}
		return last;
	}
}
