package nus.dtn.api.linklayer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.osgi.framework.ServiceRegistration;

/**
 * This is the AIDL stub that exposes a LinkLayerInterface implementation to clients in other
 * processes. Every public method checks serviceRegistration under the stub lock and reports
 * through status: 0 on success, 1 for bad arguments, a stopped stub or link layer errors, and -1
 * for unexpected exceptions. A null status throws NullPointerException.
 */
public class LinkLayerStub 
extends LinkLayerAidlInterface.Stub {

	/**
	 * Registers a link layer implementation in the middleware without 
	 * service properties.
	 * @param context Component context retrieved from the DtnMiddleware
	 * @param linkLayer Link layer implementation compliant with the Link Layer Interface
	 * @throws LinkLayerException if the implementation cannot be registered
	 */
	public LinkLayerStub(ComponentContext context, 
			LinkLayerInterface linkLayer) 
	throws LinkLayerException {
		if (context == null) {
			throw new NullPointerException("Component context cannot be null");
		}
		
		if (linkLayer == null) {
			throw new NullPointerException("Link Layer implementation cannot be null");
		}
					
		// The lock is held while initStub() publishes this object through registerService() and
		// the middleware listener. Calls and events that arrive early then block until
		// construction has finished.
		synchronized (this) {
			try {
				initStub(context, linkLayer); 
			}
			catch (Exception e) {
				throw new LinkLayerException("Unable to register link layer implementation", e);
			}
		}
	}

	/**
	 * Registers a link layer implementation in the middleware with the 
	 * given service properties.
	 * @param context Component context retrieved from the DtnMiddleware
	 * @param linkLayer Link layer implementation compliant with the Link Layer Interface
	 * @param properties Service properties, may be null
	 * @throws LinkLayerException if the implementation cannot be registered
	 */
	public LinkLayerStub(ComponentContext context, 
			LinkLayerInterface linkLayer,
			ComponentConfiguration properties) 
	throws LinkLayerException {
		if (context == null) {
			throw new NullPointerException("Component context cannot be null");
		}
		
		if (linkLayer == null) {
			throw new NullPointerException("Link Layer implementation cannot be null");
		}
		
		synchronized (this) {
			try {	
				if (properties != null) {
					this.properties = properties.getDictionary();
				}
				else {
					this.properties = null;
				}
				
				initStub(context, linkLayer);
			}
			catch (Exception e) {
				throw new LinkLayerException("Unable to register link layer implementation", e);
			}
		}
	}

	//Does common operations of init for both constructors
	private void initStub(ComponentContext context, LinkLayerInterface linkLayer) 
	throws Exception {		
		// The maps are created before the listener and the registration, so any callback arriving
		// during registration finds them.
		this.context = context;
		this.linkLayer = linkLayer;
		
		//Create the data structures tracking descriptors, connections and listeners
		descriptorToDeathMap = new HashMap<Descriptor, DescriptorDeathListener>();
		neighbourListenerMap = new HashMap<NeighbourAidlListener, NeighbourListenerImpl>();		
		descriptorToConnectionListenerMap = new HashMap<Descriptor, 
				List<LinkLayerConnectionAidlListener>>();				
		connectionListenerMap = new HashMap<List<Object>, 
				LinkLayerConnectionListenerImpl>();		
		descriptorToConnectionMap = new HashMap<Descriptor, List<LinkLayerConnection>>();
		connectionToDescriptorMap = new HashMap<LinkLayerConnection, Descriptor>();
		connectionToMessageListenerMap = new HashMap<LinkLayerConnection, 
				List<PacketAidlListener>>();	
		messageListenerMap = new HashMap<PacketAidlListener, PacketListenerImpl>();
		connectionToReceiveThreadMap = new HashMap<LinkLayerConnection, Thread>();
		
		//Add middleware listener so that when we are stopped by Middleware
		//we can unregister service from middleware and prevent methods from working 
		//in clients that already have our AIDL object
		middlewareListener = new MiddlewareEventListener();
		// The listener is added before registering. If registration fails, it is removed again and
		// serviceRegistration stays null, so a half-built stub reports itself as stopped.
		context.addMiddlewareListener(middlewareListener);
		
		//Register ourselves in the middleware
		try {
			serviceRegistration = context.registerService(
					LinkLayerAidlInterface.class.getName(), 
					this, 
					properties);
		}
		catch (Exception e) {
			//If an exception occurs, undo steps we took
			try {
				context.removeMiddlewareListener(middlewareListener);
			}
			catch (Exception ex) {
				//Ignored
			}
			
			// This rethrows the registration failure itself. A failure to remove the listener is
			// swallowed so it cannot hide the original error.
			throw e;
		}
	}

	/**
	 * Unregisters the link layer implementation from the middleware and 
	 * releases the link layer stub's resources.<p>
	 * 
	 * After this call, all methods of the stub report that the link layer 
	 * component has been stopped.
	 */
	public void discard() {	
	    // serviceRegistration == null marks the stub as stopped, so a second call does nothing.
	    // This method is also reached from finalize() and from onMiddlewareEvent(), which already
	    // holds this lock; Java monitors are reentrant.
	    synchronized (this) {
			if (serviceRegistration == null) {
				return;
			}
			
			//Unregister our service
			try {
				// Unregistering comes first, so new clients stop finding the service. A failure is
				// only logged, and the local clean-up goes on.
				serviceRegistration.unregister();
			}
			catch (Exception e) {
				Log.e("DtnMiddleware", "discard(): Unable to unregister link layer implementation", e);
			}
			
			// Receive threads need the stub lock to leave their finally block, so none of them can
			// change connectionToReceiveThreadMap while this loop runs. When they do get the lock,
			// serviceRegistration is already null and they skip the maps.
			try {
				//Stop all receive threads so that they do not send more events 
				//back to us
				Set<LinkLayerConnection> connectionSet = connectionToReceiveThreadMap.keySet();
				for (LinkLayerConnection connection : connectionSet) {
					Thread receiveThread = connectionToReceiveThreadMap.get(connection);				
					receiveThread.interrupt();
				}
				
				//Unregister death listeners
				Set<Descriptor> descriptorSet = descriptorToDeathMap.keySet();
				for (Descriptor descriptor : descriptorSet) {
					DescriptorDeathListener deathListener = descriptorToDeathMap.get(descriptor);
					try {
						deathListener.getBinder().unlinkToDeath(deathListener, 0);
					}
					catch (Exception e) {
						//Ignored
					}
				}
				
				Set<NeighbourAidlListener> neighbourListenerSet = neighbourListenerMap.keySet();
				for (NeighbourAidlListener aidlListener : neighbourListenerSet) {
					NeighbourListenerImpl normalListener = neighbourListenerMap.get(aidlListener);
					try {
						aidlListener.asBinder().unlinkToDeath(normalListener, 0);
					}
					catch (Exception e) {
						//Ignored
					}					
				}
			}
			catch (Exception e) {
				Log.e("DtnMiddleware", "discard(): Unable to unregister death "
						+ "listeners and stop receive threads", e);
			}
						
			try {
				//Remove middleware listener
				context.removeMiddlewareListener(middlewareListener);
			}
			catch (Exception e) {
				Log.e("DtnMiddleware", "discard(): Unable to unregister middleware listener", e);
			}
			finally {
				// The fields are cleared even if removing the middleware listener failed. From
				// here on every public method reports "Link Layer component has been stopped".
				context = null;
				serviceRegistration = null;
				linkLayer = null;
				properties = null;
				middlewareListener = null;
				
				descriptorToDeathMap = null;
				neighbourListenerMap = null;
				descriptorToConnectionListenerMap = null;
				connectionListenerMap = null;
				descriptorToConnectionMap = null;
				connectionToDescriptorMap = null;
				connectionToMessageListenerMap = null;
				messageListenerMap = null;
				connectionToReceiveThreadMap = null;
			}
		}
	}
	
	/**
	 * @see LinkLayerInterface#getDescriptor(String)
	 */
	public Descriptor getDescriptor(String upperLayerID, IBinder yourBinder, ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}		

		if (upperLayerID == null) {
			status.setErrorCode(1);
			status.setErrorString("Upper layer ID cannot be null");
			return null;
		}

		if (yourBinder == null) {
			status.setErrorCode(1);
			status.setErrorString("Binder cannot be null");
			return null;
		}

		//The caller's binder is linked to death so that the descriptor is 
		//released if the client process crashes without releasing it
		Log.d("DtnMiddleware", "LinkLayerStub.getDescriptor(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.getDescriptor(): Obtained stub lock");
			
			try {
				Descriptor descriptor = linkLayer.getDescriptor(upperLayerID);
				
				//Create death listener for the given Descriptor
				DescriptorDeathListener deathListener = new DescriptorDeathListener(
						descriptor, 
						yourBinder);
				try {
					// The death link is made before the descriptor is recorded. If the caller's
					// binder is already dead, the descriptor goes back to the link layer and the
					// original exception is reported.
					yourBinder.linkToDeath(deathListener, 0);
				}
				catch (Exception e) {
					try {
						linkLayer.releaseDescriptor(descriptor);
					}
					catch (Exception ex) {
						// Ignored
					}
					
					throw e;
				}
				
				// These empty lists mark the descriptor as obtained through this stub.
				// openConnection() and addConnectionListener() check for them.
				descriptorToDeathMap.put(descriptor, deathListener);
				descriptorToConnectionListenerMap.put(descriptor, 
						new LinkedList<LinkLayerConnectionAidlListener>());
				descriptorToConnectionMap.put(descriptor, 
						new LinkedList<LinkLayerConnection>());
							
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.getDescriptor(): Got descriptor");
				return descriptor;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"getDescriptor(): Link layer error while getting descriptor");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"getDescriptor(): Unknown problem while getting descriptor");
			}
			
			// This line is reached only after an exception has been written into status.
			return null;
		}
	}

	/**
	 * @see LinkLayerInterface#releaseDescriptor(Descriptor)
	 */
	public void releaseDescriptor(Descriptor descriptor, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
				
		if (descriptor == null) {
			status.setErrorCode(1);
			status.setErrorString("Descriptor cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.releaseDescriptor(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.releaseDescriptor(): Obtained stub lock");
			
			try {
				//Remove death listener for the given Descriptor
				DescriptorDeathListener deathListener = descriptorToDeathMap.get(
						descriptor);				
				// An unknown descriptor, or one already cleaned up by binderDied(), skips the map
				// clean-up but is still passed to the link layer.
				if (deathListener != null) {
					try {
						deathListener.getBinder().unlinkToDeath(deathListener, 0);
					}
					catch (Exception e) {
						//Ignored
					}
					
					descriptorToDeathMap.remove(descriptor);
					
					List<LinkLayerConnectionAidlListener> connectionListenerList = 
						descriptorToConnectionListenerMap.remove(descriptor);
					for (LinkLayerConnectionAidlListener aidlListener : connectionListenerList) {
						LinkLayerConnectionListenerImpl listener = 
							connectionListenerMap.get(Arrays.asList(descriptor, aidlListener));
						// An AIDL listener has a wrapper for each descriptor it is registered on,
						// which leaves the master map when its count reaches 0.
						if (listener.decreaseCount() == 0) {
							connectionListenerMap.remove(Arrays.asList(descriptor, aidlListener));
						}						
					}
					
					List<LinkLayerConnection> connectionList = 
						descriptorToConnectionMap.remove(descriptor);
					for (LinkLayerConnection connection : connectionList) {
						//Delete connections related to this Descriptor
						connectionToDescriptorMap.remove(connection);
						
						List<PacketAidlListener> messageListenerList = 
								connectionToMessageListenerMap.remove(connection);								
						for (PacketAidlListener aidlListener : messageListenerList) {
							PacketListenerImpl listener = messageListenerMap.get(aidlListener);
							if (listener.decreaseCount() == 0) {
								messageListenerMap.remove(aidlListener);
							}									
						}
						
						//Stop the receive thread of this connection
						Thread receiveThread = connectionToReceiveThreadMap.remove(connection);				
						if (receiveThread != null) {
							receiveThread.interrupt();
						}
					}
				}
		
				// The stub's maps are cleaned before the link layer call. If that call throws, the
				// stub has already forgotten the descriptor and status carries the error.
				linkLayer.releaseDescriptor(descriptor);
		
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.releaseDescriptor(): Released descriptor");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"releaseDescriptor(): Link layer error while releasing descriptor");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"releaseDescriptor(): Unknown problem while releasing descriptor");
			}
		}
	}
	
	//Implement the NeighbourListener interface so that we can receive death 
	//notifications and remove listener when client crashes
	//It is what we actually register with the link layer and add to the 
	//neighbourListenerMap, not the given AIDL listener
	private class NeighbourListenerImpl 
	implements NeighbourListener, IBinder.DeathRecipient {
		public NeighbourListenerImpl(NeighbourAidlListener listener) {
			this.listener = listener;
		}
		
		/**
		 * @see NeighbourListener#onNeighbourEvent(String, boolean)
		 */
		public void onNeighbourEvent(String neighbour, boolean connectionStatus) {				
			try {
				listener.onNeighbourEvent(neighbour, connectionStatus);
			}
			catch (Exception e) {
				//Must be sure to catch all exceptions that our listener 
				//implementation might throw
				Log.e("DtnMiddleware", "LinkLayerStub: Neighbour listener threw exception", e);
			}
		}
		
		/**
		 * @see IBinder.DeathRecipient#binderDied()
		 */
		public void binderDied() {
			//The client's Binder has been detected dead
			//Therefore we de-register the neighbour listener and return
			synchronized (LinkLayerStub.this) {
				// After discard() the link layer reference and the maps are null.
				if (serviceRegistration == null) {
					return;
				}
				
				try {
					neighbourListenerMap.remove(listener);
					linkLayer.removeNeighbourListener(this);
				}
				catch (Exception e) {
					Log.e("DtnMiddleware", "binderDied(): Unexpected error "
							+ "while de-registering neighbour listener", e);
				}
			}
		}
		
		private NeighbourAidlListener listener = null;
	}
	
	/**
	 * @see LinkLayerInterface#addNeighbourListener(NeighbourListener)
	 */
	public void addNeighbourListener(NeighbourAidlListener aidlListener, ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.addNeighbourListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.addNeighbourListener(): Obtained stub lock");
			
			try {
				//If the same AIDL listener is already added, 
				//we return without doing anything else
				if (neighbourListenerMap.containsKey(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				NeighbourListenerImpl normalListener = 
					new NeighbourListenerImpl(aidlListener);
								
				// The listener is registered with the link layer before the death link. If
				// linkToDeath() fails because the client is already dead, the registration is
				// undone.
				linkLayer.addNeighbourListener(normalListener);
				try {
					aidlListener.asBinder().linkToDeath(normalListener, 0);
				}
				catch (Exception e) {
					try {
						linkLayer.removeNeighbourListener(normalListener);
					}
					catch (Exception ex) {
						//Ignored
					}
					
					throw e;
				}
				
				// The map gets the entry only after both steps have succeeded, so it never holds a
				// half-registered listener.
				neighbourListenerMap.put(aidlListener, normalListener);
					
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.addNeighbourListener(): Added listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"addNeighbourListener(): Link layer error while adding listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"addNeighbourListener(): Unknown problem while adding listener");
			}	
		}
	}

	/**
	 * @see LinkLayerInterface#removeNeighbourListener(NeighbourListener)
	 */
	public void removeNeighbourListener(NeighbourAidlListener aidlListener, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.removeNeighbourListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.removeNeighbourListener(): Obtained stub lock");
			
			try {
				//If the listener is not registered, there is nothing to do
				if (!neighbourListenerMap.containsKey(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				//Delete normal listener from the map
				NeighbourListenerImpl normalListener = 
					neighbourListenerMap.get(aidlListener);
				// The entry is removed before the link layer call. If that call throws, the stub
				// still no longer tracks the listener.
				neighbourListenerMap.remove(aidlListener);
				
				try {
					aidlListener.asBinder().unlinkToDeath(normalListener, 0);
				}
				catch (Exception e) {
					//Ignored
				}
				
				linkLayer.removeNeighbourListener(normalListener);
					
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.removeNeighbourListener(): Removed listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"removeNeighbourListener(): Link layer error while removing listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"removeNeighbourListener(): Unknown problem while removing listener");
			}
		}	
	}

	/**
	 * @see LinkLayerInterface#getNeighbourList()
	 */
	public List<String> getNeighbourList(ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.getNeighbourList(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.getNeighbourList(): Obtained stub lock");
			
			try {
				List<String> neighbours = linkLayer.getNeighbourList();
				
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.getNeighbourList(): Got neighbour list");
				return neighbours;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"getNeighbourList(): Link layer error while getting neighbours");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"getNeighbourList(): Unknown problem while getting neighbours");
			}
		}

		return null;
	}

	/**
	 * @see LinkLayerInterface#getMyAddress()
	 */
	public String getMyAddress(ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.getMyAddress(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.getMyAddress(): Obtained stub lock");
			
			try {
				String myAddress = linkLayer.getMyAddress();
				
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.getMyAddress(): Got address");
				return myAddress;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"getMyAddress(): Link layer error while getting address");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"getMyAddress(): Unknown problem while getting address");
			}
		}

		return null;
	}

	/**
	 * @see LinkLayerInterface#getBroadcastAddress()
	 */
	public String getBroadcastAddress(ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.getBroadcastAddress(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.getBroadcastAddress(): Obtained stub lock");
			
			try {
				String broadcastAddress = linkLayer.getBroadcastAddress();
						
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.getBroadcastAddress(): Got broadcast address");
				return broadcastAddress;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"getBroadcastAddress(): Link layer error while getting address");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"getBroadcastAddress(): Unknown problem while getting address");
			}
		}

		return null;
	}

	/**
	 * @see LinkLayerInterface#areConnectionsReliable()
	 */
	public boolean areConnectionsReliable(ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.areConnectionsReliable(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return false;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.areConnectionsReliable(): Obtained stub lock");
			
			try {
				boolean isReliable = linkLayer.areConnectionsReliable();
						
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.areConnectionsReliable(): Got reliability");
				return isReliable;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"areConnectionsReliable(): Link layer error while getting connection reliability");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"areConnectionsReliable(): Unknown problem while getting connection reliability");
			}
		}

		return false;
	}

	/**
	 * @see LinkLayerInterface#openConnection(Descriptor, String)
	 */
	public LinkLayerConnection openConnection(Descriptor descriptor, 
			String neighbour, ErrorCode status) {
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (descriptor == null) {
			status.setErrorCode(1);
			status.setErrorString("Descriptor cannot be null");
			return null;
		}
		
		if (neighbour == null) {
			status.setErrorCode(1);
			status.setErrorString("Neighbour's address cannot be null");
			return null;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.openConnection(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.openConnection(): Obtained stub lock");
			
			try {
				LinkLayerConnection connection = linkLayer.openConnection(descriptor, neighbour);
				
				//Add connection to connection lists
				List<LinkLayerConnection> connectionList = 
					descriptorToConnectionMap.get(descriptor);
				// A descriptor not obtained through this stub still returns the connection with
				// status 0. The connection is not tracked, though, so addMessageListener() on it
				// reports "Connection does not exist" and closeConnection() skips the clean-up.
				// A repeated open returns the connection already tracked, which keeps its entries.
				if (connectionList != null && !connectionToDescriptorMap.containsKey(connection)) {
					connectionList.add(connection);
					
					//Add connection to map for easy deletion
					connectionToDescriptorMap.put(connection, descriptor);
					
					//Create message listener list for the new connection
					connectionToMessageListenerMap.put(
							connection, 
							new LinkedList<PacketAidlListener>());					
				}
				else if (connectionList == null) {
					Log.e("DtnMiddleware", "Wrong semantics, descriptor does "
							+ "not exist");
				}
						
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.openConnection(): Opened connection");
				return connection;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"openConnection(): Link layer error while opening connection");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"openConnection(): Unknown problem while opening connection");
			}
		}

		return null;		
	}

	/**
	 * @see LinkLayerInterface#closeConnection(LinkLayerConnection)
	 */
	public void closeConnection(LinkLayerConnection connection, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (connection == null) {
			status.setErrorCode(1);
			status.setErrorString("Connection cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.closeConnection(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.closeConnection(): Obtained stub lock");
			
			try {
				//Delete connection from connection lists
				Descriptor descriptor = connectionToDescriptorMap.get(connection);
				// An untracked connection skips the map clean-up but is still closed in the link
				// layer.
				if (descriptor != null) {
					List<LinkLayerConnection> connectionList = 
						descriptorToConnectionMap.get(descriptor);
					connectionList.remove(connection);
					connectionToDescriptorMap.remove(connection);
					
					//Delete message listeners related to this connection
					List<PacketAidlListener> messageListenerList = 
						connectionToMessageListenerMap.remove(connection);
					
					for (PacketAidlListener aidlListener : messageListenerList) {
						PacketListenerImpl listener = messageListenerMap.get(aidlListener);
						if (listener.decreaseCount() == 0) {
							messageListenerMap.remove(aidlListener);
						}
					}
					
					//Stop receive thread related to this connection
					Thread receiveThread = connectionToReceiveThreadMap.remove(connection);				
					if (receiveThread != null) {
						// This wakes a thread blocked in the default receiveMessage(); it returns
						// code 1 and null.
						receiveThread.interrupt();
					}
				}
		
				linkLayer.closeConnection(connection);
		
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.closeConnection(): Closed connection");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"closeConnection(): Link layer error while closing connection");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"closeConnection(): Unknown problem while closing connection");
			}
		}
	}

	/**
	 * @see LinkLayerInterface#sendMessage(LinkLayerConnection, DtnMessage, String, Map)
	 */
	public void sendMessage(LinkLayerConnection connection, DtnMessage message, 
																				String neighbour, Bundle parameters, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (connection == null) {
			status.setErrorCode(1);
			status.setErrorString("Connection cannot be null");
			return;
		}
		
		if (message == null) {
			status.setErrorCode(1);
			status.setErrorString("Message cannot be null");
			return;
		}
		
		if (neighbour == null) {
			status.setErrorCode(1);
			status.setErrorString("Neighbour's address cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.sendMessage(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.sendMessage(): Obtained stub lock");
			
			try {
				Map<String, String> parametersMap = null;
				// A null Bundle gives a null map to the link layer. Otherwise only String values
				// are copied.
				if (parameters != null) {
					parametersMap = new HashMap<String, String>();
					convertBundleToMap(parameters, parametersMap);
				}
						
				linkLayer.sendMessage(connection, message, neighbour, parametersMap);
		
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.sendMessage(): Sent message successfully");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"sendMessage(): Link layer error while sending message");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"sendMessage(): Unknown problem while sending message");
			}
		}
	}
	
	//Listener used by the default receiveMessage() implementation; stores the 
	//received message and wakes up the waiting receive thread
	private class ReceiveMessageListener
	implements PacketListener {
		
		public ReceiveMessageListener(Object lock) {
			this.lock = lock;
			this.receivedMessage = null;
		}
		
		public void onMessageReceived(String source, String destination,
				DtnMessage message, LinkLayerConnection connection) {
			Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Received a message event");
			
			// Only one message is kept. If several arrive before the waiting thread wakes, the
			// last one overwrites the earlier ones.
			receivedMessage = new ReceivedMessage(
					source,
					destination,
					message,
					connection);
			
			//Notify from a new thread so that the caller of 
			//onMessageReceived() does not block on the receive object lock
			Thread listenerThread = new Thread() {
				public void run() {
					Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Obtaining receive object lock to notify()");
					synchronized (lock) {
						Log.d("DtnMiddleware", 
								"LinkLayerStub.receiveMessage(): Obtained receive object lock, calling notify()");
						lock.notify();
					}
				}
			};
			// The new thread waits for the receive object lock, which receiveMessage() holds until
			// it is inside wait(). For that reason the notify cannot be lost.
			listenerThread.start(); 
		}
		
		//Returns the last received message, or null if none was received
		public ReceivedMessage getMessage() {
			return receivedMessage;
		}
		
		private ReceivedMessage receivedMessage = null;
		private Object lock = null;
	}

	/**
	 * @see LinkLayerInterface#receiveMessage(LinkLayerConnection, int)
	 */
	public ReceivedMessage receiveMessage(LinkLayerConnection connection, int timeout, ErrorCode status){				
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (connection == null) {
			status.setErrorCode(1);
			status.setErrorString("Connection cannot be null");
			return null;
		}
		
		// A timeout of 0 is allowed and means no time limit in the default implementation.
		if (timeout < 0) {
			status.setErrorCode(1);
			status.setErrorString("Timeout cannot be negative");
			return null;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Obtaining stub lock...");
		LinkLayerInterface linkLayerCopy = null;
		ReceivedMessage receivedMessage;
		boolean isImplemented;
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return null;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Obtained stub lock");
			
			//Copy the link layer reference so that it can be called without 
			//holding the stub lock
			linkLayerCopy = linkLayer;
			Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Made copy of link layer");	
			
			receivedMessage = null;
			isImplemented = true;
		}

		try {
			Log.d("DtnMiddleware", "LinkLayerStub.receiveMessage(): Trying protocol developer's implementation");
			// This runs without the stub lock, so a blocking receive in the link layer does not
			// stall the other stub methods. UnsupportedOperationException selects the default
			// implementation below. Any other exception maps to code 1, including
			// non-LinkLayerException ones.
			receivedMessage = linkLayerCopy.receiveMessage(
					connection, 
					timeout);
		}
		catch (UnsupportedOperationException e) {
			isImplemented = false;
		}
		catch (Exception e) {
			translateException(
					e, 
					status, 
					1, 
					"receiveMessage(): Link layer error while receiving message");
			return null;
		}

		// A null message from the link layer's own receive is returned with status 0.
		if (isImplemented) {
			status.setErrorCode(0);
			return receivedMessage;
		}
		
		//If we are here, link layer has not implemented the method, so we use 
		//the default implementation
		Log.d("DtnMiddleware", 
				"LinkLayerStub.receiveMessage(): Using default implementation");

		//Create an object to lock on
		Object lock = new Object();
		
		Log.d("DtnMiddleware", 
				"LinkLayerStub.receiveMessage(): Obtaining receive object lock...");
		
		//We have to acquire the lock on the object that we will lock so 
		//that no notify() can be called 
		//before the thread actually starts waiting! If we don't, the 
		//notify might occur first, then 
		//the thread starts waiting but nothing will notify it until timeout
		synchronized (lock) {
			Log.d("DtnMiddleware", 
					"LinkLayerStub.receiveMessage(): Obtained receive object lock");
			
			Log.d("DtnMiddleware", 
					"LinkLayerStub.receiveMessage(): Obtaining stub lock...");
			
			ReceiveMessageListener listener = null;
			synchronized (this) {
				Log.d("DtnMiddleware", 
						"LinkLayerStub.receiveMessage(): Obtained stub lock");
				
				// The stub lock was released while the link layer's own receiveMessage() ran, so
				// the stub may have been discarded in the meantime. It must be checked again.
				if (serviceRegistration == null) {
					status.setErrorCode(1);
					status.setErrorString("Link Layer component has been stopped");
					return null;
				}
				
				// Only one default receiver is allowed per connection. A second caller gets code 1
				// instead of replacing the registered thread, which closeConnection() needs in
				// order to interrupt the right one.
				if (connectionToReceiveThreadMap.containsKey(connection)) {
					status.setErrorCode(1);
					status.setErrorString("Another thread is already receiving on this connection");
					return null;
				}
				
				Log.d("DtnMiddleware", 
						"LinkLayerStub.receiveMessage(): Adding message listener");
				
				//If we are here, it is safe to start listening and waiting
				listener = new ReceiveMessageListener(lock);
				try {
					linkLayer.addMessageListener(connection, listener);
				}
				catch (Exception e) {
					translateException(
							e, 
							status, 
							1, 
							"receiveMessage(): Link layer error while receiving message");
					return null;
				}
				
				Log.d("DtnMiddleware", 
						"LinkLayerStub.receiveMessage(): Added message listener");
						
				//Only allow one receiveMessage per connection; the thread is 
				//registered so that it can be interrupted when the connection closes
				connectionToReceiveThreadMap.put(connection, Thread.currentThread());
			}
					
			try {
				Log.d("DtnMiddleware", 
						"LinkLayerStub.receiveMessage(): Waiting on receive object lock");	
				// wait() gives up the receive object lock. It returns on notify, after timeout
				// milliseconds, on interrupt, or spuriously. A timeout of 0 waits with no time
				// limit until a message arrives or the connection is closed.
				lock.wait(timeout);
				Log.d("DtnMiddleware", 
						"LinkLayerStub.receiveMessage(): FInished waiting on receive object lock");
				
				// This is null when the wait ended without a message, for example on timeout. The
				// caller still gets status 0 and a null result.
				receivedMessage = listener.getMessage();
				
				status.setErrorCode(0);
				return receivedMessage;
			}
			catch (InterruptedException e) {
				translateException(
						e, 
						status, 
						1, 
						"Receive thread interrupted because connection was closed");
				return null;
			}
			finally {
				//Acquire our lock and remove the listener
				synchronized (this) {
					//If the stub has already been discarded, the link layer 
					//and the maps are no longer available
					if (serviceRegistration != null) {
						try {
							linkLayer.removeMessageListener(connection, listener);
						}
						catch (Exception e) {
							//Ignored
						}
						
						//Release other threads to receive
						connectionToReceiveThreadMap.remove(connection);
					}
				}
			}
		}
	}

	//Wraps an AIDL message listener and counts the connections it is 
	//registered on
	private class PacketListenerImpl 
	implements PacketListener {

		/**
		 * Counts how many connections the AIDL listener is registered on through this stub.
		 */
		public PacketListenerImpl(PacketAidlListener listener) {
			this.listener = listener;
			count = 0;
		}

		public int increaseCount() {
			return ++count;
		}

		/**
		 * The count never goes below 0. Returning 0 for an already empty count makes the caller
		 * drop the map entry.
		 */
		public int decreaseCount() {
			if (count == 0) {
				return 0;
			}

			return --count;
		}

		/**
		 * @see PacketListener#onMessageReceived(String, String, DtnMessage, LinkLayerConnection)
		 */
		public void onMessageReceived(String source, String destination,
				DtnMessage message, LinkLayerConnection connection) {
			try {
				listener.onMessageReceived(source, destination, message, connection);
			}
			catch (Exception e) {
				//Must be sure to catch all exceptions that our listener 
				//implementation might throw
				Log.e("DtnMiddleware", "LinkLayerStub: Message listener threw " 
						+ "exception", e);
			}				
		}

		private PacketAidlListener listener = null;
		private int count = -1;
	}

	/**
	 * @see LinkLayerInterface#addMessageListener(LinkLayerConnection, PacketListener)
	 */
	public void addMessageListener(LinkLayerConnection connection, 
			PacketAidlListener aidlListener, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (connection == null) {
			status.setErrorCode(1);
			status.setErrorString("Connection cannot be null");
			return;
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.addMessageListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.addMessageListener(): Obtained stub lock");
			
			try {
				//Get list of listeners that are listening on the given connection
				List<PacketAidlListener> listenerList = 
					connectionToMessageListenerMap.get(connection);
				if (listenerList == null) {
					status.setErrorCode(1);
					status.setErrorString("Connection does not exist");
					return;
				}
				
				//If this message listener is already listening on this connection, 
				//return
				if (listenerList.contains(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				//Get already existing listener
				PacketListenerImpl normalListener = 
					messageListenerMap.get(aidlListener);
				// There is one wrapper per AIDL listener, shared by all connections it listens on.
				// The same wrapper object is registered with the link layer for each one.
				if (normalListener == null) {
					//Create new listener
					normalListener = new PacketListenerImpl(aidlListener);
				}
				
				//Register the listener with the link layer
				linkLayer.addMessageListener(connection, normalListener);
				
				//Add the listener to the listener list for this connection
				listenerList.add(aidlListener);
				
				//Maintain the master list of listeners with counts
				normalListener.increaseCount();
				messageListenerMap.put(aidlListener, normalListener);
									
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.addMessageListener(): Added listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"addMessageListener(): Link layer error while adding listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"addMessageListener(): Unknown problem while adding listener");
			}
		}
	}

	/**
	 * @see LinkLayerInterface#removeMessageListener(LinkLayerConnection, PacketListener)
	 */
	public void removeMessageListener(LinkLayerConnection connection, 
			PacketAidlListener aidlListener, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (connection == null) {
			status.setErrorCode(1);
			status.setErrorString("Connection cannot be null");
			return;
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Message listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.removeMessageListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.removeMessageListener(): Obtained stub lock");
			
			try {
				//Get list of listeners that are listening on the given connection
				List<PacketAidlListener> listenerList = 
					connectionToMessageListenerMap.get(connection);
				if (listenerList == null) {
					status.setErrorCode(1);
					status.setErrorString("Connection does not exist");
					return;
				}
				
				//If this message listener is not listening on this connection, 
				//return
				if (!listenerList.contains(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				//Get listener from master list
				PacketListenerImpl normalListener = 
					messageListenerMap.get(aidlListener);
				
				//Remove listener from listener list for this connection
				listenerList.remove(aidlListener);
				
				//Lower count and remove if count is zero
				if (normalListener.decreaseCount() == 0) {
					messageListenerMap.remove(aidlListener);
				}
				
				//Remove listener from the link layer
				linkLayer.removeMessageListener(connection, normalListener);					
									
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.removeMessageListener(): Removed listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"removeMessageListener(): Link layer error while removing listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"removeMessageListener(): Unknown problem while removing listener");
			}
		}
	}
	
	//Wraps an AIDL connection listener, records new connections in the stub's 
	//maps and counts the registrations of the listener
	private class LinkLayerConnectionListenerImpl implements LinkLayerConnectionListener {
		
		private Descriptor descriptor = null;
		private LinkLayerConnectionAidlListener listener = null;
		private int count = -1;
		
		/**
		 * Counts how many times the AIDL listener is registered on this wrapper's descriptor through
		 * this stub.
		 */
		public LinkLayerConnectionListenerImpl(Descriptor descriptor, 
				LinkLayerConnectionAidlListener listener) {
			this.descriptor = descriptor;
			this.listener = listener;
			count = 0;
		}
		
		public int increaseCount() {
			return ++count;
		}
		
		public int decreaseCount() {
			if (count == 0) {
				return 0;
			}
			
			return --count;
		}

		/**
		 * @see LinkLayerConnectionListener#onConnectionEvent(LinkLayerConnection, List, DtnMessage)
		 */
		public void onConnectionEvent(LinkLayerConnection connection, 
				List<String> neighbours, DtnMessage firstMessage) {
			//It is important that we add the connection to the list maintained 
			//by the stub
			//before we call the listener implementation or we might have a 
			//problem with the client
			//deleting the connection before it has been added to the maps 
			//maintained
			synchronized (LinkLayerStub.this) {
				if (serviceRegistration == null) {
					return;
				}
				
				// A null connection is still forwarded to the client but is not tracked.
				if (connection != null) {
					//If the connection is not already in the maps, add it
					if (!connectionToDescriptorMap.containsKey(connection)) {
						//Add connection to connection lists
						List<LinkLayerConnection> connectionList = 
							descriptorToConnectionMap.get(descriptor);
						if (connectionList != null) { //Null if the descriptor has been released
							connectionList.add(connection);
							
							//Add connection to map for easy deletion
							connectionToDescriptorMap.put(connection, descriptor);
							
							//Create message listener list for the new connection
							connectionToMessageListenerMap.put(
									connection,
									new LinkedList<PacketAidlListener>());
						}
					}
				}
			}
			
			// The client is called after the stub lock is released. A client call back into the
			// stub on another binder thread therefore does not wait for this event to finish.
			try {
				//Calling the normal listener implementation
				listener.onConnectionEvent(connection, neighbours, firstMessage);
			}
			catch (Exception e) {
				//Must be sure to catch all exceptions that our listener 
				//implementation might throw
				Log.e("DtnMiddleware", "LinkLayerStub: Connection listener threw " 
						+ "exception", e);
			}
		}
	}
	
	/**
	 * @see LinkLayerInterface#addConnectionListener(Descriptor, LinkLayerConnectionListener)
	 */
	public void addConnectionListener(Descriptor descriptor, 
																				LinkLayerConnectionAidlListener aidlListener, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (descriptor == null) {
			status.setErrorCode(1);
			status.setErrorString("Descriptor cannot be null");
			return;
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.addConnectionListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.addConnectionListener(): Obtained stub lock");
			
			try {
				//Get list of listeners that are listening 
				//on the given descriptor
				List<LinkLayerConnectionAidlListener> listenerList =
										descriptorToConnectionListenerMap.get(descriptor);
				// Only descriptors obtained from getDescriptor() on this stub and not yet released
				// have a list.
				if (listenerList == null) {
					status.setErrorCode(1);
					status.setErrorString("Descriptor does not exist");
					return;
				}
				
				//If this connection listener is already listening, 
				//return
				if (listenerList.contains(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				//Get already existing listener
				LinkLayerConnectionListenerImpl normalListener = 
										connectionListenerMap.get(Arrays.asList(descriptor, aidlListener));
				if (normalListener == null) {
					//Create new listener
					normalListener = new LinkLayerConnectionListenerImpl(descriptor, aidlListener);
				}
				
				//Register the listener with the link layer
				linkLayer.addConnectionListener(descriptor, normalListener);
				
				//Add the listener to the listener list for this descriptor
				listenerList.add(aidlListener);
				
				//Maintain the master list of listeners with counts
				normalListener.increaseCount();
				connectionListenerMap.put(Arrays.asList(descriptor, aidlListener), normalListener);
									
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.addConnectionListener(): Added listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"addConnectionListener(): Link layer error while adding listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"addConnectionListener(): Unknown problem while adding listener");
			}
		}
	}

	/**
	 * @see LinkLayerInterface#removeConnectionListener(Descriptor, LinkLayerConnectionListener)
	 */
	public void removeConnectionListener(Descriptor descriptor, 
																							LinkLayerConnectionAidlListener aidlListener, ErrorCode status){
		if (status == null) {
			throw new NullPointerException("Status object cannot be null");
		}
		
		if (descriptor == null) {
			status.setErrorCode(1);
			status.setErrorString("Descriptor cannot be null");
			return;
		}
		
		if (aidlListener == null) {
			status.setErrorCode(1);
			status.setErrorString("Message listener cannot be null");
			return;
		}
		
		Log.d("DtnMiddleware", "LinkLayerStub.removeConnectionListener(): Obtaining stub lock...");
		synchronized (this) {
			if (serviceRegistration == null) {
				status.setErrorCode(1);
				status.setErrorString("Link Layer component has been stopped");
				return;
			}
			
			Log.d("DtnMiddleware", "LinkLayerStub.removeConnectionListener(): Obtained stub lock");
			
			try {
				//Get list of listeners that are listening on the given descriptor
				List<LinkLayerConnectionAidlListener> listenerList = 
										descriptorToConnectionListenerMap.get(descriptor);
				if (listenerList == null) {
					status.setErrorCode(1);
					status.setErrorString("Descriptor does not exist");
					return;
				}
				
				//If this listener is not listening on this descriptor, 
				//return
				if (!listenerList.contains(aidlListener)) {
					status.setErrorCode(0);
					return;
				}
				
				//Get listener from master list
				LinkLayerConnectionListenerImpl normalListener = 
										connectionListenerMap.get(Arrays.asList(descriptor, aidlListener));
				
				//Remove listener from listener list for this descriptor
				listenerList.remove(aidlListener);
				
				//Lower count and remove if count is zero
				if (normalListener.decreaseCount() == 0) {
					connectionListenerMap.remove(Arrays.asList(descriptor, aidlListener));
				}
				
				//Remove listener from the link layer
				linkLayer.removeConnectionListener(descriptor, normalListener);					
									
				status.setErrorCode(0);
				Log.d("DtnMiddleware", "LinkLayerStub.removeConnectionListener(): Removed listener");
				return;
			}
			catch (LinkLayerException e) {
				translateException(
						e, 
						status, 
						1, 
						"removeConnectionListener(): Link layer error while removing listener");
			}
			catch (Exception e) {
				translateException(
						e, 
						status, 
						-1, 
						"removeConnectionListener(): Unknown problem while removing listener");
			}
		}		
	}
	
	//Class to keep reference to the remote IBinders so that we can unregister
	//all callbacks and listeners of a process that has crashed
	private class DescriptorDeathListener implements IBinder.DeathRecipient {
		public DescriptorDeathListener(Descriptor descriptor, IBinder binder) {
			this.descriptor = descriptor;
			this.binder = binder;
		}
		
		public IBinder getBinder() {
			return binder;
		}

		/**
		 * This runs on a binder thread when the client process dies, and does the same clean-up as
		 * releaseDescriptor().
		 */
		public void binderDied() {
			//The client's Binder has been detected dead, so we release 
			//its descriptor
			
			//Hold the stub lock while the maps are cleaned up
			synchronized (LinkLayerStub.this) {
				if (serviceRegistration == null) {
					return;
				}
				
				try {
					//Same clean-up as releaseDescriptor, without the 
					//unlinkToDeath
					descriptorToDeathMap.remove(descriptor);
					
					List<LinkLayerConnectionAidlListener> connectionListenerList = 
						descriptorToConnectionListenerMap.remove(descriptor);
					// The lists may be missing if the descriptor was already released through
					// releaseDescriptor().
					if (connectionListenerList != null) {
						for (LinkLayerConnectionAidlListener aidlListener : connectionListenerList) {
							LinkLayerConnectionListenerImpl listener = 
								connectionListenerMap.get(Arrays.asList(descriptor, aidlListener));
							if (listener.decreaseCount() == 0) {
								connectionListenerMap.remove(Arrays.asList(descriptor, aidlListener));
							}
						}
					}
					
					List<LinkLayerConnection> connectionList = 
						descriptorToConnectionMap.remove(descriptor);
					if (connectionList != null) {
						for (LinkLayerConnection connection : connectionList) {
							connectionToDescriptorMap.remove(connection);
							
							List<PacketAidlListener> messageListenerList = 
								connectionToMessageListenerMap.remove(connection);
							for (PacketAidlListener aidlListener : messageListenerList) {
								PacketListenerImpl listener = 
									messageListenerMap.get(aidlListener);
								if (listener.decreaseCount() == 0) {
									messageListenerMap.remove(aidlListener);
								}
							}
							
							//Stop the receive thread of this connection
							Thread receiveThread = connectionToReceiveThreadMap.remove(connection);
							if (receiveThread != null) {
								receiveThread.interrupt();
							}
						}
					}
					
					//The binder is dead, so no unlinkToDeath is needed
			
					linkLayer.releaseDescriptor(descriptor);
				}
				catch (Exception e) {
					Log.e("DtnMiddleware", "binderDied(): Unable to release "
							+ "descriptor", e);
				}
			}
		}

		private Descriptor descriptor = null;
		private IBinder binder = null;
	}
	
	//Class to catch the middleware event when we should unregister, and to 
	//release our used resources
	private class MiddlewareEventListener implements MiddlewareListener {
	
		/**
		 * @see MiddlewareListener#onMiddlewareEvent(MiddlewareEvent)
		 */
		public void onMiddlewareEvent(MiddlewareEvent event) {
			synchronized (LinkLayerStub.this) {
				if (serviceRegistration == null) {
					return;
				}
				
				try {
					//Event type 2 requires the stub to be discarded
					if (event.getEventType() == 2) {
						// discard() takes the stub lock again; this is allowed because the thread
						// already holds it.
						discard();
					}
				}
				catch (Exception e) {
					Log.e("DtnMiddleware", "onMiddlewareEvent(): Unable to "
							+ "process event", e);
				}
			}
		}		
	}
	
	private void convertBundleToMap(Bundle bundle, Map<String, String> map) {
		Set<String> keySet = bundle.keySet();
		for (String key : keySet) {
			// Bundle.getString() returns null for values that are not Strings, so those entries
			// are dropped.
			String value = bundle.getString(key);
			if (value != null) {
				map.put(key, value);
			}
		}
	}
	
	private void translateException(Exception exception, ErrorCode status, 
										int errorCode, String logMessage) {
		Log.e("DtnMiddleware", logMessage, exception);
		status.setErrorCode(errorCode);
		// Throwable.toString() already contains the message, so IOException("down") becomes
		// "java.io.IOException: down: down".
		if (exception.getMessage() != null) {
			status.setErrorString(exception.toString() + ": " + 
											exception.getMessage());			
		}
		else {
			status.setErrorString(exception.toString());								
		}
	}
	
	private LinkLayerInterface linkLayer = null;	
	private ComponentContext context = null;
	/**
	 * A non-null value means the stub is running. Every method checks it under the stub lock
	 * before touching linkLayer or the maps.
	 */
	private ServiceRegistration serviceRegistration = null;
	private Dictionary properties = null;
	private MiddlewareListener middlewareListener = 
		null;	
	/**
	 * All maps are read and written only under the stub lock. descriptorToConnectionMap and
	 * connectionToDescriptorMap are kept in step, and each per-key list holds an AIDL listener at
	 * most once.
	 */
	private Map<Descriptor, DescriptorDeathListener> descriptorToDeathMap;	
	private Map<NeighbourAidlListener, NeighbourListenerImpl> neighbourListenerMap;	
	private Map<Descriptor, List<LinkLayerConnectionAidlListener>> 
	descriptorToConnectionListenerMap;	
	// Keyed by descriptor and AIDL listener together, so that each descriptor has its own wrapper
	private Map<List<Object>, LinkLayerConnectionListenerImpl> 
	connectionListenerMap;	
	private Map<Descriptor, List<LinkLayerConnection>> descriptorToConnectionMap;
	private Map<LinkLayerConnection, Descriptor> connectionToDescriptorMap;
	private Map<LinkLayerConnection, List<PacketAidlListener>> 
	connectionToMessageListenerMap;	
	private Map<PacketAidlListener, PacketListenerImpl> messageListenerMap;	

	/**
	 * Holds at most one entry per connection: the thread blocked in the default receiveMessage().
	 */
	private Map<LinkLayerConnection, Thread> connectionToReceiveThreadMap;
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Runtime exceptions are logged in this process before they propagate through the Binder
        // framework.
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            Log.e("DtnMiddleware", "onTransact(): Exception during AIDL IPC", e);
            throw e;
        }
    }
	
	/**
	 * Releases the stub if discard() was not called before it is 
	 * garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// If discard() already ran, this does nothing.
			discard();
		} finally {
			super.finalize();
		}
	}
}
