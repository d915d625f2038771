/*
 * Wraps a link layer component reached over Android binder IPC behind the LinkLayerInterface
 * methods, keeping a local record of every descriptor, connection and listener so callers keep
 * working while no component is bound. Each public method takes the proxy lock, calls getApi to
 * bind lazily, and then either forwards to the remote interface or answers from the local maps
 * with fixed fallbacks. Middleware, component and interface events, and callbacks from the remote
 * stubs, are posted to one looper thread and handled there in arrival order under the same lock.
 * Binding replays the stored descriptors and listeners through initApi, while losing the binding
 * marks open connections as terminated by giving them negative IDs. discard tears everything down
 * and sets middleware to null, after which every public method throws.
 */
package nus.dtn.api.linklayer;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.ComponentListener;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareInterface;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.middleware.api.InterfaceEvent;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * This class is used by upper layer components (applications/routers) to access
 * a link layer component. It wraps the {@link LinkLayerInterface} with
 * exception-safety and caching, so that certain methods like adding and
 * removing listeners work even when no link layer component is plugged in.
 * It follows middleware, component and interface events to re-bind to a link
 * layer component when one becomes available or goes away.
 */
public class LinkLayerProxy implements LinkLayerInterface {

	/**
	 * Creates the proxy using dynamic binding.
	 * 
	 * @param middleware The api handle obtained from a middleware instance
	 * 
	 * @throws LinkLayerException If unable to initialise the proxy
	 * @throws NullPointerException If parameter is null
	 */
	public LinkLayerProxy(DtnMiddlewareInterface middleware)
			throws LinkLayerException {
		if (middleware == null) {
			throw new NullPointerException("Middleware instance cannot be null");
		}

		// The lock is held for the whole setup because the looper thread started by initProxy and
		// every event handler take the same lock, so none of them can run against half-filled
		// fields. Any failure, including one from registering listeners on the middleware, reaches
		// the caller wrapped in a LinkLayerException.
		synchronized (this) {
			try {
				initProxy(middleware);
			} catch (Exception exception) {
				throw new LinkLayerException(
						"Unable to initialise Link Layer Proxy", exception);
			}
		}
	}

	/**
	 * Creates the proxy using static binding to a given component jar.
	 * 
	 * @param middleware The api handle obtained from a middleware instance
	 * 
	 * @param jarLocation The location of the jar file containing the component
	 * 
	 * @throws LinkLayerException If unable to initialise the proxy
	 * @throws NullPointerException If a parameter is null
	 */
	public LinkLayerProxy(DtnMiddlewareInterface middleware, String jarLocation)
			throws LinkLayerException {
		if (middleware == null) {
			throw new NullPointerException("Middleware instance cannot be null");
		}
		if (jarLocation == null) {
			throw new NullPointerException("Jar location cannot be null");
		}

		synchronized (this) {
			try {
				// componentJar must be set before initProxy, which does not reset it and whose
				// final loadJar call uses it to load the jar at once.
				componentJar = jarLocation;

				initProxy(middleware);
			} catch (Exception exception) {
				throw new LinkLayerException(
						"Unable to initialise Link Layer Proxy", exception);
			}
		}
	}

	/**
	 * Creates the proxy using selective binding by config name.
	 * 
	 * @param middleware The api handle obtained from a middleware instance
	 * 
	 * @param configName The desired config attribute of the component
	 * 
	 * @param filter The optional filter combined with the config name when
	 * looking up the link layer interface
	 * 
	 * @throws LinkLayerException If unable to initialise the proxy
	 * @throws NullPointerException If a required parameter is null
	 */
	public LinkLayerProxy(DtnMiddlewareInterface middleware,
			String configName, String filter) throws LinkLayerException {
		if (middleware == null) {
			throw new NullPointerException("Middleware instance cannot be null");
		}
		if (configName == null) {
			throw new NullPointerException("Config name cannot be null");
		}

		synchronized (this) {
			try {
				// Set before initProxy, which leaves both untouched; getApi later builds the
				// selective lookup filter from them on every bind attempt.
				this.configName = configName;
				this.filter = filter;

				initProxy(middleware);
			} catch (Exception exception) {
				throw new LinkLayerException(
						"Unable to initialise Link Layer Proxy", exception);
			}
		}
	}

	/**
	 * Resets every binding field, creates the empty bookkeeping maps, registers the three event
	 * listeners, starts the looper thread and, for static binding only, loads the jar. Binding to
	 * the interface itself is deferred to the first public call, which goes through getApi.
	 */
	private void initProxy(DtnMiddlewareInterface middleware) throws Exception {
		this.middleware = middleware;

		// A fresh local Binder passed with every component load, interface lookup and
		// getDescriptor call made by this proxy.
		binder = new Binder();
		componentCookie = null;

		// The lookup name is the AIDL interface's class name; interface events are matched against
		// the same string.
		interfaceName = LinkLayerAidlInterface.class.getName();

		interfaceCookie = null;
		aidlInterface = null;

		usedJar = null;
		usedConfig = null;
		cookieGenerator = new CookieGenerator();

		upperLayerToDescriptorMap = new HashMap<String, Descriptor>();
		descriptorToUpperLayerMap = new HashMap<Descriptor, String>();

		neighbourListenerMap = new HashMap<NeighbourListener, NeighbourAidlListenerImpl>();
		neighbourList = new LinkedList<String>();

		upperLayerToConnectionListenerMap = new HashMap<String, List<LinkLayerConnectionListener>>();
		connectionListenerMap = new HashMap<List<Object>, LinkLayerConnectionAidlListenerImpl>();

		upperLayerToConnectionMap = new HashMap<String, List<LinkLayerConnection>>();
		connectionToDescriptorMap = new HashMap<LinkLayerConnection, Descriptor>();
		connectionToMessageListenerMap = new HashMap<LinkLayerConnection, List<PacketListener>>();
		messageListenerMap = new HashMap<PacketListener, PacketAidlListenerImpl>();

		middlewareListener = new MiddlewareEventListener();
		componentListener = new ComponentEventListener();
		interfaceListener = new InterfaceEventListener();
		// If any of the three registrations fails, all three removals are attempted with their own
		// failures ignored, so no listener of this proxy is left on the middleware when the
		// constructor throws.
		try {
			middleware.addMiddlewareListener(middlewareListener);
			middleware.addComponentListener(componentListener);
			middleware.addInterfaceListener(interfaceListener);
		} catch (Exception exception) {
			try {
				middleware.removeMiddlewareListener(middlewareListener);
			} catch (Exception e) {
				;
			}
			try {
				middleware.removeComponentListener(componentListener);
			} catch (Exception e) {
				;
			}
			try {
				middleware.removeInterfaceListener(interfaceListener);
			} catch (Exception e) {
				;
			}
			throw exception;
		}
		// Started after the listeners are registered; an event that arrives before the looper has
		// created eventHandler waits in the listener's polling loop rather than being dropped at
		// once.
		Thread looperThread = new LooperThread();
		looperThread.start();

		// Only static binding loads anything here; a failed load is logged and left for the next
		// getApi call to retry.
		loadJar();

		Log.d("DtnMiddleware",
				"LinkLayerProxy.initProxy(): Initialised proxy successfully");
	}

