/*
 * Stand-in for a link layer implementation, the component code that drives a radio: a node on
 * an in-memory Medium. It keeps all its bookkeeping in a real LinkLayerManager. It has no
 * receive of its own, so that LinkLayerStub's default receive runs.
 */
package standin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionListener;
import nus.dtn.api.linklayer.LinkLayerException;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.api.linklayer.LinkLayerManager;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.api.linklayer.PacketListener;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

public class MediumNode implements LinkLayerInterface {

	private final Medium medium;
	private final String address;
	private final LinkLayerManager manager;
	private final List<NeighbourListener> neighbourListeners = new CopyOnWriteArrayList<NeighbourListener>();

	/** Creates a node with an address, not yet on the medium, and a limit of open connections. */
	public MediumNode(final Medium medium, String address, int maxOpenConnections) {
		this.medium = medium;
		this.address = address;
		manager = new LinkLayerManager(maxOpenConnections);
		manager.setOpenListener(new LinkLayerManager.OnOpenListener() {
			public Object connectionOpenRequest(String neighbour) throws LinkLayerException {
				MediumNode peer = medium.getNode(neighbour);
				if (peer == null) {
					throw new LinkLayerException(neighbour + " is not on the medium");
				}
				return peer;
			}
		});
		manager.setCloseListener(new LinkLayerManager.OnCloseListener() {
			public void connectionCloseRequest(String neighbour, boolean isIncoming,
					Object connectionObject) {
				// The medium keeps no link between two nodes: ending one frees nothing.
			}
		});
	}

	/** Puts this node on the medium: it and every other node learn of each other. */
	public void join() {
		for (MediumNode other : medium.add(this)) {
			other.neighbourChanged(address, true);
			neighbourChanged(other.address, true);
		}
	}

	/** Takes this node off the medium: it and every other node forget each other. */
	public void leave() {
		for (MediumNode other : medium.remove(this)) {
			other.neighbourChanged(address, false);
			neighbourChanged(other.address, false);
		}
	}

	private void neighbourChanged(String neighbour, boolean inReach) {
		if (inReach) {
			manager.addNeighbour(neighbour);
		} else {
			manager.removeNeighbour(neighbour);
		}
		for (NeighbourListener listener : neighbourListeners) {
			listener.onNeighbourEvent(neighbour, inReach);
		}
	}

	public Descriptor getDescriptor(String upperLayerID) throws LinkLayerException {
		if (!manager.addDescriptor(upperLayerID)) {
			throw new LinkLayerException(upperLayerID + " already has a descriptor");
		}
		return manager.getDescriptor(upperLayerID);
	}

	public void releaseDescriptor(Descriptor descriptor) {
		manager.removeDescriptor(descriptor);
	}

	public void addNeighbourListener(NeighbourListener listener) {
		if (!neighbourListeners.contains(listener)) {
			neighbourListeners.add(listener);
		}
	}

	public void removeNeighbourListener(NeighbourListener listener) {
		neighbourListeners.remove(listener);
	}

	public List<String> getNeighbourList() {
		return manager.getNeighbourList();
	}

	public String getMyAddress() {
		return address;
	}

	public String getBroadcastAddress() {
		return medium.getBroadcastAddress();
	}

	public boolean areConnectionsReliable() {
		return true;
	}

	public LinkLayerConnection openConnection(Descriptor descriptor, String neighbour)
			throws LinkLayerException {
		return manager.openConnection(descriptor, neighbour);
	}

	public void closeConnection(LinkLayerConnection connection) throws LinkLayerException {
		manager.closeConnection(connection);
	}

	/** Delivers the message to the neighbour, on its incoming connection for the same upper layer. */
	public void sendMessage(LinkLayerConnection connection, DtnMessage message, String neighbour,
			Map<String, String> parameters) throws LinkLayerException {
		String upperLayerID = manager.getUpperLayerID(connection);
		if (upperLayerID == null) {
			throw new LinkLayerException("Connection does not exist");
		}
		MediumNode peer = medium.getNode(neighbour);
		if (peer == null) {
			throw new LinkLayerException(neighbour + " is not on the medium");
		}
		peer.deliver(upperLayerID, address, neighbour, message);
	}

	private void deliver(String upperLayerID, String source, String destination,
			DtnMessage message) throws LinkLayerException {
		boolean isNew = manager.getLinkLayerConnection(upperLayerID, source, true) == null;
		LinkLayerConnection connection = manager.createIncomingConnection(upperLayerID, source,
				null);
		if (connection == null) {
			return; // no such upper layer on this node: the message is lost
		}
		if (isNew) {
			for (LinkLayerConnectionListener listener : manager
					.getConnectionListenerList(upperLayerID)) {
				listener.onConnectionEvent(connection, Collections.singletonList(source), message);
			}
		} else {
			for (PacketListener listener : manager.getMessageListenerList(connection)) {
				listener.onMessageReceived(source, destination, message, connection);
			}
		}
	}

	public ReceivedMessage receiveMessage(LinkLayerConnection connection, int timeout) {
		throw new UnsupportedOperationException("No receive of its own: the stub's default runs");
	}

	public void addMessageListener(LinkLayerConnection connection, PacketListener listener)
			throws LinkLayerException {
		manager.addMessageListener(connection, listener);
	}

	public void removeMessageListener(LinkLayerConnection connection, PacketListener listener)
			throws LinkLayerException {
		manager.removeMessageListener(connection, listener);
	}

	public void addConnectionListener(Descriptor descriptor, LinkLayerConnectionListener listener)
			throws LinkLayerException {
		manager.addConnectionListener(descriptor, listener);
	}

	public void removeConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException {
		manager.removeConnectionListener(descriptor, listener);
	}
}
