package nus.dtn.api.linklayer;

/** Told, across processes, when a neighbour comes into (true) or goes out of (false) reach. */
interface NeighbourAidlListener {
	void onNeighbourEvent(String neighbour, boolean connectionStatus);
}
