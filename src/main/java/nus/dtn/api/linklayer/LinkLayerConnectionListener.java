package nus.dtn.api.linklayer;

import java.util.List;

import nus.dtn.util.DtnMessage;

/** Told of a connection that a neighbour opened to an upper layer, with its first message. */
public interface LinkLayerConnectionListener {
	public void onConnectionEvent(LinkLayerConnection connection,
			List<String> neighbours, DtnMessage firstMessage);
}
