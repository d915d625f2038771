package nus.dtn.api.linklayer;

import nus.dtn.util.DtnMessage;

/** Told of each message received on a link layer connection. */
public interface PacketListener {
	public void onMessageReceived(String source, String destination,
			DtnMessage message, LinkLayerConnection connection);
}
