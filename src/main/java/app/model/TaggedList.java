/*
 * Named, versioned list of strings.
 */
package app.model;

import app.versioning.Versioned;

import java.util.Collections;
import java.util.List;

public abstract class TaggedList implements Versioned<TaggedList, Version> {

	public final String name;
	
	public final List<String> values;

	protected TaggedList(String name, List<String> values) {
		this.name = name;
		// A read-only view, so later changes to the passed list still show through.
		this.values = Collections.unmodifiableList(values);
	}

}
