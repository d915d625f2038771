package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerProxy;
import nus.dtn.api.linklayer.LinkLayerStub;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.InProcessMiddleware;
import standin.Medium;
import standin.MediumNode;

/**
 * Two nodes on an in-memory medium. On each, the host (a middleware stand-in) runs a link layer
 * stand-in registered through a LinkLayerStub, and an upper layer uses a LinkLayerProxy that
 * finds that link layer by itself. A opens a connection to B and sends two messages: B is told
 * of the connection with the first and receives the second.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkLayerExample {

	@Test
	public void twoNodesTalk() throws Exception {
		// The host's part: a medium, and on each node a middleware with a link layer in it.
		Medium medium = new Medium("ff:ff");
		InProcessMiddleware middlewareA = new InProcessMiddleware();
		InProcessMiddleware middlewareB = new InProcessMiddleware();
		MediumNode nodeA = new MediumNode(medium, "A", 4);
		MediumNode nodeB = new MediumNode(medium, "B", 4);
		LinkLayerStub stubA = new LinkLayerStub(middlewareA.getContext("radio.jar"), nodeA);
		LinkLayerStub stubB = new LinkLayerStub(middlewareB.getContext("radio.jar"), nodeB);
		nodeB.join();

		// The upper layer on B waits for connections and neighbours.
		LinkLayerProxy proxyB = new LinkLayerProxy(middlewareB);
		Descriptor routerB = proxyB.getDescriptor("router");
		final LinkLayerConnection[] fromA = new LinkLayerConnection[1];
		final CountDownLatch connected = new CountDownLatch(1);
		proxyB.addConnectionListener(routerB, (connection, neighbours, firstMessage) -> {
			System.out.println("B: " + connection + " from " + neighbours + ", first message '"
					+ new String(firstMessage.getContent()) + "'");
			fromA[0] = connection;
			connected.countDown();
		});
		proxyB.addNeighbourListener((neighbour, inReach) -> System.out
				.println("B: neighbour " + neighbour + (inReach ? " in reach" : " gone")));
		nodeA.join();

		// The upper layer on A looks around, opens a connection to B and sends two messages.
		LinkLayerProxy proxyA = new LinkLayerProxy(middlewareA);
		Descriptor routerA = proxyA.getDescriptor("router");
		System.out.println("A: address " + proxyA.getMyAddress() + ", neighbours "
				+ proxyA.getNeighbourList() + ", broadcast " + proxyA.getBroadcastAddress()
				+ ", reliable " + proxyA.areConnectionsReliable());
		LinkLayerConnection toB = proxyA.openConnection(routerA, "B");
		proxyA.sendMessage(toB, new DtnMessage("hello".getBytes()), "B", null);
		proxyA.sendMessage(toB, new DtnMessage("second".getBytes()), "B", null);
		System.out.println("A: sent two messages on " + toB);

		// B takes the second message with receiveMessage.
		assertTrue(connected.await(5, TimeUnit.SECONDS));
		ReceivedMessage received = proxyB.receiveMessage(fromA[0], 5000);
		String text = new String(received.getMessage().getContent());
		System.out.println("B: received '" + text + "' from " + received.getSource() + " on "
				+ received.getConnection());
		assertEquals("second", text);

		proxyA.discard();
		proxyB.discard();
		stubA.discard();
		stubB.discard();
		System.out.println("Discarded the proxies and the stubs");
	}
}
