/*
 * Serializable key ordered by name and then by index. equals and hashCode use the same two fields,
 * so sorted and hashed collections agree.
 */
package rmi.events;

import java.io.Serializable;

public class NameIndexKey implements Serializable, Comparable {

	/**
	 * Starts empty instead of null, so compareTo, equals and hashCode can call methods on it.
	 */
	private String name = "";
	private int index;

	@Override
	public int compareTo(Object obj) {
		NameIndexKey key = (NameIndexKey)obj;
		int compare = name.compareTo(key.name);
		// Names are compared first. For ("a", 3) against ("a", 5), the names tie and the result is
		// 3 - 5 = -2.
		return compare == 0 ? index - key.index : compare;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NameIndexKey))
			return false;
		NameIndexKey key = (NameIndexKey)obj;
		return key.name.equals(name) && key.index == index;
	}

	public int getIndex() { return index; }

	@Override
	public int hashCode() { return name.hashCode() + index * 31; }
}
