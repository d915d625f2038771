package nus.dtn.api.linklayer;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionAidlListener;
import nus.dtn.api.linklayer.NeighbourAidlListener;
import nus.dtn.api.linklayer.PacketAidlListener;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * A link layer as other processes call it (see LinkLayerStub and LinkLayerProxy). Every call
 * reports through status: 0 on success, 1 for bad arguments, a stopped link layer or link
 * layer errors, -1 for unexpected exceptions.
 */
interface LinkLayerAidlInterface {
	Descriptor getDescriptor(String upperLayerID, IBinder yourBinder, out ErrorCode status);

	void releaseDescriptor(in Descriptor descriptor, out ErrorCode status);

	void addNeighbourListener(NeighbourAidlListener aidlListener, out ErrorCode status);

	void removeNeighbourListener(NeighbourAidlListener aidlListener, out ErrorCode status);

	List<String> getNeighbourList(out ErrorCode status);

	String getMyAddress(out ErrorCode status);

	String getBroadcastAddress(out ErrorCode status);

	boolean areConnectionsReliable(out ErrorCode status);

	LinkLayerConnection openConnection(in Descriptor descriptor, String neighbour,
			out ErrorCode status);

	void closeConnection(in LinkLayerConnection connection, out ErrorCode status);

	void sendMessage(in LinkLayerConnection connection, in DtnMessage message, String neighbour,
			in Bundle parameters, out ErrorCode status);

	ReceivedMessage receiveMessage(in LinkLayerConnection connection, int timeout,
			out ErrorCode status);

	void addMessageListener(in LinkLayerConnection connection, PacketAidlListener aidlListener,
			out ErrorCode status);

	void removeMessageListener(in LinkLayerConnection connection,
			PacketAidlListener aidlListener, out ErrorCode status);

	void addConnectionListener(in Descriptor descriptor,
			LinkLayerConnectionAidlListener aidlListener, out ErrorCode status);

	void removeConnectionListener(in Descriptor descriptor,
			LinkLayerConnectionAidlListener aidlListener, out ErrorCode status);
}
