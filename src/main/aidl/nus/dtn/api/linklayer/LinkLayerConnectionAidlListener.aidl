package nus.dtn.api.linklayer;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.util.DtnMessage;

/** Told, across processes, of a connection that a neighbour opened, with its first message. */
interface LinkLayerConnectionAidlListener {
	void onConnectionEvent(in LinkLayerConnection connection, in List<String> neighbours,
			in DtnMessage firstMessage);
}
