package nus.dtn.api.linklayer;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * A thread-safe manager class holding the database of operating link layers and
 * their connections.
 * 
 * Each upper layer is identified by a descriptor. Logical link layer
 * connections of several upper layers to the same neighbour are multiplexed
 * over a single physical connection, which is opened and closed via the open
 * and close listeners set on the manager.
 * 
 * After a call to {@link #discard()}, all further calls into the manager throw
 * IllegalStateException.
 */
public class LinkLayerManager {
	/**
	 * The callback interface using which the manager class requests the link
	 * layer to open a physical connection.
	 * 
	 * The returned object identifies the physical connection. The manager
	 * stores this object and passes it to the close listener when the physical
	 * connection is closed.
	 */
	public interface OnOpenListener {
		/**
		 * A call from the manager requesting the link layer to open a
		 * connection to a given neighbour.
		 * 
		 * @param neighbour
		 *            The neighbour with which a connection is required
		 * @return An object associated with the physical connection to the
		 *         neighbour. This object is used by close listeners also.
		 * @exception LinkLayerException
		 *                Thrown if the link layer fails to open a connection
		 */
		public Object connectionOpenRequest(String neighbour)
				throws LinkLayerException;
	}

	/**
	 * The callback interface using which the manager class requests the link
	 * layer to close a physical connection.
	 */
	public interface OnCloseListener {
		/**
		 * A call from the manager requesting the link layer to close a physical
		 * connection to the given neighbour.
		 * 
		 * @param neighbour
		 *            The neighbour with which a connection must be closed
		 * @param isIncoming
		 *            Indicates whether the connection requested to be closed is
		 *            an incoming connection
		 * @param connectionObject
		 *            Object identifying the connection to be closed
		 * @exception LinkLayerException
		 *                Thrown if the link layer fails to close a connection
		 */
		public void connectionCloseRequest(String neighbour, boolean isIncoming,
				Object connectionObject) throws LinkLayerException;
	}

	/** Maximum number of outgoing connections allowed to be open at any time. */
	private int maxOpenConnections;

	/** Number of outgoing physical connections currently open. */
	private int numOpenConnections;

	/** The map from a descriptor to upper layer ID used by the upper layer. */
	private Map<Descriptor, String> descriptorToUpperLayerMap;

	/** The map from an upper layer ID to descriptor. */
	private Map<String, Descriptor> upperLayerToDescriptorMap;

	/**
	 * The map from a descriptor to the list of connection listeners for the
	 * upper layer specified by the descriptor.
	 */
	private Map<Descriptor, List<LinkLayerConnectionListener>> descriptorToConnectionListenerMap;

	/** The map from a descriptor to logical connections. */
	private Map<Descriptor, List<LinkLayerConnection>> descriptorToConnectionMap;

	/** The map from logical connection to the corresponding descriptor. */
	private Map<LinkLayerConnection, Descriptor> connectionToDescriptorMap;

	/**
	 * The map from a logical connection to the corresponding physical
	 * connection.
	 */
	private Map<LinkLayerConnection, PhysicalConnection> connectionToNeighbourMap;

	/**
	 * The map from a neighbour-incoming indicator pair, namely, physical
	 * connection to the corresponding list of logical connections.
	 */
	private Map<PhysicalConnection, List<LinkLayerConnection>> neighbourToConnectionMap;

	/**
	 * The map from a physical connection to the number of connections
	 * multiplexed on that physical connection.
	 */
	private Map<PhysicalConnection, Integer> neighbourToCountMap;

	/**
	 * The map from a physical connection to the object identifying that
	 * physical connection. This object is passed to the close listener when
	 * the physical connection is closed.
	 */
	private Map<PhysicalConnection, Object> neighbourToObjectMap;

	/**
	 * The map from a logical connection to the list of listeners interested in
	 * getting callbacks whenever messages are received over that connection.
	 * Until an upper layer listener is added, the list holds only the
	 * connection's own CustomPacketListener, which buffers received messages.
	 */
	private Map<LinkLayerConnection, List<PacketListener>> connectionToMessageListenerMap;

	/**
	 * The map from logical connection to the custom packet listener added when
	 * a connection is created.
	 */
	public Map<LinkLayerConnection, CustomPacketListener> connectionToCustomMessageListenerMap;

	/** The list of neighbours reported by the link layer. */
	private List<String> neighbourList;

	/** The listener called to open a physical connection. */
	private OnOpenListener openListener;

	/** The listener called to close a physical connection. */
	private OnCloseListener closeListener;

	/**
	 * Creates a manager class object for a given maximum number of open
	 * connections.
	 * 
	 * @param maxOpenConnections
	 *            Maximum number of outgoing connections allowed to be open at
	 *            any time. If it is 0, it is interpreted as no limit on the
	 *            number.
	 */
	public LinkLayerManager(int maxOpenConnections) {
		if (maxOpenConnections < 0) {
			throw new IllegalArgumentException(
					"Max open connections cannot be negative");
		}
		this.maxOpenConnections = maxOpenConnections;
		// Zero means no limit. Replacing it with Integer.MAX_VALUE lets openConnection use a
		// single less-than check with no special case.
		if (this.maxOpenConnections == 0) {
			this.maxOpenConnections = Integer.MAX_VALUE;
		}
		numOpenConnections = 0;
		descriptorToUpperLayerMap = new HashMap<Descriptor, String>();
		upperLayerToDescriptorMap = new HashMap<String, Descriptor>();
		descriptorToConnectionListenerMap = new HashMap<Descriptor, List<LinkLayerConnectionListener>>();
		descriptorToConnectionMap = new HashMap<Descriptor, List<LinkLayerConnection>>();
		connectionToDescriptorMap = new HashMap<LinkLayerConnection, Descriptor>();
		connectionToNeighbourMap = new HashMap<LinkLayerConnection, PhysicalConnection>();
		neighbourToConnectionMap = new HashMap<PhysicalConnection, List<LinkLayerConnection>>();
		neighbourToCountMap = new HashMap<PhysicalConnection, Integer>();
		neighbourToObjectMap = new HashMap<PhysicalConnection, Object>();
		connectionToMessageListenerMap = new HashMap<LinkLayerConnection, List<PacketListener>>();
		connectionToCustomMessageListenerMap = new HashMap<LinkLayerConnection, CustomPacketListener>();
		neighbourList = new LinkedList<String>();
		// Until setOpenListener is called, every attempt to open an outgoing physical connection
		// fails with LinkLayerException.
		openListener = new OnOpenListener() {
			public Object connectionOpenRequest(String neighbour)
					throws LinkLayerException {
				throw new LinkLayerException(
						"Link layer not specified how to open a connection");
			}
		};
		// Until setCloseListener is called, closing the last logical connection on a physical
		// connection ends in LinkLayerException, although the manager's state has already been
		// updated by then.
		closeListener = new OnCloseListener() {
			public void connectionCloseRequest(String neighbour,
					boolean isIncoming, Object connectionObject)
					throws LinkLayerException {
				throw new LinkLayerException(
						"Link layer not specified how to close a connection");
			}
		};
		// The cookie generator is created with the manager, so descriptors and logical connections
		// draw from one shared sequence.
		cookieGenerator = new CookieGenerator();
		isDiscarded = false;
	}

	/**
	 * Adds a new descriptor for a given upper layer ID.
	 * 
	 * @param upperLayerID
	 *            The upper layer ID for which the descriptor is to be added
	 * @return <code>true</code> if the descriptor was added.
	 *         <code>false</code> if a descriptor for the given upper layer ID
	 *         already exists.
	 */
	public boolean addDescriptor(String upperLayerID) {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			// Upper layer IDs and descriptors map one-to-one. A second registration for the same
			// ID is refused rather than replacing the first.
			if (upperLayerToDescriptorMap.containsKey(upperLayerID)) {
				return false;
			}
			// Both direction maps and both per-descriptor lists are filled together. Other methods
			// rely on the lists existing for every registered descriptor.
			Descriptor descriptor = new Descriptor(cookieGenerator.getCookie());
			descriptorToUpperLayerMap.put(descriptor, upperLayerID);
			upperLayerToDescriptorMap.put(upperLayerID, descriptor);
			descriptorToConnectionListenerMap
					.put(descriptor, new LinkedList<LinkLayerConnectionListener>());
			descriptorToConnectionMap.put(descriptor,
					new LinkedList<LinkLayerConnection>());
			return true;
		}
	}

	/**
	 * Gets the upper layer ID corresponding to a given descriptor.
	 * 
	 * @param descriptor
	 *            Descriptor of a link layer
	 * @return The upper layer ID corresponding to the given descriptor. It is
	 *         <code>null</code> if the descriptor is not present in the
	 *         database.
	 */
	public String getUpperLayerID(Descriptor descriptor) {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			return descriptorToUpperLayerMap.get(descriptor);
		}
	}

	/**
	 * Get the descriptor corresponding to a given upper layer ID.
	 * 
	 * @param upperLayerID
	 *            The upper layer ID for which a descriptor is required
	 * 
	 * @return The descriptor for a given upper layer ID. It is <code>null</code>
	 *         if the upper layer ID is not present in the database.
	 */
	public Descriptor getDescriptor(String upperLayerID) {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			return upperLayerToDescriptorMap.get(upperLayerID);
		}
	}

	/**
	 * Remove a given descriptor from the database. All open connections of
	 * the descriptor are closed first.
	 * 
	 * @param descriptor
	 *            Descriptor of a link layer to be removed from the database
	 */
	public void removeDescriptor(Descriptor descriptor) {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<LinkLayerConnection> connectionList = descriptorToConnectionMap
					.get(descriptor);
			// An unknown or already removed descriptor is ignored, so removal can be repeated.
			if (connectionList == null) {
				return;
			}
			// The list is copied because closeConnection removes each connection from the list
			// held in descriptorToConnectionMap. Iterating that list directly while closing would
			// throw ConcurrentModificationException.
			connectionList = new LinkedList<LinkLayerConnection>(connectionList);
			for (LinkLayerConnection connection : connectionList) {
				try {
					closeConnection(connection);
				} catch (Exception e) {
					Log.e("DtnMiddleware",
							"LinkLayerManager: Unable to to close a connection",
							e);
				}
			}
			descriptorToConnectionListenerMap.remove(descriptor);
			descriptorToConnectionMap.remove(descriptor);
			// The ID returned by this removal is used to clear the reverse map, keeping both maps
			// in step.
			String upperLayerID = descriptorToUpperLayerMap.remove(descriptor);
			upperLayerToDescriptorMap.remove(upperLayerID);
		}
	}

	/**
	 * Gets a list of all link layer descriptors in the database.
	 * 
	 * @return List of all link layer descriptors in the database. It is empty
	 *         if there are no descriptors in the database.
	 */
	public List<Descriptor> getDescriptorList() {
		// The copy lets the caller use the result without holding the lock, and later changes to
		// the manager do not affect it.
		List<Descriptor> descriptorList = new LinkedList<Descriptor>();
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Set<Descriptor> descriptorSet = descriptorToUpperLayerMap.keySet();
			descriptorList.addAll(descriptorSet);
		}
		return descriptorList;
	}

	/**
	 * Gets a list of all link layer connections in the database.
	 * 
	 * @return List of all link layer connections in the database. It is empty
	 *         if there are no connections in the database.
	 */
	public List<LinkLayerConnection> getConnectionList() {
		List<LinkLayerConnection> connectionList = new LinkedList<LinkLayerConnection>();
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Set<LinkLayerConnection> connectionSet = connectionToDescriptorMap
					.keySet();
			connectionList.addAll(connectionSet);
		}
		return connectionList;
	}

	/**
	 * Sets the listener which is called whenever an outgoing physical
	 * connection is to be opened.
	 * 
	 * @param listener
	 *            Listener which is called whenever an outgoing physical
	 *            connection is to be opened
	 */
	public void setOpenListener(OnOpenListener listener) {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			openListener = listener;
		}
	}

	/**
	 * Sets the listener which is called whenever a physical connection is to be
	 * closed.
	 * 
	 * @param listener
	 *            Listener which is called whenever a physical connection is to
	 *            be closed
	 */
	public void setCloseListener(OnCloseListener listener) {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			closeListener = listener;
		}
	}

	/**
	 * Request from upper layer to open a link layer connection with the given
	 * neighbour. If there is already an outgoing logical connection between
	 * the upper layer and the neighbour, that logical connection is returned.
	 * Otherwise a new logical connection is created, and if there is no
	 * outgoing physical connection to the neighbour yet, the open listener is
	 * called to open one.
	 * 
	 * @param descriptor
	 *            Descriptor of a link layer requesting to open the connection
	 * @param neighbour
	 *            Neighbour with which a connection is to be opened
	 * @return New link layer connection opened or existing one if such a
	 *         connection already exists
	 * @exception LinkLayerException
	 *                Thrown if the descriptor does not exist, the maximum
	 *                number of open connections is reached or the open
	 *                listener fails to open the connection
	 */
	public LinkLayerConnection openConnection(Descriptor descriptor,
			String neighbour) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			if (!descriptorToUpperLayerMap.containsKey(descriptor)) {
				throw new LinkLayerException("Descriptor does not exist");
			}
			// The key is neighbour plus direction. An outgoing connection to a neighbour is kept
			// separate from an incoming one from the same neighbour, and only outgoing keys are
			// checked against the limit.
			PhysicalConnection phyConnection = new PhysicalConnection(
					neighbour, false);
			List<LinkLayerConnection> connectionList = neighbourToConnectionMap
					.get(phyConnection);

			if (connectionList == null) {
				// With a limit of zero, the constructor set maxOpenConnections to
				// Integer.MAX_VALUE, so this check always passes.
				if (numOpenConnections < maxOpenConnections) {
					Log.d("DtnMiddleware",
							"LinkLayerManager: Opening connection to "
									+ neighbour);
					// The open listener runs while the manager lock is held. If it throws, the
					// exception propagates before any count or map entry is changed, so a failed
					// open leaves no trace.
					Object connectionObject = openListener
							.connectionOpenRequest(neighbour);
					++numOpenConnections;
					Log.d("DtnMiddleware",
							"LinkLayerManager: Opened connection to "
									+ neighbour);
					connectionList = new LinkedList<LinkLayerConnection>();
					neighbourToConnectionMap.put(phyConnection, connectionList);
					// The count starts at zero and is incremented below, together with the logical
					// connection being added.
					neighbourToCountMap.put(phyConnection, 0);
					neighbourToObjectMap.put(phyConnection, connectionObject);
				} else {
					throw new LinkLayerException(
							"Max number of open connections reached");
				}
			} else {
				// Each descriptor has at most one logical connection per physical connection, so a
				// repeated open by the same upper layer returns its existing connection instead of
				// creating another.
				for (LinkLayerConnection logConnection : connectionList) {
					if (connectionToDescriptorMap.get(logConnection).equals(
							descriptor)) {
						return logConnection;
					}
				}
			}
			LinkLayerConnection logConnection = new LinkLayerConnection(
					cookieGenerator.getCookie());
			descriptorToConnectionMap.get(descriptor).add(logConnection);
			connectionToDescriptorMap.put(logConnection, descriptor);
			connectionToNeighbourMap.put(logConnection, phyConnection);
			neighbourToConnectionMap.get(phyConnection).add(logConnection);

			// Every logical connection gets its own buffering listener, kept both in the custom
			// map and as the sole entry of its message listener list.
			CustomPacketListener customListener = new CustomPacketListener();
			connectionToCustomMessageListenerMap.put(logConnection,
					customListener);

			/*
			 * Buffer all packets at this temporary listener until some upper
			 * layer specific packet listener is added. The reason being, the
			 * upper layer may add a packet listener after some of the packets
			 * have been received.
			 */
			List<PacketListener> listenerList = new LinkedList<PacketListener>();
			listenerList.add(customListener);
			connectionToMessageListenerMap.put(logConnection, listenerList);

			// The count is kept equal to the number of logical connections in the neighbour's
			// list, and closeConnection uses it to decide when to close the physical connection.
			int count = neighbourToCountMap.get(phyConnection);
			neighbourToCountMap.put(phyConnection, count + 1);
			return logConnection;
		}
	}

	/**
	 * Request from upper layer to close a link layer connection.
	 * 
	 * If there are no open connections to a neighbour after the given
	 * connection is closed, the manager closes the corresponding physical
	 * connection with the neighbour by calling the close listener.
	 * 
	 * If no upper layer message listener was added, messages still buffered
	 * for the connection are flushed before it is removed.
	 * 
	 * @param connection
	 *            Logical link layer connection to be closed
	 * @exception LinkLayerException
	 *                Thrown if the close listener fails
	 */
	public void closeConnection(LinkLayerConnection connection)
			throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}

			PhysicalConnection phyConnection = connectionToNeighbourMap
					.get(connection);
			// An unknown or already closed connection is ignored, so closing twice is a no-op.
			if (phyConnection == null) {
				return;
			}
			Descriptor descriptor = connectionToDescriptorMap.get(connection);
			List<LinkLayerConnection> connectionList = descriptorToConnectionMap
					.get(descriptor);
			connectionList.remove(connection);
			connectionToDescriptorMap.remove(connection);
			connectionToNeighbourMap.remove(connection);

			connectionList = neighbourToConnectionMap.get(phyConnection);
			connectionList.remove(connection);

			List<PacketListener> listenerList = connectionToMessageListenerMap
					.remove(connection);

			/*
			 * Try flushing information to upper layer if it still remains there
			 */
			if (listenerList.size() == 1) {
				PacketListener listener = listenerList.get(0);
				if (listener instanceof CustomPacketListener) {
					CustomPacketListener customListener = (CustomPacketListener) listener;
					customListener.flushBuffer();
					listenerList.remove(0);
				}
			}
			// The custom listener is dropped regardless of whether it was still in the listener
			// list.
			connectionToCustomMessageListenerMap.remove(connection);

			int count = neighbourToCountMap.get(phyConnection);
			// The count is the number of logical connections on this physical connection, so one
			// or fewer means the connection being closed is the last one. Every map entry for the
			// physical connection is removed before the close listener is called. If the listener
			// throws, the connection is already gone from the database and its slot is already
			// freed.
			if (count <= 1) {
				neighbourToConnectionMap.remove(phyConnection);
				neighbourToCountMap.remove(phyConnection);
				Object connectionObject = neighbourToObjectMap
						.remove(phyConnection);
				// Only outgoing physical connections are counted, matching openConnection, which
				// increments the count only after a successful open. Incoming connections never
				// count against the limit.
				if (!phyConnection.isIncoming()) {
					--numOpenConnections;
				}
				try {
					Log.d("DtnMiddleware",
							"LinkLayerManager: Closing connection to "
									+ phyConnection.getNeighbour());
					closeListener.connectionCloseRequest(
							phyConnection.getNeighbour(),
							phyConnection.isIncoming(), connectionObject);
					Log.d("DtnMiddleware",
							"LinkLayerManager: Closed connection to "
									+ phyConnection.getNeighbour());
				} catch (Exception e) {
					throw new LinkLayerException(
							"Link layer's close listener threw an exception", e);
				}
			} else {
				// Other logical connections still use this physical connection, so it stays open.
				neighbourToCountMap.put(phyConnection, count - 1);
			}
		}
	}

	/**
	 * Gets the object identifying the physical connection corresponding to a
	 * given link layer connection.
	 * 
	 * @param connection
	 *            Logical link layer connection for which the <code>Object</code>
	 *            identifying the corresponding physical connection to be
	 *            returned
	 * 
	 * @return The <code>Object</code> identifying the physical connection
	 *         corresponding to a given logical connection. It is
	 *         <code>null</code> if the given logical connection is not
	 *         present in the database.
	 */
	public Object getConnectionObject(LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			PhysicalConnection phyConnection = connectionToNeighbourMap
					.get(connection);
			if (phyConnection == null) {
				return null;
			}
			return neighbourToObjectMap.get(phyConnection);
		}
	}

	/**
	 * Gets the descriptor to which a given link layer connection belongs.
	 * 
	 * @param connection
	 *            Logical link layer connection whose descriptor is to be
	 *            returned
	 * 
	 * @return The descriptor to which the given logical connection belongs. It
	 *         is <code>null</code> if the given logical link layer connection
	 *         is not present in the database.
	 */
	public Descriptor getDescriptor(LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			return connectionToDescriptorMap.get(connection);
		}
	}

	/**
	 * Gets the upper layer ID corresponding to the descriptor corresponding to
	 * a given link layer connection.
	 * 
	 * @param connection
	 *            Logical link layer connection for which the upper layer ID of
	 *            the upper layer corresponding to which the given logical
	 *            connection is to be returned
	 * @return Upper layer ID of the upper layer corresponding to the given
	 *         logical connection. It is <code>null</code> if either the given
	 *         logical link layer connection is not present in the database or
	 *         there exists no corresponding upper layer.
	 */
	public String getUpperLayerID(LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Descriptor descriptor = connectionToDescriptorMap.get(connection);
			if (descriptor == null) {
				return null;
			}
			return descriptorToUpperLayerMap.get(descriptor);
		}
	}

	/**
	 * Gets the address of the neighbour of the given link layer connection.
	 * 
	 * @param connection
	 *            Logical link layer connection for which the neighbour's
	 *            address is to be returned
	 * 
	 * @return Address of the neighbour. It is <code>null</code> if the given
	 *         logical link layer connection is not present in the database.
	 */
	public String getDestinationAddress(LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			PhysicalConnection phyConnection = connectionToNeighbourMap
					.get(connection);
			if (phyConnection == null) {
				return null;
			}
			return phyConnection.getNeighbour();
		}
	}

	/**
	 * Checks if the given link layer connection is an incoming connection.
	 * 
	 * @param connection
	 *            Logical link layer connection to make a check for whether the
	 *            connection is incoming or otherwise
	 * @return <code>TRUE</code> if the connection is incoming, and otherwise
	 *         <code>FALSE</code>. It is <code>null</code> if the given link
	 *         layer connection is not present in the database.
	 */
	public Boolean isIncoming(LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			PhysicalConnection phyConnection = connectionToNeighbourMap
					.get(connection);
			if (phyConnection == null) {
				return null;
			}
			// The result is a Boolean, so that null can mean the connection is unknown.
			return new Boolean(phyConnection.isIncoming());
		}
	}

	/**
	 * Add a new listener for messages received over the given link layer
	 * connection. Adding a listener already present has no effect.
	 * 
	 * A packet listener is added at the end of the list of packet listeners
	 * for the link layer connection. Messages buffered before the first
	 * listener is added are delivered to it.
	 * 
	 * @param connection
	 *            Connection associated with a physical connection between the
	 *            upper layer and a neighbour
	 * @param listener
	 *            Listener for messages received over the given link layer
	 *            connection
	 * @exception LinkLayerException
	 *                Thrown if the given connection does not exist presently
	 *                because, probably, it might have been closed
	 */
	public void addMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException {

		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<PacketListener> listenerList = connectionToMessageListenerMap
					.get(connection);
			// A missing list means the connection was closed or never existed. closeConnection
			// removes this entry.
			if (listenerList == null) {
				throw new LinkLayerException("Link layer connection does not exist");
			}
			// Duplicates are detected with equals, so adding a listener that is already present
			// changes nothing.
			for (PacketListener packetListener : listenerList) {
				if (packetListener.equals(listener)) {
					return;
				}
			}
			CustomPacketListener customListener = connectionToCustomMessageListenerMap
					.get(connection);

			/*
			 * Messages received before this call are buffered by the custom
			 * listener. Register the new listener with it so that the buffered
			 * messages are flushed to the new recipient.
			 */
			customListener.addUpperLayerListener(listener);

			// A single-entry list holding the custom listener means no upper layer listener was
			// added yet. Once the buffer is flushed, the custom listener is taken out of the list,
			// so later messages go straight to the upper layer listeners. If the single entry is
			// an upper layer listener, nothing is flushed and the new listener is simply appended.
			if (listenerList.size() == 1) {
				PacketListener customListenerObject = listenerList.get(0);
				if (customListenerObject instanceof CustomPacketListener) {
					customListener.flushBuffer();
					listenerList.remove(0);
				}
			}
			listenerList.add(listener);
		}
	}

	/**
	 * Remove a given previously added listener for messages received over a
	 * link layer connection.
	 * 
	 * @param connection
	 *            Connection associated with a physical connection between the
	 *            upper layer and a neighbour
	 * @param listener
	 *            Previously added listener which is to be removed
	 * @exception LinkLayerException
	 *                Thrown if the given connection does not exist presently
	 *                because, probably, it might have been closed
	 */
	public void removeMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<PacketListener> listenerList = connectionToMessageListenerMap
					.get(connection);
			if (listenerList == null) {
				throw new LinkLayerException("Link layer connection does not exist");
			}
			// Removing a listener that was never added is harmless for both lists.
			listenerList.remove(listener);
			CustomPacketListener customListener = connectionToCustomMessageListenerMap
					.get(connection);

			// The listener is removed from both lists so that flushBuffer never delivers to a
			// listener the caller has removed.
			customListener.removeUpperLayerListener(listener);

			// Fall back to buffering once no upper layer listener remains
			if (listenerList.size() == 0) {
				listenerList.add(customListener);
			}
		}
	}

	/**
	 * Adds a listener for connection open and close indications for a given
	 * descriptor. Adding a listener already present has no effect.
	 * 
	 * @param descriptor
	 *            Descriptor of the link layer for which a listener is to be
	 *            added
	 * @param listener
	 *            Listener for connection open and close indications
	 * @exception LinkLayerException
	 *                Thrown if the given descriptor does not exist
	 */
	public void addConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<LinkLayerConnectionListener> listenerList = descriptorToConnectionListenerMap
					.get(descriptor);
			if (listenerList == null) {
				throw new LinkLayerException("Descriptor does not exist");
			}
			// Duplicates are detected with equals, so a listener appears at most once per
			// descriptor.
			for (LinkLayerConnectionListener connectionListener : listenerList) {
				if (connectionListener.equals(listener)) {
					return;
				}
			}
			listenerList.add(listener);
		}
	}

	/**
	 * Remove a previously added listener for connection open and close
	 * indications.
	 * 
	 * @param descriptor
	 *            Descriptor representing a link layer
	 * @param listener
	 *            Listener to be removed
	 * @exception LinkLayerException
	 *                Thrown if the given descriptor does not exist
	 */
	public void removeConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<LinkLayerConnectionListener> listenerList = descriptorToConnectionListenerMap
					.get(descriptor);
			if (listenerList == null) {
				throw new LinkLayerException("Descriptor does not exist");
			}
			listenerList.remove(listener);
		}
	}

	/**
	 * Get the list of upper layer connection listeners for a given link layer.
	 * 
	 * @param descriptor
	 *            Descriptor representing a link layer
	 * @return List of connection listeners for a link layer. It is empty if it
	 *         did not exist when this method was called.
	 */
	public List<LinkLayerConnectionListener> getConnectionListenerList(
			Descriptor descriptor) {
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			List<LinkLayerConnectionListener> listenerList = descriptorToConnectionListenerMap
					.get(descriptor);
			if (listenerList == null) {
				return new LinkedList<LinkLayerConnectionListener>();
			} else {
				// A copy is returned so callers can iterate and call listeners without holding the
				// manager lock.
				return new LinkedList<LinkLayerConnectionListener>(listenerList);
			}
		}
	}

	/**
	 * Get the list of upper layer connection listeners for a given link layer
	 * corresponding to an upper layer ID.
	 * 
	 * @param upperLayerID
	 *            Upper layer ID of the upper layer whose connection listeners
	 *            are to be returned
	 * @return List of upper layer connection listeners for a given upper layer
	 *         ID. It is empty if no descriptor for the upper layer ID exists
	 *         when this method was called.
	 */
	public List<LinkLayerConnectionListener> getConnectionListenerList(
			String upperLayerID) {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Descriptor descriptor = upperLayerToDescriptorMap.get(upperLayerID);
			if (descriptor == null) {
				return new LinkedList<LinkLayerConnectionListener>();
			}
			List<LinkLayerConnectionListener> listenerList = descriptorToConnectionListenerMap
					.get(descriptor);
			// The list is never null here, because every registered descriptor has one.
			return new LinkedList<LinkLayerConnectionListener>(listenerList);
		}
	}

	/**
	 * Gets the link layer connection for an upper layer that multiplexes over
	 * a physical connection to a neighbour.
	 * 
	 * @param upperLayerID
	 *            Upper layer ID corresponding to an upper layer
	 * @param neighbour
	 *            Neighbour of the physical connection
	 * @param isIncoming
	 *            Indicates if the connection is an incoming or an outgoing one
	 * @return The link layer connection for a given upper layer to a given
	 *         neighbour and direction. It is <code>null</code> if the upper
	 *         layer ID does not exist in the database, there is no physical
	 *         connection to the neighbour or that physical connection does not
	 *         multiplex this upper layer's link layer connection.
	 */
	public LinkLayerConnection getLinkLayerConnection(String upperLayerID,
			String neighbour, boolean isIncoming) {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}
		if (neighbour == null) {
			throw new NullPointerException(
					"Neighbour's address cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Descriptor descriptor = upperLayerToDescriptorMap.get(upperLayerID);
			if (descriptor == null) {
				return null;
			}
			// The direction is part of the key, so an outgoing connection is not found when an
			// incoming one is requested, and the other way round.
			PhysicalConnection phyConnection = new PhysicalConnection(
					neighbour, isIncoming);
			List<LinkLayerConnection> connectionList = neighbourToConnectionMap
					.get(phyConnection);

			if (connectionList == null) {
				return null;
			}
			for (LinkLayerConnection logConnection : connectionList) {
				if (connectionToDescriptorMap.get(logConnection).equals(
						descriptor)) {
					return logConnection;
				}
			}
			return null;
		}
	}

	/**
	 * Gets a new list of message listeners interested in receiving messages on
	 * a given link layer connection.
	 * 
	 * @param connection
	 *            Link layer connection for which the message listeners are to
	 *            be returned
	 * @return The new list of message listeners interested in receiving
	 *         messages on a given link layer connection. It is empty if the
	 *         given link layer connection does not exist in the database.
	 */
	public List<PacketListener> getMessageListenerList(
			LinkLayerConnection connection) {
		if (connection == null) {
			throw new NullPointerException("Link layer connection cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			// A copy is returned so callers can deliver messages outside the lock while listeners
			// are added or removed concurrently.
			List<PacketListener> listenerListCopy = new LinkedList<PacketListener>();
			List<PacketListener> listenerList = connectionToMessageListenerMap
					.get(connection);
			if (listenerList != null) {
				listenerListCopy.addAll(listenerList);
			}
			return listenerListCopy;
		}
	}

	/**
	 * Reports an incoming connection from a neighbour for a given upper layer.
	 * If there is already an incoming logical connection between the upper
	 * layer and the neighbour, that logical connection is returned. Otherwise
	 * a new one is created on the incoming physical connection, which is
	 * recorded with the given object if it does not exist yet.
	 * 
	 * @param upperLayerID
	 *            Upper layer ID corresponding to the upper layer of the
	 *            connection
	 * @param neighbour
	 *            Neighbour from whom the connection was received
	 * @param connectionObject
	 *            Object identifying the incoming physical connection. It is
	 *            passed to the close listener when the physical connection is
	 *            closed.
	 * @return The new or existing incoming link layer connection. It is
	 *         <code>null</code> if the upper layer ID does not exist in the
	 *         database.
	 * @exception LinkLayerException
	 *                Thrown if the link layer could not be opened
	 */
	public LinkLayerConnection createIncomingConnection(String upperLayerID,
			String neighbour, Object connectionObject)
			throws LinkLayerException {
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID "
					+ " cannot be null");
		}
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}
		synchronized (this) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			Descriptor descriptor = upperLayerToDescriptorMap.get(upperLayerID);
			if (descriptor == null) {
				return null;
			}
			PhysicalConnection phyConnection = new PhysicalConnection(
					neighbour, true);
			List<LinkLayerConnection> connectionList = neighbourToConnectionMap
					.get(phyConnection);

			// The connection object is recorded only when the incoming physical connection is
			// first seen. Objects passed on later calls for the same neighbour are ignored. No
			// limit is checked here and numOpenConnections is not changed.
			if (connectionList == null) {
				connectionList = new LinkedList<LinkLayerConnection>();
				neighbourToConnectionMap.put(phyConnection, connectionList);
				neighbourToCountMap.put(phyConnection, 0);
				neighbourToObjectMap.put(phyConnection, connectionObject);
			} else {
				// As in openConnection, each upper layer gets at most one logical connection per
				// physical connection.
				for (LinkLayerConnection logConnection : connectionList) {
					if (connectionToDescriptorMap.get(logConnection).equals(
							descriptor)) {
						return logConnection;
					}
				}
			}
			LinkLayerConnection logConnection = new LinkLayerConnection(
					cookieGenerator.getCookie());
			descriptorToConnectionMap.get(descriptor).add(logConnection);
			connectionToDescriptorMap.put(logConnection, descriptor);
			connectionToNeighbourMap.put(logConnection, phyConnection);
			neighbourToConnectionMap.get(phyConnection).add(logConnection);

			CustomPacketListener customListener = new CustomPacketListener();
			connectionToCustomMessageListenerMap.put(logConnection,
					customListener);

			/*
			 * Buffer all packets at this temporary listener until some upper
			 * layer specific packet listener is added. The reason being, the
			 * upper layer may add a packet listener after some of the packets
			 * have been received.
			 */
			List<PacketListener> listenerList = new LinkedList<PacketListener>();
			listenerList.add(customListener);
			connectionToMessageListenerMap.put(logConnection, listenerList);

			int count = neighbourToCountMap.get(phyConnection);
			neighbourToCountMap.put(phyConnection, count + 1);
			return logConnection;
		}
	}

	/**
	 * Stores the neighbour reported by a link layer in its database.
	 * 
	 * @param neighbour
	 *            Neighbour reported by a link layer
	 */
	public void addNeighbour(String neighbour) {
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}
		// The neighbour list is guarded by its own monitor, separate from the manager lock that
		// guards the connection maps.
		synchronized (neighbourList) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			// Duplicates are detected with equals, so each neighbour appears at most once.
			if (neighbourList.contains(neighbour)) {
				return;
			}
			neighbourList.add(neighbour);
		}
	}

	/**
	 * Removes a neighbour from its database.
	 * 
	 * @param neighbour
	 *            Neighbour to be removed from the database
	 */
	public void removeNeighbour(String neighbour) {
		if (neighbour == null) {
			throw new NullPointerException("Neighbour's address cannot be null");
		}
		synchronized (neighbourList) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			neighbourList.remove(neighbour);
		}
	}

	/**
	 * Gets the list of neighbours as reported by the link layers.
	 * 
	 * @return The list of neighbours as reported by the link layers
	 */
	public List<String> getNeighbourList() {
		synchronized (neighbourList) {
			if (isDiscarded) {
				throw new IllegalStateException("Manager has been discarded");
			}
			// A copy is returned so the caller never iterates over the guarded list.
			return new LinkedList<String>(neighbourList);
		}
	}

	/**
	 * Packet listener created for every link layer connection. It buffers
	 * received messages until an upper layer listener is registered with it
	 * and forwards them to the registered upper layer listeners.
	 */
	private class CustomPacketListener implements PacketListener {
		/** List of received messages */
		private List<ReceivedMessage> receiveBuffer;

		/** Upper layer listeners to which received messages are forwarded. */
		private List<PacketListener> upperLayerListenerList;

		/** Initialise the listener */
		public CustomPacketListener() {
			receiveBuffer = new LinkedList<ReceivedMessage>();
			upperLayerListenerList = new LinkedList<PacketListener>();
		}

		/** A received message waiting to be delivered to the upper layer. */
		private class ReceivedMessage {

			/** The address of the source of this message. */
			public String source;

			/** Address of the destination as specified by the source. */
			public String destination;

			/** The link layer message received. */
			public DtnMessage message;

			/** The link layer connection the message was received on. */
			public LinkLayerConnection connection;

			/** Create a ReceivedMessage object. */
			public ReceivedMessage(String source, String destination,
					DtnMessage message, LinkLayerConnection connection) {
				this.source = source;
				this.destination = destination;
				this.message = message;
				this.connection = connection;
			}
		}

		public void addUpperLayerListener(PacketListener listener) {
			// The buffer and listener list are guarded by the manager's own lock, not by this
			// object. Buffering and flushing are therefore serialised with every manager operation
			// on the maps.
			synchronized (LinkLayerManager.this) {
				upperLayerListenerList.add(listener);
			}
		}

		public void removeUpperLayerListener(PacketListener listener) {
			synchronized (LinkLayerManager.this) {
				upperLayerListenerList.remove(listener);
			}
		}

		/**
		 * Buffers a received message and, if any upper layer listener is
		 * registered, flushes the buffer to the upper layer listeners.
		 * 
		 * @param source
		 *            Address of the source of the message
		 * @param destination
		 *            Address of the destination of the message
		 * @param message
		 *            The message received on the connection
		 * @param connection
		 *            Link layer connection on which the message was received
		 */
		public void onMessageReceived(String source, String destination,
				DtnMessage message, LinkLayerConnection connection) {
			synchronized (LinkLayerManager.this) {
				receiveBuffer.add(new ReceivedMessage(source, destination,
						message, connection));
				// The message is always buffered first. It is delivered at once only if an upper
				// layer listener is registered; otherwise it waits for addMessageListener.
				if (upperLayerListenerList.size() > 0) {
					flushBuffer();
				}
			}
		}

		/**
		 * Invokes the upper layer listeners for all buffered messages and
		 * clears the buffer. Buffered messages are dropped if no upper layer
		 * listener is registered.
		 */
		public void flushBuffer() {
			synchronized (LinkLayerManager.this) {
				if (upperLayerListenerList.size() > 0) {
					// Upper layer listeners are called while the manager lock is held. A listener
					// may call back into the manager on the same thread, because the lock is
					// reentrant.
					for (ReceivedMessage receivedMessage : receiveBuffer) {
						for (PacketListener upperLayerListener : upperLayerListenerList) {
							try {
								upperLayerListener.onMessageReceived(
										receivedMessage.source,
										receivedMessage.destination,
										receivedMessage.message,
										receivedMessage.connection);
							} catch (Exception e) {
								Log.e("DtnMiddleware",
										"Message listener threw exception", e);
								
							}
						}
					}
				}
				// The buffer is cleared whether or not anything was delivered. With no upper layer
				// listener registered, the buffered messages are dropped.
				receiveBuffer.clear();
			}
		}
	}

	/** Physical connection to a neighbour in a given direction. */
	private class PhysicalConnection {
		/** The address of the neighbour for this connection. */
		private String neighbour;

		/** Indicates whether a physical connection is incoming or outgoing. */
		private boolean incoming;

		/** Create a PhysicalConnection object. */
		public PhysicalConnection(String neighbour, boolean incoming) {
			this.neighbour = neighbour;
			this.incoming = incoming;
		}

		/** Return the address of the neighbour for this connection. */
		public String getNeighbour() {
			return neighbour;
		}

		/** Return whether a physical connection is incoming or outgoing. */
		public boolean isIncoming() {
			return incoming;
		}

		/** Return the hash code for this object. */
		public int hashCode() {
			// This XORs the neighbour's hash with Boolean's fixed hashes, 1231 for true and 1237
			// for false. For example, a neighbour hashing to 0 gives 1231 when incoming and 1237
			// when outgoing. The neighbour must be non-null; every caller checks this before
			// building the key.
			return neighbour.hashCode() ^ new Boolean(incoming).hashCode();
		}

		/**
		 * Compare two objects of class Physical Connection for their equality.
		 */
		public boolean equals(Object otherObject) {
			if (this == otherObject) {
				return true;
			}
			if (otherObject == null) {
				return false;
			}
			if (!getClass().equals(otherObject.getClass())) {
				return false;
			}
			PhysicalConnection other = (PhysicalConnection) otherObject;
			return incoming == other.incoming
					&& neighbour.equals(other.neighbour);
		}
	}

	/**
	 * Cookie generator for assigning cookies to descriptors and logical
	 * connections.
	 */
	private class CookieGenerator {

		/** The cookie to be generated next. Cookies are generated in sequence. */
		private int nextCookie;

		/** Creates the cookie generator object with a random first cookie. */
		public CookieGenerator() {
			// Math.random() is in [0, 1), so the first cookie lies in 1..Integer.MAX_VALUE. The
			// cast truncates toward zero, which keeps the top value within range.
			nextCookie = (int) (1 + Math.random() * Integer.MAX_VALUE);
		}

		/** Returns the next cookie. */
		public synchronized int getCookie() {
			int cookie = nextCookie;
			// Incrementing Integer.MAX_VALUE would overflow to a negative value. Instead, the
			// sequence continues at 1, so cookies stay positive and never zero. For example,
			// MAX_VALUE is returned and the next call returns 1.
			if (nextCookie == Integer.MAX_VALUE) {
				nextCookie = 1;// wrap around to positive values only
			} else {
				++nextCookie;
			}
			return cookie;
		}
	}

	/**
	 * A flag indicating whether this object has been discarded. After this
	 * object has been discarded, calling any method of this class on it will
	 * cause an exception to be thrown. All references to objects used by this
	 * object are released.
	 */
	private boolean isDiscarded;

	/** A cookie generator for generating distinct cookies for this object. */
	private CookieGenerator cookieGenerator;

	/** Discards this object after removing all descriptors. */
	public void discard() {
		synchronized (this) {
			// A repeated discard returns quietly instead of throwing, so the finalize call after
			// an explicit discard is harmless.
			if (isDiscarded) {
				return;
			}
			// getDescriptorList and removeDescriptor take the manager lock again. This works
			// because the lock is reentrant, and they still pass their discard check because
			// isDiscarded is not yet set.
			try {
				List<Descriptor> descriptorList = getDescriptorList();
				for (Descriptor descriptor : descriptorList) {
					removeDescriptor(descriptor);
				}
			} catch (Exception e) {
				Log.e("DtnMiddleware",
						"LinkLayerManager: Exception while discarding", e);
			} finally {
				isDiscarded = true;
				cookieGenerator = null;
				descriptorToUpperLayerMap = null;
				upperLayerToDescriptorMap = null;
				descriptorToConnectionListenerMap = null;
				descriptorToConnectionMap = null;
				connectionToDescriptorMap = null;
				connectionToNeighbourMap = null;
				neighbourToConnectionMap = null;
				neighbourToCountMap = null;
				neighbourToObjectMap = null;
				connectionToMessageListenerMap = null;
				connectionToCustomMessageListenerMap = null;
				// The neighbour calls lock the list itself, so it is emptied, not set to null, and
				// they find isDiscarded set and throw IllegalStateException.
				synchronized (neighbourList) {
					neighbourList.clear();
				}
				openListener = null;
				closeListener = null;
			}
		}
	}

	/**
	 * Discards this object before it is garbage collected.
	 * 
	 * @throws Throwable
	 *             The finalize method is declared as throwing an arbitrary
	 *             Throwable.
	 */
	protected void finalize() throws Throwable {
		// The superclass finalize runs even if discard throws.
		try {
			discard();
		} finally {
			super.finalize();
		}
	}
}
