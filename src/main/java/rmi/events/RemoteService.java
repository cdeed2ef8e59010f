package rmi.events;

import java.rmi.Remote;

/** Marker for remote objects that a {@link RemoteEvent} can refer to. */
public interface RemoteService extends Remote
{

}
