package rmi.events;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Remote callback; each invocation crosses RMI, so it may throw RemoteException.
 */
public interface RemoteEventListener extends Remote, EventListener
{
	/** Receives a {@link RemoteEvent}.
	  * @param remoteEvent The {@link RemoteEvent} which occurred.
	  * @throws RemoteException If the remote call fails.
	  */
	public void onEvent(RemoteEvent remoteEvent) throws RemoteException;
}
