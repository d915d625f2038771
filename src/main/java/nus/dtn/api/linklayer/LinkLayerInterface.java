package nus.dtn.api.linklayer;

import java.util.List;
import java.util.Map;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * What a link layer offers its upper layers: descriptors, neighbours, logical
 * connections, and messages sent and received on them.
 */
public interface LinkLayerInterface {
	/** Registers an upper layer and returns its descriptor. */
	public Descriptor getDescriptor(String upperLayerID)
			throws LinkLayerException;

	/** Removes an upper layer with its connections and listeners. */
	public void releaseDescriptor(Descriptor descriptor)
			throws LinkLayerException;

	public void addNeighbourListener(NeighbourListener listener)
			throws LinkLayerException;

	public void removeNeighbourListener(NeighbourListener listener)
			throws LinkLayerException;

	/** Returns the addresses of the neighbours in reach. */
	public List<String> getNeighbourList() throws LinkLayerException;

	/** Returns this node's own address. */
	public String getMyAddress() throws LinkLayerException;

	/** Returns the address that reaches every neighbour. */
	public String getBroadcastAddress() throws LinkLayerException;

	/** Tells whether messages on a connection arrive reliably. */
	public boolean areConnectionsReliable() throws LinkLayerException;

	/** Opens a logical connection of an upper layer to a neighbour. */
	public LinkLayerConnection openConnection(Descriptor descriptor,
			String neighbour) throws LinkLayerException;

	public void closeConnection(LinkLayerConnection connection)
			throws LinkLayerException;

	/** Sends a message on a connection to a neighbour; parameters may be null. */
	public void sendMessage(LinkLayerConnection connection,
			DtnMessage message, String neighbour, Map<String, String> parameters)
			throws LinkLayerException;

	/**
	 * Waits up to the timeout (in milliseconds) for a message on a connection;
	 * returns null if none came.
	 */
	public ReceivedMessage receiveMessage(LinkLayerConnection connection,
			int timeout) throws LinkLayerException;

	public void addMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException;

	public void removeMessageListener(LinkLayerConnection connection,
			PacketListener listener) throws LinkLayerException;

	/** Adds a listener told of connections that neighbours open to an upper layer. */
	public void addConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException;

	public void removeConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) throws LinkLayerException;
}