	/**
	 * Tears the proxy down at most once: a second call, or any call after a stopping middleware
	 * event already discarded it, finds middleware null and returns. It can run on the looper
	 * thread itself, from a middleware event.
	 */
	public void discard() {
		synchronized (this) {
			if (middleware == null) {
				return;
			}
			try {
				Log.d("DtnMiddleware",
						"LinkLayerProxy.discard(): Discarding proxy...");

				// Discard the proxy
				try {
					// Each removal is attempted on its own, so one failing removal does not stop
					// the others.
					middleware.removeMiddlewareListener(middlewareListener);
				} catch (Exception exception) {
					;
				}
				try {
					middleware.removeComponentListener(componentListener);
				} catch (Exception exception) {
					;
				}
				try {
					middleware.removeInterfaceListener(interfaceListener);
				} catch (Exception exception) {
					;
				}

				// Quitting the looper ends event delivery; messages still waiting in its queue are
				// not handled.
				if (eventHandler != null)
					eventHandler.getLooper().quit();
				// ungetApi runs before unloadJar so that descriptors and neighbour listeners are
				// released on the component while the jar that provides it is still loaded.
				ungetApi();
				unloadJar();
				Log.d("DtnMiddleware",
						"LinkLayerProxy.discard(): Discarded proxy successfully");
			} catch (Exception exception) {
				// Whatever fails, the finally block below still clears all state, so the proxy
				// ends up discarded either way.
				Log.e("DtnMiddleware", "discard(): Exception while discarding proxy", exception);
			} finally {
				// Clear all state so that later calls see the proxy as
				// discarded
				middleware = null;

				binder = null;
				componentJar = null;
				configName = null;
				filter = null;

				componentCookie = null;

				interfaceName = null;

				interfaceCookie = null;
				aidlInterface = null;

				usedJar = null;
				usedConfig = null;

				cookieGenerator = null;

				upperLayerToDescriptorMap = null;
				descriptorToUpperLayerMap = null;

				neighbourListenerMap = null;
				neighbourList = null;

				upperLayerToConnectionListenerMap = null;
				connectionListenerMap = null;

				upperLayerToConnectionMap = null;
				connectionToDescriptorMap = null;
				connectionToMessageListenerMap = null;
				messageListenerMap = null;

				middlewareListener = null;
				componentListener = null;
				interfaceListener = null;

				eventHandler = null;
			}
		}
	}

