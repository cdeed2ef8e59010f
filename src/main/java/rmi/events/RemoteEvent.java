/*
 * Event object that names a remote event by a name and an index and carries the RemoteService it
 * concerns, with the event source kept by EventObject.
 */
package rmi.events;

import java.util.EventObject;

public class RemoteEvent extends EventObject
{

	private final String name;
	private final int index;
	private final RemoteService target;

	public RemoteEvent(Object source, String name, int index, RemoteService target)
	{
		// EventObject throws IllegalArgumentException for a null source, so every event must have
		// one.
		super(source);
		this.name = name;
		this.index = index;
		this.target = target;
	}

}
