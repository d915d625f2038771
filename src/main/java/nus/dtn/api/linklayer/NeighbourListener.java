package nus.dtn.api.linklayer;

/** Told when a neighbour comes into (true) or goes out of (false) reach. */
public interface NeighbourListener {
	public void onNeighbourEvent(String neighbour, boolean connectionStatus);
}
