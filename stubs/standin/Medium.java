/*
 * Stand-in for a radio: a shared in-memory medium that link layer stand-ins (MediumNode) join
 * and leave, each under its own address. No real link layer exists here; this plain
 * replacement lets LinkLayerStub and LinkLayerProxy run.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Medium {

	private final String broadcastAddress;
	private final Map<String, MediumNode> nodes = new HashMap<String, MediumNode>();

	/** Creates a medium whose broadcast address is the one given. */
	public Medium(String broadcastAddress) {
		this.broadcastAddress = broadcastAddress;
	}

	/** Returns the address that reaches every node. */
	public String getBroadcastAddress() {
		return broadcastAddress;
	}

	/** Returns the node on the medium with the given address, or null. */
	synchronized MediumNode getNode(String address) {
		return nodes.get(address);
	}

	/** Puts a node on the medium and returns the nodes that were there before it. */
	synchronized List<MediumNode> add(MediumNode node) {
		List<MediumNode> others = new ArrayList<MediumNode>(nodes.values());
		nodes.put(node.getMyAddress(), node);
		return others;
	}

	/** Takes a node off the medium and returns the nodes that stay on it. */
	synchronized List<MediumNode> remove(MediumNode node) {
		nodes.remove(node.getMyAddress());
		return new ArrayList<MediumNode>(nodes.values());
	}
}