	/**
	 * Registers an upper layer ID and returns its descriptor, creating the four per-ID entries
	 * that every later call looks up without a null check. Without a component it hands out a
	 * local descriptor whose value initApi later overwrites in place once a component binds, so
	 * the object the caller holds stays valid.
	 */
	public Descriptor getDescriptor(String upperLayerID)
			throws LinkLayerException {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.getDescriptor(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.getDescriptor(): Obtained proxy lock");

			// A failed bind is only logged and leaves aidlInterface null, which sends the call
			// down the offline branch instead of throwing.
			getApi();

			if (aidlInterface != null) // component available
			{
				// ErrorCode is filled in by the remote side; a nonzero code after a normal return
				// becomes a LinkLayerException carrying code and text. Every remote call in this
				// class follows the same pattern.
				ErrorCode status = new ErrorCode();
				Descriptor descriptor = null;
				// DeadObjectException is caught before its superclass RemoteException so a
				// vanished component gets its own message; any other failure is wrapped as well,
				// so nothing but LinkLayerException leaves the remote call.
				try {
					descriptor = aidlInterface.getDescriptor(upperLayerID,
							binder, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "getting descriptor", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
				// The maps are written only after a zero status, so a rejected request leaves no
				// local trace.
				upperLayerToDescriptorMap.put(upperLayerID, descriptor);
				descriptorToUpperLayerMap.put(descriptor, upperLayerID);
				upperLayerToConnectionListenerMap.put(upperLayerID,
						new LinkedList<LinkLayerConnectionListener>());
				upperLayerToConnectionMap.put(upperLayerID,
						new LinkedList<LinkLayerConnection>());

				Log.d("DtnMiddleware",
						"LinkLayerProxy.getDescriptor(): Got descriptor");

				return descriptor;
			} else // component not available
			{
				// generate a fake descriptor
				if (upperLayerToDescriptorMap.containsKey(upperLayerID)) {
					throw new LinkLayerException(
							"Upper layer ID already added previously");
				}
				// Example: on a fresh proxy the first offline descriptor gets value -1 and the
				// next -2, drawn from the same counter that later numbers terminated connections.
				Descriptor descriptor = new Descriptor(cookieGenerator
						.getCookie());
				upperLayerToDescriptorMap.put(upperLayerID, descriptor);
				descriptorToUpperLayerMap.put(descriptor, upperLayerID);
				upperLayerToConnectionListenerMap.put(upperLayerID,
						new LinkedList<LinkLayerConnectionListener>());
				upperLayerToConnectionMap.put(upperLayerID,
						new LinkedList<LinkLayerConnection>());

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.getDescriptor(): Created fake descriptor");

				return descriptor;
			}
		}
	}

	/**
	 * Local bookkeeping is removed before the remote call, so the descriptor is forgotten here
	 * even if the component reports an error. A packet listener's stub, shared across connections,
	 * leaves its map only when no other connection still holds it.
	 */
	public void releaseDescriptor(Descriptor descriptor)
			throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.releaseDescriptor(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.releaseDescriptor(): Obtained proxy lock");

			// getApi first so that a component which has just become available also receives the
			// remote release below.
			getApi();

			// An unknown descriptor skips all local cleanup but is still passed to the component
			// if one is bound.
			String upperLayerID = descriptorToUpperLayerMap.remove(descriptor);
			if (upperLayerID != null) {
				upperLayerToDescriptorMap.remove(upperLayerID);
				List<LinkLayerConnectionListener> connectionListenerList = upperLayerToConnectionListenerMap
						.remove(upperLayerID);
				// Connection listener stubs are keyed by the pair of upper layer ID and listener;
				// each one's count drops here and its entry leaves connectionListenerMap when the
				// count reaches zero.
				for (LinkLayerConnectionListener listener : connectionListenerList) {
					LinkLayerConnectionAidlListenerImpl aidlListener = connectionListenerMap
							.get(Arrays.asList(upperLayerID, listener));
					if (aidlListener.decreaseCount() == 0) {
						connectionListenerMap.remove(Arrays.asList(upperLayerID, listener));
					}
				}

				List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
						.remove(upperLayerID);
				// Every connection recorded under this ID is forgotten with its message listener
				// list, and each packet listener's count falls once for every connection that held
				// it.
				for (LinkLayerConnection connection : connectionList) {
					connectionToDescriptorMap.remove(connection);
					List<PacketListener> messageListenerList = connectionToMessageListenerMap
							.remove(connection);
					for (PacketListener listener : messageListenerList) {
						PacketAidlListenerImpl aidlListener = messageListenerMap
								.get(listener);
						if (aidlListener.decreaseCount() == 0) {
							messageListenerMap.remove(listener);
						}
					}
				}
			}

			// With no component bound nothing is sent, since an offline descriptor exists only in
			// the local maps.
			if (aidlInterface != null) // component available
			{
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.releaseDescriptor(descriptor, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "releasing descriptor", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.releaseDescriptor(): Released descriptor");
		}
	}

	/**
	 * Registers the listener's stub with the component, or only caches it while unbound; initApi
	 * registers cached stubs on the next bind. A listener already in the map returns at once in
	 * both branches, so duplicates are ignored.
	 */
	public void addNeighbourListener(NeighbourListener listener)
			throws LinkLayerException {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.addNeighbourListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.addNeighbourListener(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				if (neighbourListenerMap.containsKey(listener)) {
					return; // already applied
				}
				// One stub per listener, kept in neighbourListenerMap so the same binder object is
				// later passed to removeNeighbourListener, replayed by initApi and released by
				// deinitApi.
				NeighbourAidlListenerImpl aidlListener = new NeighbourAidlListenerImpl(
						listener);
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.addNeighbourListener(aidlListener, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "registering neighbour listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
				// Cached only after the component accepted it, so a rejected registration is not
				// replayed on a later bind.
				neighbourListenerMap.put(listener, aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addNeighbourListener(): Added listener");
			} else // component not available
			{
				if (neighbourListenerMap.containsKey(listener)) {
					return; // already cached
				}
				NeighbourAidlListenerImpl aidlListener = new NeighbourAidlListenerImpl(
						listener);
				neighbourListenerMap.put(listener, aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addNeighbourListener(): Cached listener");
			}
		}
	}

	public void removeNeighbourListener(NeighbourListener listener)
			throws LinkLayerException {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.removeNeighbourListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeNeighbourListener(): Obtained proxy lock");

			getApi();

			// The stub is dropped locally before the remote call, so even if the component then
			// reports an error the listener no longer counts as registered here.
			NeighbourAidlListenerImpl aidlListener = neighbourListenerMap
					.remove(listener);
			if (aidlListener == null) {
				return; // already removed
			}
			// With no listener left, no neighbour events arrive to keep neighbourList current, so
			// it is emptied rather than left stale.
			if (neighbourListenerMap.size() == 0) {
				neighbourList.clear();
			}

			if (aidlInterface != null) // component available
			{
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.removeNeighbourListener(aidlListener, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "de-registering neighbour listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeNeighbourListener(): Removed listener");
		}
	}

	public List<String> getNeighbourList() throws LinkLayerException {
		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.getNeighbourList(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getNeighbourList(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				List<String> currentNeighbours = null;
				ErrorCode status = new ErrorCode();
				try {
					// The list comes from the component on each call; the locally tracked
					// neighbourList is not consulted here.
					currentNeighbours = aidlInterface.getNeighbourList(status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "getting neighbour list", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.getNeighbourList(): Got neighbour list");

				return currentNeighbours;
			} else // component not available
			{
				// A fresh empty list on every call, so a caller that changes it affects nothing
				// else.
				List<String> currentNeighbours = new LinkedList<String>(); // empty
																			// neighbour
																			// list

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.getNeighbourList(): Returning empty neighbour list");

				return currentNeighbours;
			}
		}
	}

	public String getMyAddress() throws LinkLayerException {
		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.getMyAddress(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getMyAddress(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				String myAddress = null;
				ErrorCode status = new ErrorCode();
				try {
					myAddress = aidlInterface.getMyAddress(status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "getting mobile's address", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				Log.d("DtnMiddleware",
						"LinkLayerProxy.getMyAddress(): Got address");

				return myAddress;
			} else // component not available
			{
				// Offline this fixed string is returned instead of throwing, so callers get a
				// non-null address either way.
				String myAddress = "proxy_undefined";

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.getMyAddress(): Returning 'undefined' address");

				return myAddress;
			}
		}
	}

	public String getBroadcastAddress() throws LinkLayerException {
		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.getBroadcastAddress(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getBroadcastAddress(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				String broadcastAddress = null;
				ErrorCode status = new ErrorCode();
				try {
					broadcastAddress = aidlInterface.getBroadcastAddress(status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "getting broadcast address", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				Log.d("DtnMiddleware",
						"LinkLayerProxy.getBroadcastAddress(): Got broadcast address");

				return broadcastAddress;
			} else // component not available
			{
				// Offline the broadcast address is null, so callers must handle a null result.
				String broadcastAddress = null;

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.getBroadcastAddress(): Returning null broadcast address");

				return broadcastAddress;
			}
		}
	}

	public boolean areConnectionsReliable() throws LinkLayerException {
		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.areConnectionsReliable(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.areConnectionsReliable(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				boolean isReliable = false;
				ErrorCode status = new ErrorCode();
				try {
					isReliable = aidlInterface.areConnectionsReliable(status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "checking if connections are reliable", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.areConnectionsReliable(): Got reliability");

				return isReliable;
			} else // component not available
			{
				// Offline, connections are reported as not reliable.
				boolean isReliable = false;

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.areConnectionsReliable(): Returning 'not reliable'");

				return isReliable;
			}
		}
	}

	/**
	 * Opens a connection to a neighbour for a registered descriptor and records it in the three
	 * connection maps. It works only while a component is bound, and the descriptor must be known
	 * locally even then.
	 */
	public LinkLayerConnection openConnection(Descriptor descriptor,
			String neighbour) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.openConnection(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.openConnection(): Obtained proxy lock");

			getApi();

			// Checked before the binding test, so an unknown descriptor gets this message whether
			// or not a component is bound.
			if (!descriptorToUpperLayerMap.containsKey(descriptor)) {
				throw new LinkLayerException("Descriptor does not exist");
			}

			if (aidlInterface != null) // component available
			{
				ErrorCode status = new ErrorCode();
				LinkLayerConnection openedConnection = null;
				try {
					openedConnection = aidlInterface.openConnection(descriptor,
							neighbour, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "opening connection", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				// The connection is filed under the descriptor's upper layer ID with an empty
				// packet listener list, which addMessageListener needs before it accepts listeners
				// for it.
				String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
				if (upperLayerID != null) {
					List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
							.get(upperLayerID);
					// A repeated open returns the object handed out the first time, with its
					// entries as they are.
					int index = connectionList.indexOf(openedConnection);
					if (index >= 0) {
						return connectionList.get(index);
					}
					connectionList.add(openedConnection);
					connectionToDescriptorMap.put(openedConnection, descriptor);
					connectionToMessageListenerMap.put(openedConnection,
							new LinkedList<PacketListener>());
				} else {
					Log
							.e("DtnMiddleware",
									"Wrong semantics, descriptor does not exist");
				}

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.openConnection(): Opened connection");

				return openedConnection;
			} else // component not available
			{
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.openConnection(): Cannot open connection, no component available");

				// A connection can only come from a component, so offline this throws rather than
				// caching anything.
				throw new LinkLayerException("Link Layer Component not available");
			}
		}
	}

	/**
	 * Removes a connection from all local maps and then, if bound, closes it remotely. It also
	 * works unbound, clearing only local state, which is how a caller gets rid of a connection
	 * that was terminated with a negative ID.
	 */
	public void closeConnection(LinkLayerConnection connection)
			throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Connection cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.closeConnection(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.closeConnection(): Obtained proxy lock");

			getApi();

			// A connection not in the maps, including one already closed, throws here before
			// anything changes.
			Descriptor descriptor = connectionToDescriptorMap.get(connection);
			if (descriptor == null) {
				throw new LinkLayerException("Connection does not exist");
			}
			String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
			List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
					.get(upperLayerID);
			connectionList.remove(connection);
			connectionToDescriptorMap.remove(connection);
			List<PacketListener> messageListenerList = connectionToMessageListenerMap
					.remove(connection);
			// Each packet listener on the connection loses one count; its stub leaves
			// messageListenerMap only when no other connection still holds it.
			for (PacketListener listener : messageListenerList) {
				PacketAidlListenerImpl aidlListener = messageListenerMap
						.get(listener);
				if (aidlListener.decreaseCount() == 0) {
					messageListenerMap.remove(listener);
				}
			}

			// The local entries are already gone, so a remote error thrown below still leaves the
			// connection forgotten here.
			if (aidlInterface != null) // component available
			{
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.closeConnection(connection, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "closing connection", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.closeConnection(): Closed connection");
		}
	}

	public void sendMessage(LinkLayerConnection connection, DtnMessage message,
			String neighbour, Map<String, String> parameters)
			throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Connection cannot be null");
		}
		if (message == null) {
			throw new NullPointerException("Message cannot be null");
		}
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.sendMessage(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.sendMessage(): Obtained proxy lock");

			getApi();

			// A negative ID marks a connection terminated by deinitApplication; it stays in the
			// maps but can no longer carry data.
			if (connection.getConnectionID() < 0) {
				throw new LinkLayerException(
						"Connection terminated because link layer component was plugged out");
			}

			if (aidlInterface != null) // component available
			{
				// A null parameter map is sent as a null Bundle; otherwise entries whose value is
				// null are left out.
				Bundle parametersBundle = null;
				if (parameters != null) {
					parametersBundle = new Bundle();
					convertMapToBundle(parameters, parametersBundle);
				}
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.sendMessage(connection, message, neighbour,
							parametersBundle, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "sending message", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.sendMessage(): Sent message successfully");
			} else // component not available
			{
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.sendMessage(): Cannot send message, no component available");

				throw new LinkLayerException("Link Layer Component not available");
			}
		}
	}

	public ReceivedMessage receiveMessage(LinkLayerConnection connection,
			int timeout) throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Connection cannot be null");
		}
		// Zero is accepted and passed on; what it means is left to the component.
		if (timeout < 0) {
			throw new IllegalArgumentException("Timeout cannot be negative");
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.receiveMessage(): Obtaining proxy lock...");
		LinkLayerAidlInterface aidlInterfaceCopy;
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log.d("DtnMiddleware",
					"LinkLayerProxy.receiveMessage(): Obtained proxy lock");

			getApi();

			if (connection.getConnectionID() < 0) {
				throw new LinkLayerException(
						"Connection terminated because link layer component was plugged out");
			}

			// Copied under the lock so the remote call below uses one consistent reference even if
			// an event meanwhile rebinds or clears aidlInterface.
			aidlInterfaceCopy = aidlInterface;
		}

		if (aidlInterfaceCopy != null) // component available
		{
			ErrorCode status = new ErrorCode();
			ReceivedMessage receivedMessage = null;
			// This runs without the proxy lock, so a blocking receive does not stall the other
			// proxy methods or the events.
			try {
				receivedMessage = aidlInterfaceCopy.receiveMessage(connection,
						timeout, status);
			} catch (DeadObjectException exception) {
				throw new LinkLayerException(
						"Link layer component has stopped unexpectedly",
						exception);
			} catch (RemoteException exception) {
				throw new LinkLayerException(
						"Perhaps size of args/return value > 1 MB max",
						exception);
			} catch (Exception exception) {
				throw new LinkLayerException("Unknown problem while "
						+ "receiving message", exception);
			}
			if (status.errorCode() != 0) {
				throw new LinkLayerException(status.errorCode() + ": "
						+ status.errorString());
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.receiveMessage(): Received message successfully");

			return receivedMessage;
		} else // component not available
		{
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.receiveMessage(): Cannot receive message, no component available");

			throw new LinkLayerException("Link Layer Component not available");
		}
	}

	/**
	 * Registers a packet listener on a connection. One stub per listener is shared by every
	 * connection it is added to, with a count of how many connection lists hold it; for example,
	 * adding it to connections A and B gives count 2, closing A leaves 1 and the stub stays,
	 * closing B reaches 0 and the stub is removed.
	 */
	public void addMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Connection cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.addMessageListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.addMessageListener(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				// Only the bound branch checks for a terminated connection; offline, the listener
				// is cached against any connection still in the maps.
				if (connection.getConnectionID() < 0) {
					throw new LinkLayerException(
							"Connection terminated because link layer component was plugged out");
				}

				List<PacketListener> listenerList = connectionToMessageListenerMap
						.get(connection);
				if (listenerList == null) {
					throw new LinkLayerException("Connection does not exist");
				}

				if (listenerList.contains(listener)) {
					return; // already applied
				}

				// Reuses the stub the listener already has from another connection, so the
				// component sees the same binder for it everywhere.
				PacketAidlListenerImpl aidlListener = messageListenerMap
						.get(listener);
				if (aidlListener == null) {
					aidlListener = new PacketAidlListenerImpl(listener);
				}

				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.addMessageListener(connection, aidlListener,
							status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "registering message listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				// List, count and map change only after the component accepted the stub, so a
				// rejection leaves the count unchanged.
				listenerList.add(listener);
				aidlListener.increaseCount();
				messageListenerMap.put(listener, aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addMessageListener(): Added listener");
			} else // component not available
			{
				// Offline the listener is only cached; connections are terminated when a binding
				// ends, so a cached listener never reaches a component on its own.
				List<PacketListener> listenerList = connectionToMessageListenerMap
						.get(connection);
				if (listenerList == null) {
					throw new LinkLayerException("Connection does not exist");
				}

				if (listenerList.contains(listener)) {
					return; // already cached
				}

				PacketAidlListenerImpl aidlListener = messageListenerMap
						.get(listener);
				if (aidlListener == null) {
					aidlListener = new PacketAidlListenerImpl(listener);
				}

				listenerList.add(listener);
				aidlListener.increaseCount();
				messageListenerMap.put(listener, aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addMessageListener(): Cached listener");
			}
		}
	}

	public void removeMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Connection cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.removeMessageListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeMessageListener(): Obtained proxy lock");

			getApi();

			List<PacketListener> listenerList = connectionToMessageListenerMap
					.get(connection);
			if (listenerList == null) {
				throw new LinkLayerException("Connection does not exist");
			}

			// An unknown connection throws above, but a listener that is not on the list returns
			// quietly.
			if (!listenerList.contains(listener)) {
				return; // already removed
			}

			// Local removal happens before the terminated check below, so for a connection with a
			// negative ID the listener is forgotten here and the call then throws.
			PacketAidlListenerImpl aidlListener = messageListenerMap
					.get(listener);
			listenerList.remove(listener);
			if (aidlListener.decreaseCount() == 0) {
				messageListenerMap.remove(listener);
			}

			if (aidlInterface != null) // component available
			{
				if (connection.getConnectionID() < 0) {
					throw new LinkLayerException(
							"Connection terminated because link layer component was plugged out");
				}

				ErrorCode status = new ErrorCode();
				try {
					// The stub was fetched before its entry could be dropped, so the component
					// receives the same binder it registered.
					aidlInterface.removeMessageListener(connection,
							aidlListener, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "de-registering message listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeMessageListener(): Removed listener");
		}
	}

	/**
	 * Adds a listener for incoming connections under a descriptor, remotely when bound and cached
	 * otherwise; initApi replays each cached stub against the descriptor's new value on the next
	 * bind.
	 */
	public void addConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.addConnectionListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.addConnectionListener(): Obtained proxy lock");

			getApi();

			if (aidlInterface != null) // component available
			{
				String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
				if (upperLayerID == null) {
					throw new LinkLayerException("Descriptor does not exist");
				}

				List<LinkLayerConnectionListener> listenerList = upperLayerToConnectionListenerMap
						.get(upperLayerID);
				if (listenerList.contains(listener)) {
					return; // already applied
				}

				// Each descriptor has its own stub for a listener, so incoming connections reported
				// through it are recorded under that descriptor.
				LinkLayerConnectionAidlListenerImpl aidlListener = connectionListenerMap
						.get(Arrays.asList(upperLayerID, listener));
				if (aidlListener == null) {
					aidlListener = new LinkLayerConnectionAidlListenerImpl(
							descriptor, listener);
				}

				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.addConnectionListener(descriptor,
							aidlListener, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "registering connection listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				listenerList.add(listener);
				aidlListener.increaseCount();
				// Arrays.asList yields a list compared by its elements, so a fresh pair built from
				// the same ID and listener finds this entry again. Because duplicates return early
				// above, each key's count is 1 while the listener is registered.
				connectionListenerMap.put(Arrays.asList(upperLayerID, listener), aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addConnectionListener(): Added listener");
			} else // component not available
			{
				String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
				if (upperLayerID == null) {
					throw new LinkLayerException("Descriptor does not exist");
				}

				List<LinkLayerConnectionListener> listenerList = upperLayerToConnectionListenerMap
						.get(upperLayerID);
				if (listenerList.contains(listener)) {
					return; // already applied
				}

				// Offline the same stub lookup and count are kept, so the stub is ready for
				// initApi to register once a component binds.
				LinkLayerConnectionAidlListenerImpl aidlListener = connectionListenerMap
						.get(Arrays.asList(upperLayerID, listener));
				if (aidlListener == null) {
					aidlListener = new LinkLayerConnectionAidlListenerImpl(
							descriptor, listener);
				}

				listenerList.add(listener);
				aidlListener.increaseCount();
				connectionListenerMap.put(Arrays.asList(upperLayerID, listener), aidlListener);

				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.addConnectionListener(): Cached listener");
			}
		}
	}

	public void removeConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log
				.d("DtnMiddleware",
						"LinkLayerProxy.removeConnectionListener(): Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new LinkLayerException(
						"Proxy has been discarded, or middleware has been stopped");
			}
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeConnectionListener(): Obtained proxy lock");

			getApi();

			// An unknown descriptor throws, while a listener not on its list returns quietly.
			String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
			if (upperLayerID == null) {
				throw new LinkLayerException("Descriptor does not exist");
			}

			List<LinkLayerConnectionListener> listenerList = upperLayerToConnectionListenerMap
					.get(upperLayerID);
			if (!listenerList.contains(listener)) {
				return; // already removed
			}

			// Fetched before its entry may be dropped, so the remote call below still passes the
			// stub that was registered.
			LinkLayerConnectionAidlListenerImpl aidlListener = connectionListenerMap
					.get(Arrays.asList(upperLayerID, listener));
			listenerList.remove(listener);
			if (aidlListener.decreaseCount() == 0) {
				connectionListenerMap.remove(Arrays.asList(upperLayerID, listener));
			}

			if (aidlInterface != null) // component available
			{
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.removeConnectionListener(descriptor,
							aidlListener, status);
				} catch (DeadObjectException exception) {
					throw new LinkLayerException(
							"Link layer component has stopped unexpectedly",
							exception);
				} catch (RemoteException exception) {
					throw new LinkLayerException(
							"Perhaps size of args/return value > 1 MB max",
							exception);
				} catch (Exception exception) {
					throw new LinkLayerException("Unknown problem while "
							+ "de-registering connection listener", exception);
				}
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.removeConnectionListener(): Removed listener");
		}
	}

	// Middleware handle

	private DtnMiddlewareInterface middleware = null;

	// Component parameters

	private IBinder binder = null;

	// Provider parameters

	private String componentJar = null;
	/**
	 * configName non-null with componentJar null selects lookup by config attribute in getApi;
	 * filter is optional and only used alongside it.
	 */
	private String configName = null;
	private String filter = null;

	/**
	 * Set by loadJar from loadComponent and cleared on unload or failure; while componentJar is
	 * set and this is null, getApi does not bind.
	 */
	private String componentCookie = null;

	/**
	 * Fixed to the AIDL interface's class name; used for lookup and to match interface events.
	 */
	private String interfaceName = null;

	// API instances

	private String interfaceCookie = null;
	/**
	 * Non-null while bound; every public method branches on it, and the event handlers treat null
	 * as nothing bound.
	 */
	private LinkLayerAidlInterface aidlInterface = null;

	/**
	 * Component and config names of the bound provider, compared with an unregistering interface
	 * event to tell whether it is the one in use.
	 */
	private String usedJar = null;
	private String usedConfig = null;

	/**
	 * Shared counter for offline descriptor values and for the IDs given to terminated
	 * connections.
	 */
	private CookieGenerator cookieGenerator = null;

	// Listener instances

	private MiddlewareEventListener middlewareListener = null;
	/**
	 * Kept so the same listener objects can be removed from the middleware in discard.
	 */
	private ComponentEventListener componentListener = null;
	private InterfaceEventListener interfaceListener = null;

	// Dynamism

	private volatile Handler eventHandler = null;

	// State variables

	private Map<String, Descriptor> upperLayerToDescriptorMap;
	/**
	 * Reverse of upperLayerToDescriptorMap; it must be rebuilt whenever a descriptor's value
	 * changes, as initApi does.
	 */
	private Map<Descriptor, String> descriptorToUpperLayerMap;

	/**
	 * One stub per neighbour listener, registered or cached; initApi replays it and deinitApi
	 * releases it.
	 */
	private Map<NeighbourListener, NeighbourAidlListenerImpl> neighbourListenerMap;
	/**
	 * Neighbours reported through neighbour events while bound; deinitApplication reports each one
	 * as gone when the binding ends.
	 */
	private List<String> neighbourList;

	/**
	 * One list per upper layer ID, created in getDescriptor; add and remove calls look it up
	 * without a null check, so the ID must be registered first.
	 */
	private Map<String, List<LinkLayerConnectionListener>> upperLayerToConnectionListenerMap;
	// Keyed by upper layer and listener together, so that each descriptor has its own stub
	private Map<List<Object>, LinkLayerConnectionAidlListenerImpl> connectionListenerMap;

	/**
	 * These three connection maps are updated together wherever a connection is opened, accepted,
	 * closed or terminated.
	 */
	private Map<String, List<LinkLayerConnection>> upperLayerToConnectionMap;
	private Map<LinkLayerConnection, Descriptor> connectionToDescriptorMap;
	private Map<LinkLayerConnection, List<PacketListener>> connectionToMessageListenerMap;
	/**
	 * One stub per packet listener, shared across connections and counted as described in
	 * addMessageListener.
	 */
	private Map<PacketListener, PacketAidlListenerImpl> messageListenerMap;

	// Inner classes

	private class CookieGenerator {
		/**
		 * Starts at -1 and only ever decreases, so every value handed out is negative.
		 */
		private int nextCookie = -1;

		public CookieGenerator() {
		}

		/**
		 * Returns -1, -2, -3 and so on; synchronized so two concurrent callers get distinct
		 * values.
		 */
		public synchronized int getCookie() {
			int cookie = nextCookie;
			nextCookie--;
			return cookie;
		}
	}

	/**
	 * Binder stub handed to the component for one neighbour listener; calls from the component
	 * arrive on a binder thread and are passed to the looper thread before the user's listener
	 * runs.
	 */
	private class NeighbourAidlListenerImpl extends NeighbourAidlListener.Stub {

		private NeighbourListener listener;

		public NeighbourAidlListenerImpl(NeighbourListener listener) {
			this.listener = listener;
		}

		public void onNeighbourEvent(String neighbour, boolean connectionStatus) {
			try {
				Log.d("DtnMiddleware",
						"LinkLayerProxy.onNeighbourEvent(): Posting neighbour event");
				// Polls every 50 ms for the looper's handler; after the 41st sleep waitTime is
				// 2050, over 2000, so the event is dropped with an error log.
				int waitTime = 0;
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onNeighbourEvent(): Looper thread not executing?");
					}
				}
				// Handler.post runs the object's run method on the looper thread; although it
				// extends Thread it is never started as a thread of its own.
				eventHandler.post(new NeighbourEventThread(neighbour,
						connectionStatus));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onNeighbourEvent(): Posted neighbour event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onNeighbourEvent(): Unable to process event", exception);
			}
		}

		private class NeighbourEventThread extends Thread {

			private String neighbour;
			private boolean connectionStatus;

			public NeighbourEventThread(String neighbour,
					boolean connectionStatus) {
				this.neighbour = neighbour;
				this.connectionStatus = connectionStatus;
			}

			@Override
			public void run() {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.NeighbourEventThread(): Obtaining proxy lock...");
				// Bookkeeping happens under the proxy lock; the user callback below runs after the
				// lock is released so other threads are not held up while it runs.
				synchronized (LinkLayerProxy.this) {
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.NeighbourEventThread(): Obtained proxy lock");
					if (aidlInterface == null) {
						return; // already unloaded and cleared
					}

					if (neighbour != null) // not just a listener registered
											// callback
					{
						if (connectionStatus) // connection added to neighbour
												// list
						{
							if (!neighbourList.contains(neighbour)) // no need
																	// to
																	// re-add
							{
								neighbourList.add(neighbour);
							}
						} else // connection removed from neighbour list
						{
							// Removing a neighbour that is not in the list leaves it unchanged.
							neighbourList.remove(neighbour);
						}
					}
				}
				try {
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.NeighbourEventThread(): Processing neighbour event");
					// Called for every event, including the one with a null neighbour that does
					// not touch the list.
					listener.onNeighbourEvent(neighbour, connectionStatus);
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.NeighbourEventThread(): Processed neighbour event");
				} catch (Exception exception) {
					Log.e("DtnMiddleware",
							"LinkLayerProxy: Neighbour listener threw exception", exception);
				}
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			try {
				// Logs a runtime exception raised while dispatching an incoming call and rethrows
				// it unchanged.
				return super.onTransact(code, data, reply, flags);
			} catch (RuntimeException exception) {
				Log.e("DtnMiddleware",
						"onTransact(): Exception during AIDL IPC", exception);
				throw exception;
			}
		}
	}

	/**
	 * Binder stub for one connection listener under one descriptor. It keeps that descriptor so
	 * incoming connections are filed under its upper layer; initApi updates the same descriptor
	 * object in place, so the reference stays right across rebinds.
	 */
	private class LinkLayerConnectionAidlListenerImpl extends
			LinkLayerConnectionAidlListener.Stub {

		private Descriptor descriptor;
		private LinkLayerConnectionListener listener;
		private int count;

		public LinkLayerConnectionAidlListenerImpl(Descriptor descriptor,
				LinkLayerConnectionListener listener) {
			this.descriptor = descriptor;
			this.listener = listener;
			count = 0;
		}

		/**
		 * Counts how many times this descriptor's listener list holds the listener. The map entry
		 * is dropped when the count returns to 0, and the count never goes below 0.
		 */
		public int increaseCount() {
			return ++count;
		}

		public int decreaseCount() {
			if (count == 0) {
				return 0;
			}
			return --count;
		}

		public void onConnectionEvent(LinkLayerConnection connection,
				List<String> neighbours, DtnMessage firstMessage) {
			try {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onConnectionEvent(): Posting connection event");
				int waitTime = 0;
				// Same bounded wait for the handler as in the neighbour stub, dropping the event
				// after about two seconds.
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onConnectionEvent(): Looper thread not executing?");
					}
				}
				eventHandler.post(new ConnectionEventThread(connection,
						neighbours, firstMessage));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onConnectionEvent(): Posted connection event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onConnectionEvent(): Unable to process event", exception);
			}
		}

		private class ConnectionEventThread extends Thread {

			private LinkLayerConnection connection;
			private List<String> neighbours;
			private DtnMessage firstMessage;

			public ConnectionEventThread(LinkLayerConnection connection,
					List<String> neighbours, DtnMessage firstMessage) {
				this.connection = connection;
				this.neighbours = neighbours;
				this.firstMessage = firstMessage;
			}

			@Override
			public void run() {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.ConnectionEventThread(): Obtaining proxy lock...");
				synchronized (LinkLayerProxy.this) {
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.ConnectionEventThread(): Obtained proxy lock...");
					if (aidlInterface == null) {
						return; // already unloaded and cleared
					}

					if (connection != null
							&& !connectionToDescriptorMap
									.containsKey(connection)) // not just a
																// listener
																// registered
																// callback
					{
						// The upper layer is looked up through the descriptor each time, so an
						// event arriving after releaseDescriptor records nothing, though the
						// listener is still called below.
						String upperLayerID = descriptorToUpperLayerMap
								.get(descriptor);
						if (upperLayerID != null) {
							List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
									.get(upperLayerID);
							if (connectionList != null) {
								// Recorded with an empty packet listener list, the same shape
								// openConnection creates, so the upper layer can add listeners and
								// close the connection.
								connectionList.add(connection);
								connectionToDescriptorMap.put(connection,
										descriptor);
								connectionToMessageListenerMap.put(connection,
										new LinkedList<PacketListener>());
							}
						}
					}
				}
				try {
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.ConnectionEventThread(): Processing connection event");
					// Called for every event, whether or not the connection was recorded.
					listener
							.onConnectionEvent(connection, neighbours, firstMessage);
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.ConnectionEventThread(): Processed connection event");
				} catch (Exception exception) {
					Log.e("DtnMiddleware",
							"LinkLayerProxy: Connection listener threw exception", exception);
				}
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			try {
				return super.onTransact(code, data, reply, flags);
			} catch (RuntimeException exception) {
				Log.e("DtnMiddleware",
						"onTransact(): Exception during AIDL IPC", exception);
				throw exception;
			}
		}
	}

	/**
	 * One stub per packet listener. Unlike the other stubs, received messages are delivered
	 * without taking the proxy lock or touching any map.
	 */
	private class PacketAidlListenerImpl extends PacketAidlListener.Stub {

		private PacketListener listener;
		private int count;

		public PacketAidlListenerImpl(PacketListener listener) {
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

		public void onMessageReceived(String source, String destination,
				DtnMessage message, LinkLayerConnection connection) {
			try {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onMessageReceived(): Posting received message event");
				int waitTime = 0;
				// Same bounded wait for the handler as the other stubs.
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onMessageReceived(): Looper thread not executing?");
					}
				}
				eventHandler.post(new PacketEventThread(source, destination,
						message, connection));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onMessageReceived(): Posted received message event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onMessageReceived(): Unable to process event", exception);
			}
		}

		private class PacketEventThread extends Thread {

			private String source;
			private String destination;
			private DtnMessage message;
			private LinkLayerConnection connection;

			public PacketEventThread(String source, String destination,
					DtnMessage message, LinkLayerConnection connection) {
				this.source = source;
				this.destination = destination;
				this.message = message;
				this.connection = connection;
			}

			@Override
			public void run() {
				try {
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.PacketEventThread(): Processing received message event");
					// Runs on the looper thread, so a slow listener delays every event posted
					// after it.
					listener.onMessageReceived(source, destination, message,
							connection);
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.PacketEventThread(): Processed received message event");
				} catch (Exception exception) {
					Log.e("DtnMiddleware",
							"LinkLayerProxy: Message listener threw exception", exception);
				}
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			try {
				return super.onTransact(code, data, reply, flags);
			} catch (RuntimeException exception) {
				Log.e("DtnMiddleware",
						"onTransact(): Exception during AIDL IPC", exception);
				throw exception;
			}
		}
	}

	/**
	 * Copies each entry with a non-null value into the bundle. Example: a map of a to 1 and b to
	 * null gives a bundle holding only key a.
	 */
	private void convertMapToBundle(Map<String, String> map, Bundle bundle) {
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			if (value != null) {
				bundle.putString(key, value);
			}
		}
	}

	/**
	 * Receives middleware lifecycle events and, like the stubs, posts each to the looper thread
	 * with the same bounded wait.
	 */
	private class MiddlewareEventListener implements MiddlewareListener {
		public void onMiddlewareEvent(MiddlewareEvent event) {
			try {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onMiddlewareEvent(): Posting middleware event");
				int waitTime = 0;
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onMiddlewareEvent(): Looper thread not executing?");
					}
				}
				eventHandler.post(new MiddlewareEventThread(event));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onMiddlewareEvent(): Posted middleware event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onMiddlewareEvent(): Unable to process event", exception);
			}
		}

		private class MiddlewareEventThread extends Thread {

			private MiddlewareEvent event;

			public MiddlewareEventThread(MiddlewareEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.MiddlewareEventThread(): Obtaining proxy lock...");
				synchronized (LinkLayerProxy.this) {
					// If discard already ran, the event is ignored.
					if (middleware == null) {
						return; // already discarded
					}
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.MiddlewareEventThread(): Obtained proxy lock");

					try {
						if (event.getEventType() == 2) // stopping
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.MiddlewareEventThread(): STOPPING event");
							// discard quits the looper this code is running on; the current
							// message still completes, and later queued ones do not run.
							discard();
						} else if (event.getEventType() == 3) // failed
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.MiddlewareEventThread(): FAILED event");
							// Binding fields are cleared without a remote unget, then
							// deinitApplication terminates open connections and reports neighbours
							// gone. Clearing componentCookie lets loadJar load the jar again on a
							// later start.
							componentCookie = null;

							usedJar = null;
							usedConfig = null;

							interfaceCookie = null;
							aidlInterface = null;

							deinitApplication();
						} else if (event.getEventType() == 1) // started
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.MiddlewareEventThread(): STARTED event");
							// Only reloads a static jar; binding to the interface waits for the
							// next public call or a registered interface event.
							loadJar();
						}
					} catch (Exception exception) {
						Log.e("DtnMiddleware",
								"MiddlewareEventThread(): Unable to process event", exception);
					}
				}
			}
		}
	}

	/**
	 * Receives component events; only an unload of the statically bound jar changes anything.
	 */
	private class ComponentEventListener implements ComponentListener {
		public void onComponentEvent(ComponentEvent event) {
			try {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onComponentEvent(): Posting component event");
				int waitTime = 0;
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onComponentEvent(): Looper thread not executing?");
					}
				}
				eventHandler.post(new ComponentEventThread(event));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onComponentEvent(): Posted component event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onComponentEvent(): Unable to process event", exception);
			}
		}

		private class ComponentEventThread extends Thread {

			private ComponentEvent event;

			public ComponentEventThread(ComponentEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.ComponentEventThread(): Obtaining proxy lock...");
				synchronized (LinkLayerProxy.this) {
					if (middleware == null) {
						return; // already discarded
					}
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.ComponentEventThread(): Obtained proxy lock");

					try {
						if (event.getEventType() == 2) // unloaded
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.ComponentEventThread(): UNLOADED event");
							// Only a proxy with a loaded static jar reacts; componentCookie is set
							// only by loadJar, which requires componentJar.
							if (componentCookie == null) {
								return; // not the one in use
							}
							if (!event.getComponentName()
									.equals(componentJar)) {
								return; // not the one in use
							}

							// With no binding only the cookie is cleared; otherwise the binding
							// fields are cleared as for a failed middleware and open connections
							// are terminated, without a remote unget.
							if (aidlInterface == null) {
								componentCookie = null;
							} else {
								componentCookie = null;

								usedJar = null;
								usedConfig = null;

								interfaceCookie = null;
								aidlInterface = null;

								deinitApplication();
							}
						} else if (event.getEventType() == 5) // stopping
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.ComponentEventThread(): STOPPING event");
						}
					} catch (Exception exception) {
						Log.e("DtnMiddleware",
								"ComponentEventThread(): Unable to process event", exception);
					}
				}
			}
		}
	}

	/**
	 * Receives interface events and rebinds when the provider in use goes away or a matching one
	 * appears.
	 */
	private class InterfaceEventListener implements InterfaceListener {
		public void onInterfaceEvent(InterfaceEvent event) {
			try {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onInterfaceEvent(): Posting interface event");
				int waitTime = 0;
				while (eventHandler == null) {
					Thread.sleep(50);
					waitTime += 50;
					if (waitTime > 2000) {
						throw new Exception("onInterfaceEvent(): Looper thread not executing?");
					}
				}
				eventHandler.post(new InterfaceEventThread(event));
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.onInterfaceEvent(): Posted interface event");
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"onInterfaceEvent(): Unable to process event", exception);
			}
		}

		private class InterfaceEventThread extends Thread {

			private InterfaceEvent event;

			public InterfaceEventThread(InterfaceEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log
						.d("DtnMiddleware",
								"LinkLayerProxy.InterfaceEventThread(): Obtaining proxy lock...");
				synchronized (LinkLayerProxy.this) {
					if (middleware == null) {
						return; // already discarded
					}
					Log
							.d("DtnMiddleware",
									"LinkLayerProxy.InterfaceEventThread(): Obtained proxy lock");

					try {
						if (event.getEventType() == 2) // unregistering
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.InterfaceEventThread(): UNREGISTERING event");
							if (aidlInterface == null) {
								return; // already cleared
							}
							if (!event.getInterfaceName().equals(interfaceName)) // not
																					// the
																					// one
																					// required
							{
								return;
							}

							// Only the exact provider in use triggers a rebind; ungetApi
							// terminates connections through deinitApi, and getApi then tries any
							// other matching provider, replaying stored state through initApi.
							if (event.getComponentName().equals(usedJar)
									&& event.getConfigName().equals(usedConfig)) // the
																					// one
																					// in
																					// use
							{
								// release it and try to get another copy
								ungetApi();
								getApi();
							}
						} else if (event.getEventType() == 1) // registered
						{
							Log
									.d("DtnMiddleware",
											"LinkLayerProxy.InterfaceEventThread(): REGISTERED event");
							if (aidlInterface != null) // already got a copy
							{
								return;
							}
							if (!event.getInterfaceName().equals(interfaceName)) // not
																					// the
																					// one
																					// required
							{
								return;
							}
							// Dynamic and selective proxies bind on any registration of the
							// interface; a static one only when its own jar registered it.
							if (componentJar == null
									|| event.getComponentName().equals(
											componentJar)) {
								getApi();
							}
						} else if (event.getEventType() == 3) // stopping
						{
							return;
						}
					} catch (Exception exception) {
						Log.e("DtnMiddleware",
								"InterfaceEventThread(): Unable to process event", exception);
					}
				}
			}
		}
	}

	/**
	 * Creates the Looper and the Handler that serialise every event and callback, then loops until
	 * discard quits it.
	 */
	private class LooperThread extends Thread {

		@Override
		public void run() {
			try {
				Looper.prepare();
				// eventHandler is volatile, so the listener threads polling for it see this
				// assignment.
				eventHandler = new Handler();

				synchronized (LinkLayerProxy.this) {
					// If the proxy was discarded before the handler existed, the thread ends
					// without entering the loop.
					if (middleware == null) {
						return; // already discarded
					}
				}
				Looper.loop(); // BLOCKS HERE

				return;
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"LooperThread: Exception terminating looper, dynamism unavailable",
						exception);
				// After a failure, events cannot be posted: each listener waits out its two-second
				// poll and drops the event.
				eventHandler = null;
				return;
			}
		}
	}

	/**
	 * Loads the static-binding jar once per cookie. A failure is logged and leaves componentCookie
	 * null, so getApi retries on its next call.
	 */
	private void loadJar() {
		Log
				.d("DtnMiddleware", "LinkLayerProxy.loadJar(): Method called");
		if (componentJar == null) {
			return; // no static binding required
		}
		if (componentCookie != null) {
			return; // already loaded
		}

		try {
			componentCookie = middleware.loadComponent(componentJar, binder);
		} catch (Exception exception) {
			Log.e("DtnMiddleware", "loadJar(): Unable to load component",
					exception);
			componentCookie = null;
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.loadJar(): Jar loaded successfully");
	}

	private void unloadJar() {
		Log
				.d("DtnMiddleware", 
						"LinkLayerProxy.unloadJar(): Method called");
		if (componentCookie == null) {
			return; // nothing to unload
		}

		try {
			middleware.unloadComponent(componentCookie);
		} catch (Exception exception) {
			Log.e("DtnMiddleware", "unloadJar(): Unable to unload component",
					exception);
		} finally {
			// Cleared in finally, so a failed unload is not attempted again.
			componentCookie = null;
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.unloadJar(): Jar unloaded successfully");
	}

	/**
	 * Binds to the interface if not already bound. Errors are logged, not thrown, and leave
	 * aidlInterface null, so callers take their offline branches and the next call tries again.
	 */
	private void getApi() {
		Log.d("DtnMiddleware", "LinkLayerProxy.getApi(): Method called");
		if (aidlInterface != null) {
			return; // already obtained
		}

		loadJar();
		if (componentJar != null && componentCookie == null) {
			return; // jar not loaded, retried on the next call
		}

		// Get API instance

		DtnInterface dtnInterface = null;
		try {
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getApi(): Obtaining API instance...");

			// Dynamic binding: any provider of the interface, with no filter.
			if (componentJar == null && configName == null) {
				dtnInterface = middleware.getInterface(interfaceName, null,
						binder);
			} else if (componentJar == null) {
				// Example: configName c with filter x=1 gives (&(configName=c)(x=1)); without a
				// filter just (configName=c).
				String combinedFilter = "(configName=" + configName + ")";
				if (filter != null) {
					combinedFilter = "(&" + combinedFilter + "(" + filter + "))";
				}
				dtnInterface = middleware.getInterface(interfaceName,
						combinedFilter, binder);
			} else {
				// Static binding asks only the loaded component for the interface, through its
				// cookie.
				dtnInterface = middleware.getProvidedInterface(componentCookie,
						interfaceName, binder);
			}
			if (dtnInterface == null) {
				throw new Exception("No API instance available");
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getApi(): Obtained API instance successfully");
		} catch (Exception exception) {
			Log.e("DtnMiddleware", "getApi(): Unable to get API instance",
					exception);
			return;
		}

		// Init API instance

		try {
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getApi(): Initialising API instance...");

			// Cookie and names are stored before initApi so a failure below can unget the
			// interface with the right cookie.
			interfaceCookie = dtnInterface.getCookie();

			usedJar = dtnInterface.getComponentName();
			usedConfig = dtnInterface.getConfigName();

			aidlInterface = LinkLayerAidlInterface.Stub.asInterface(dtnInterface
					.getBinder());
			// initApi replays the stored descriptors and listeners; if that fails the binding is
			// abandoned entirely rather than kept half-initialised.
			if (!initApi()) {
				throw new Exception("Unable to initialise API instance");
			}

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.getApi(): Initialised API instance successfully");
		} catch (Exception exception) {
			Log.e("DtnMiddleware",
					"getApi(): Unable to initialise API instance", exception);
			try {
				// Release failure is ignored; the finally block clears the fields whatever
				// happens.
				middleware.ungetInterface(interfaceCookie);
			} catch (Exception e) {
				;
			}
			finally {
				interfaceCookie = null;

				usedJar = null;
				usedConfig = null;

				aidlInterface = null;
			}
			return;
		}
	}

	/**
	 * Releases remote state through deinitApi, then the interface itself. Fields are cleared in
	 * finally, so even a failed release leaves the proxy unbound.
	 */
	private void ungetApi() {
		Log.d("DtnMiddleware", "LinkLayerProxy.ungetApi(): Method called");
		if (aidlInterface == null) {
			return; // already released
		}

		// De-init API instance

		try {
			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.ungetApi(): De-initialising API...");

			deinitApi();

			Log
					.d("DtnMiddleware",
							"LinkLayerProxy.ungetApi(): De-initialised API successfully");
		} catch (Exception exception) {
			Log.e("DtnMiddleware",
					"ungetApi(): Unable to de-initialise API instance",
					exception);
		}

		// Unget API instance

		try {
			Log.d("DtnMiddleware",
					"LinkLayerProxy.ungetApi(): Ungetting API...");

			middleware.ungetInterface(interfaceCookie);

			Log.d("DtnMiddleware",
					"LinkLayerProxy.ungetApi(): Ungot API successfully");
		} catch (Exception exception) {
			Log.e("DtnMiddleware",
					"ungetApi(): Unable to unget the API instance", exception);
		} finally {
			interfaceCookie = null;

			usedJar = null;
			usedConfig = null;

			aidlInterface = null;
		}
	}

	/**
	 * Replays stored state on a newly bound component: a new descriptor for each upper layer ID,
	 * the connection listeners under it and every neighbour listener. Everything obtained is
	 * tracked so a failure can release it, and only full success changes local descriptors.
	 */
	private boolean initApi() {
		Log.d("DtnMiddleware", "LinkLayerProxy.initApi(): Method called");
		if (aidlInterface == null) {
			return false;
		}

		// Try initialising with state

		Map<String, Descriptor> upperLayerToDescriptorTempMap = new HashMap<String, Descriptor>();
		List<NeighbourListener> neighbourListenerTempList = new LinkedList<NeighbourListener>();
		try {
			Set<String> upperLayerSet = upperLayerToDescriptorMap.keySet();
			for (String upperLayerID : upperLayerSet) {
				ErrorCode status = new ErrorCode();
				Descriptor newDescriptor = aidlInterface.getDescriptor(upperLayerID,
						binder, status);
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				upperLayerToDescriptorTempMap.put(upperLayerID, newDescriptor);

				List<LinkLayerConnectionListener> listenerList = upperLayerToConnectionListenerMap
						.get(upperLayerID);
				for (LinkLayerConnectionListener listener : listenerList) {
					// Reuses the existing stub for each pair, so the component sees the same
					// binder the upper layer registered earlier.
					LinkLayerConnectionAidlListener aidlListener = connectionListenerMap
							.get(Arrays.asList(upperLayerID, listener));

					status = new ErrorCode();
					aidlInterface.addConnectionListener(newDescriptor,
							aidlListener, status);
					if (status.errorCode() != 0) {
						throw new LinkLayerException(status.errorCode() + ": "
								+ status.errorString());
					}
				}
			}
			Set<NeighbourListener> listenerSet = neighbourListenerMap.keySet();
			for (NeighbourListener listener : listenerSet) {
				NeighbourAidlListener aidlListener = neighbourListenerMap
						.get(listener);

				ErrorCode status = new ErrorCode();
				aidlInterface.addNeighbourListener(aidlListener, status);
				if (status.errorCode() != 0) {
					throw new LinkLayerException(status.errorCode() + ": "
							+ status.errorString());
				}

				// Recorded only after acceptance, so the rollback removes exactly the neighbour
				// listeners that were added.
				neighbourListenerTempList.add(listener);
			}
		} catch (Exception exception) {
			Log
					.e(
							"DtnMiddleware",
							"initApi(): Unable to initialise API instance with stored state",
							exception);

			// Rollback releases every new descriptor and removes every added neighbour listener,
			// ignoring errors, before reporting failure to getApi.
			Set<String> upperLayerSet = upperLayerToDescriptorTempMap.keySet();
			for (String upperLayerID : upperLayerSet) {
				ErrorCode status = new ErrorCode();
				Descriptor newDescriptor = upperLayerToDescriptorTempMap
						.get(upperLayerID);

				try {
					aidlInterface.releaseDescriptor(newDescriptor, status);
				} catch (Exception e) {
					;
				}
			}
			for (NeighbourListener listener : neighbourListenerTempList) {
				NeighbourAidlListener aidlListener = neighbourListenerMap
						.get(listener);

				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.removeNeighbourListener(aidlListener, status);
				} catch (Exception e) {
					;
				}
			}

			return false;
		}

		// Successfully initialised with state

		Set<String> upperLayerSet = upperLayerToDescriptorMap.keySet();
		// Cleared before the values change and refilled after, so the map holds the same
		// descriptor objects keyed by their new values.
		descriptorToUpperLayerMap.clear();
		for (String upperLayerID : upperLayerSet) {
			Descriptor descriptor = upperLayerToDescriptorMap.get(upperLayerID);
			Descriptor newDescriptor = upperLayerToDescriptorTempMap
					.get(upperLayerID);

			// Updated in place, so descriptor objects held by callers and by connection listener
			// stubs stay valid.
			descriptor.setDescriptor(newDescriptor.getDescriptor());

			descriptorToUpperLayerMap.put(descriptor, upperLayerID);
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.initApi(): Initialised API successfully");
		return true;
	}

	/**
	 * Releases each descriptor and neighbour listener on the component, logging failures and
	 * continuing, then terminates connections locally through deinitApplication.
	 */
	private void deinitApi() {
		Log
				.d("DtnMiddleware", "LinkLayerProxy.deinitApi(): Method called");
		if (aidlInterface == null) {
			return; // already released
		}

		Set<Descriptor> descriptorSet = descriptorToUpperLayerMap.keySet();
		for (Descriptor descriptor : descriptorSet) {
			ErrorCode status = new ErrorCode();
			try {
				aidlInterface.releaseDescriptor(descriptor, status);
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"deinitApi(): Unable to release descriptor", exception);
			}
		}
		Set<NeighbourListener> listenerSet = neighbourListenerMap.keySet();
		for (NeighbourListener listener : listenerSet) {
			NeighbourAidlListenerImpl aidlListener = neighbourListenerMap
					.get(listener);
			ErrorCode status = new ErrorCode();
			try {
				aidlInterface.removeNeighbourListener(aidlListener, status);
			} catch (Exception exception) {
				Log.e("DtnMiddleware",
						"deinitApi(): Unable to de-register neighbour listener",
						exception);
			}
		}

		try {
			deinitApplication();
		} catch (Exception exception) {
			Log
					.e("DtnMiddleware",
							"deinitApi(): Unable to de-initialise the application",
							exception);
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.deinitApi(): De-initialised API successfully");
	}

	/**
	 * Ends the local view of a binding: every known neighbour is reported gone, synchronously on
	 * the calling thread, and each open connection gets a negative ID while staying in the maps
	 * with its listeners.
	 */
	private void deinitApplication() {
		Log
				.d("DtnMiddleware", "LinkLayerProxy.deinitApplication(): De-initialising Application");

		// Report every known neighbour as gone
		for (String neighbour : neighbourList) {
			Set<NeighbourListener> listenerSet = neighbourListenerMap.keySet();
			for (NeighbourListener listener : listenerSet) {
				// One listener throwing does not stop the others from being told.
				try {
					listener.onNeighbourEvent(neighbour, false);
				} catch (Exception exception) {
					Log.e("DtnMiddleware",
							"LinkLayerProxy: Neighbour listener threw exception",
							exception);
				}
			}
		}
		neighbourList.clear();

		// open connections are kept but given negative IDs, marking them as
		// terminated

		List<LinkLayerConnection> connectionTempList = new LinkedList<LinkLayerConnection>();
		List<Descriptor> descriptorTempList = new LinkedList<Descriptor>();
		List<List<PacketListener>> messageListenerTempList = new LinkedList<List<PacketListener>>();
		// First pass collects connections, descriptors and listener lists before clearing the
		// maps, so the new IDs are set while no connection is a map key.
		Set<Descriptor> descriptorSet = descriptorToUpperLayerMap.keySet();
		for (Descriptor descriptor : descriptorSet) {
			String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
			List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
					.get(upperLayerID);
			for (LinkLayerConnection connection : connectionList) {
				connectionTempList.add(connection);
				descriptorTempList.add(descriptor);
				messageListenerTempList.add(connectionToMessageListenerMap
						.get(connection));
			}
			connectionList.clear();
		}
		connectionToDescriptorMap.clear();
		connectionToMessageListenerMap.clear();
		// Second pass re-inserts each connection under its new ID. Example: if offline descriptors
		// already used -1 to -3, two open connections become -4 and -5.
		for (int i = 0; i < connectionTempList.size(); i++) {
			LinkLayerConnection connection = connectionTempList.get(i);
			Descriptor descriptor = descriptorTempList.get(i);
			String upperLayerID = descriptorToUpperLayerMap.get(descriptor);
			List<PacketListener> listenerList = messageListenerTempList.get(i);

			connection.setConnectionID(cookieGenerator.getCookie());

			List<LinkLayerConnection> connectionList = upperLayerToConnectionMap
					.get(upperLayerID);
			connectionList.add(connection);
			connectionToDescriptorMap.put(connection, descriptor);
			connectionToMessageListenerMap.put(connection, listenerList);
		}

		Log.d("DtnMiddleware",
				"LinkLayerProxy.deinitApplication(): De-initialised Application");
	}

	/**
	 * Discards the proxy when it is garbage collected; discard returns at once if it already ran.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			discard();
		} finally {
			super.finalize();
		}
	}
}
