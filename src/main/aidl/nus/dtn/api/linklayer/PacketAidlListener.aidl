package nus.dtn.api.linklayer;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.util.DtnMessage;

/** Told, across processes, of each message received on a link layer connection. */
interface PacketAidlListener {
	void onMessageReceived(String source, String destination, in DtnMessage message,
			in LinkLayerConnection connection);
}
