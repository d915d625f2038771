/*
 * Tests of LinkLayerProxy, through which an upper layer reaches a link layer registered in the
 * middleware under LinkLayerAidlInterface's name. Each test uses an in-memory medium with
 * broadcast address "ff:ff" and an in-process middleware. register joins a node to the medium and
 * wraps it in a LinkLayerStub registered with a config name and a "vendor" property. That lets
 * proxies bind dynamically to any provider, statically to a jar loaded on start, or selectively by
 * config name and filter. Other nodes are driven directly through their MediumNode to send to the
 * proxy's node, and Events counts callbacks with a latch and records the threads they arrive on.
 */
package nus.dtn.api.linklayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.InProcessMiddleware;
import standin.Medium;
import standin.MediumNode;

@RunWith(RobolectricTestRunner.class)
public class LinkLayerProxyTest {

	/**
	 * The name stubs register under, used to check whether any link layer is currently registered.
	 */
	private static final String NAME = LinkLayerAidlInterface.class.getName();

	private final Medium medium = new Medium("ff:ff");
	private final InProcessMiddleware middleware = new InProcessMiddleware();
	private final List<LinkLayerProxy> proxies = new ArrayList<LinkLayerProxy>();

	@After
	public void tearDown() {
		for (LinkLayerProxy proxy : proxies) {
			proxy.discard();
		}
	}

	private MediumNode join(String address) {
		// Joining makes the node a neighbour of the nodes already joined. Tests rely on this for
		// getNeighbourList and for "B true" neighbour events.
		MediumNode node = new MediumNode(medium, address, 4);
		node.join();
		return node;
	}

	/** Registers a node's link layer in the test's middleware as a component's stub. */
	private LinkLayerStub register(String address, String componentName, String configName)
			throws Exception {
		// configName names the configuration the service is registered under. vendor=acme is what
		// the filter in selectiveBindingTakesTheConfigNameAndFilter matches.
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("configName", configName);
		properties.put("vendor", "acme");
		return new LinkLayerStub(middleware.getContext(componentName), join(address),
				new ComponentConfiguration(properties));
	}

	/**
	 * Tracked proxies are discarded in tearDown even when a test fails.
	 */
	private LinkLayerProxy track(LinkLayerProxy proxy) {
		proxies.add(proxy);
		return proxy;
	}

	/** Another node's upper layer "router", whose link layer sends to the given address. */
	private LinkLayerConnection sendFrom(MediumNode node, String to, String text)
			throws Exception {
		// The node acts as a link layer with no proxy in between. At the receiving node this
		// reaches upper layer "router" as a new incoming connection carrying the text as its first
		// message.
		Descriptor descriptor = node.getDescriptor("router");
		LinkLayerConnection connection = node.openConnection(descriptor, to);
		node.sendMessage(connection, new DtnMessage(text.getBytes()), to, null);
		return connection;
	}

	/** Counts events and records the threads they came on. */
	private static class Events implements NeighbourListener, LinkLayerConnectionListener,
			PacketListener {
		/**
		 * Released after count events. Events(0) serves as a listener whose events are never
		 * waited for.
		 */
		final CountDownLatch latch;
		/**
		 * Synchronized lists, because callbacks arrive on a thread other than the test's.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
		/**
		 * Volatile so the test thread sees the connection set by the callback thread.
		 */
		volatile LinkLayerConnection connection;

		Events(int count) {
			latch = new CountDownLatch(count);
		}

		private void record(String event) {
			seen.add(event);
			threads.add(Thread.currentThread());
			latch.countDown();
		}

		public void onNeighbourEvent(String neighbour, boolean connectionStatus) {
			record(neighbour + " " + connectionStatus);
		}

		public void onConnectionEvent(LinkLayerConnection connection, List<String> neighbours,
				DtnMessage firstMessage) {
			this.connection = connection;
			record(neighbours + ":" + new String(firstMessage.getContent()));
		}

		public void onMessageReceived(String source, String destination, DtnMessage message,
				LinkLayerConnection connection) {
			record(source + ":" + new String(message.getContent()));
		}

		/**
		 * On timeout the failure message shows the events that did arrive, which helps tell which
		 * callback is missing.
		 */
		void await() throws InterruptedException {
			assertTrue("events " + seen, latch.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void dynamicBindingForwardsEveryCall() throws Exception {
		// Given only the middleware, the proxy finds the single registered link layer by itself,
		// so every call below is answered by node A.
		register("A", "a.jar", "radio");
		join("B");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		Descriptor router = proxy.getDescriptor("router");
		assertTrue(router.getDescriptor() > 0);
		assertEquals("A", proxy.getMyAddress());
		assertEquals("ff:ff", proxy.getBroadcastAddress());
		assertTrue(proxy.areConnectionsReliable());
		assertEquals(Arrays.asList("B"), proxy.getNeighbourList());

		LinkLayerConnection connection = proxy.openConnection(router, "B");
		proxy.sendMessage(connection, new DtnMessage("hi".getBytes()),
				"B", Collections.singletonMap("priority", "high"));
		// A count of zero, because the listener is only added and removed here.
		Events events = new Events(0);
		proxy.addMessageListener(connection, events);
		// Reopening for the same upper layer and neighbour returns the same object.
		assertSame(connection, proxy.openConnection(router, "B"));
		proxy.removeMessageListener(connection, events);
		proxy.addConnectionListener(router, events);
		proxy.removeConnectionListener(router, events);
		proxy.addNeighbourListener(events);
		proxy.removeNeighbourListener(events);
		// Nothing was sent from B, so a receive with a 10 ms timeout gives null.
		assertNull(proxy.receiveMessage(connection, 10));
		proxy.closeConnection(connection);
		// Unlike a repeated close on LinkLayerManager, a second close through the proxy throws.
		assertThrows(LinkLayerException.class, () -> proxy.closeConnection(connection));
		proxy.releaseDescriptor(router);
		// After release, "router" can be registered again and gets a positive descriptor.
		assertTrue(proxy.getDescriptor("router").getDescriptor() > 0);
	}

	@Test
	public void aWaitingReceiveHoldsUpNoOtherCallOrEvent() throws Exception {
		register("A", "a.jar", "radio");
		MediumNode nodeB = join("B");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		Descriptor router = proxy.getDescriptor("router");
		LinkLayerConnection connection = proxy.openConnection(router, "B");
		// The receive blocks for up to three seconds on its own thread. Closing the connection
		// ends it with an exception, which is expected and ignored.
		Thread receiver = new Thread(() -> {
			try {
				proxy.receiveMessage(connection, 3000);
			} catch (LinkLayerException closed) {
			}
		});
		receiver.start();
		// Waiting until the receiver is blocked makes the checks below run while the receive is
		// still waiting.
		Waiting.until(() -> receiver.getState() == Thread.State.TIMED_WAITING);

		Events events = new Events(1);
		// Adding a listener and getting an incoming connection event must both succeed while the
		// receive is blocked.
		proxy.addConnectionListener(router, events);
		sendFrom(nodeB, "A", "hello");
		events.await();
		assertTrue(receiver.isAlive());
		// Closing must wake the blocked receive, which then ends well before the five-second join
		// runs out.
		proxy.closeConnection(connection);
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void staticBindingLoadsTheJarOnStartAndUnloadsItOnDiscard() throws Exception {
		final MediumNode node = join("A");
		// The component is known to the middleware but not loaded, so no interface is registered
		// until the proxy is built with the jar's name.
		middleware.addComponent("radio.jar", context -> new LinkLayerStub(context, node));
		assertNull(middleware.getInterface(NAME, null, null));
		LinkLayerProxy proxy = new LinkLayerProxy(middleware, "radio.jar");
		assertEquals("radio.jar", middleware.getInterface(NAME, null, null).getComponentName());
		assertEquals("A", proxy.getMyAddress());

		Events unloaded = new Events(1);
		// Event type 2 means unloaded, so discarding the proxy is expected to unload the jar it
		// loaded.
		middleware.addComponentListener(event -> unloaded.record(event.getEventType() + " "
				+ event.getComponentName()));
		proxy.discard();
		assertEquals(Arrays.asList("2 radio.jar"), unloaded.seen);
		assertNull(middleware.getInterface(NAME, null, null));
	}

	@Test
	public void selectiveBindingTakesTheConfigNameAndFilter() throws Exception {
		// Two providers with config names wifi and bluetooth. Each proxy binds to the provider
		// whose config name matches and whose properties pass the filter. When no provider
		// matches, the proxy stays unbound and answers "proxy_undefined".
		register("A", "a.jar", "wifi");
		register("C", "c.jar", "bluetooth");
		assertEquals("C", track(new LinkLayerProxy(middleware, "bluetooth", "vendor=acme"))
				.getMyAddress());
		assertEquals("A", track(new LinkLayerProxy(middleware, "wifi", null)).getMyAddress());
		LinkLayerProxy unmatched = track(new LinkLayerProxy(middleware, "wifi", "vendor=other"));
		assertEquals("proxy_undefined", unmatched.getMyAddress());
	}

	@Test
	public void withNoLinkLayerTheProxyFakesAndRefuses() throws Exception {
		// With no link layer registered, the proxy hands out descriptors counting down from -1,
		// one for each upper layer, and refuses a repeated ID. Queries get empty or default
		// answers and listeners are accepted, but calls that need a real connection throw.
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		Descriptor router = proxy.getDescriptor("router");
		assertEquals(-1, router.getDescriptor());
		assertEquals(-2, proxy.getDescriptor("app").getDescriptor());
		assertThrows(LinkLayerException.class, () -> proxy.getDescriptor("router"));
		assertTrue(proxy.getNeighbourList().isEmpty());
		assertEquals("proxy_undefined", proxy.getMyAddress());
		assertNull(proxy.getBroadcastAddress());
		assertFalse(proxy.areConnectionsReliable());
		proxy.addConnectionListener(router, new Events(0));
		proxy.addNeighbourListener(new Events(0));

		assertThrows(LinkLayerException.class, () -> proxy.openConnection(router, "B"));
		LinkLayerConnection unknown = new LinkLayerConnection(5);
		// A connection ID the proxy never handed out is refused.
		assertThrows(LinkLayerException.class, () -> proxy.sendMessage(unknown,
				new DtnMessage("x".getBytes()), "B", null));
		assertThrows(LinkLayerException.class, () -> proxy.receiveMessage(unknown, 10));
	}

	@Test
	public void aLinkLayerThatRegistersGetsTheCachedState() throws Exception {
		// State recorded while unbound is passed on once a link layer registers. The descriptor
		// turns positive in place on the same object, and events from the new link layer reach
		// listeners added earlier.
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		Descriptor router = proxy.getDescriptor("router");
		Events connections = new Events(1);
		Events neighbours = new Events(1);
		proxy.addConnectionListener(router, connections);
		proxy.addNeighbourListener(neighbours);

		register("A", "a.jar", "radio");
		assertEquals("A", proxy.getMyAddress());
		assertTrue(router.getDescriptor() > 0);
		sendFrom(join("B"), "A", "hello");
		connections.await();
		neighbours.await();
		// The connection event carries the neighbour list "[B]" and the first message "hello".
		assertEquals(Arrays.asList("[B]:hello"), connections.seen);
		assertEquals(Arrays.asList("B true"), neighbours.seen);
	}

	@Test
	public void eventsArriveOnTheLooperThread() throws Exception {
		register("A", "a.jar", "radio");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		// The listener is on "app" too, whose release must leave "router"'s connection.
		Descriptor app = proxy.getDescriptor("app");
		Descriptor router = proxy.getDescriptor("router");
		// Two events are awaited: B coming into reach and the connection B opens to "router".
		Events events = new Events(2);
		proxy.addNeighbourListener(events);
		proxy.addConnectionListener(app, events);
		proxy.addConnectionListener(router, events);
		MediumNode nodeB = join("B");
		LinkLayerConnection toA = sendFrom(nodeB, "A", "first");
		events.await();
		assertNotNull(events.connection);
		// Releasing app must leave the connection reported for router usable.
		proxy.releaseDescriptor(app);

		Events packets = new Events(1);
		proxy.addMessageListener(events.connection, packets);
		nodeB.sendMessage(toA, new DtnMessage("second".getBytes()), "A", null);
		packets.await();
		assertEquals(Arrays.asList("B:second"), packets.seen);
		// Every callback, the packet as well as the two earlier events, arrives on one thread that
		// is not the test's.
		Thread looper = packets.threads.get(0);
		assertNotEquals(Thread.currentThread(), looper);
		assertEquals(Arrays.asList(looper, looper), events.threads);
	}

	@Test
	public void unregisteringRebindsToAnotherProvider() throws Exception {
		// Two providers share config name radio, and here the proxy is bound to A.
		LinkLayerStub first = register("A", "a.jar", "radio");
		register("C", "c.jar", "radio");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		assertEquals("A", proxy.getMyAddress());
		// A listener told after the proxy's is slow, so the proxy rebinds before the event ends.
		middleware.addInterfaceListener(event -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		});

		// Discarding A's stub unregisters its interface, after which the proxy is expected to
		// reach C's link layer.
		first.discard();
		Waiting.until(() -> "C".equals(proxy.getMyAddress()));
	}

	@Test
	public void unloadingTheComponentTerminatesItsConnections() throws Exception {
		final MediumNode node = join("A");
		join("B");
		middleware.addComponent("radio.jar", context -> new LinkLayerStub(context, node));
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware, "radio.jar"));
		LinkLayerConnection connection = proxy.openConnection(proxy.getDescriptor("router"), "B");

		// Unloading radio.jar takes away the proxy's link layer. The proxy then marks each
		// connection it handed out by making its ID negative and refuses it with a message that
		// mentions termination.
		middleware.unloadComponent(middleware.loadComponent("radio.jar", null));
		Waiting.until(() -> connection.getConnectionID() < 0);
		LinkLayerException refused = assertThrows(LinkLayerException.class, () -> proxy
				.sendMessage(connection, new DtnMessage("x".getBytes()), "B", null));
		assertTrue(refused.getMessage().contains("terminated"));
	}

	@Test
	public void aFailedMiddlewareTerminatesConnections() throws Exception {
		register("A", "a.jar", "radio");
		join("B");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		LinkLayerConnection connection = proxy.openConnection(proxy.getDescriptor("router"), "B");

		// A failed middleware likewise turns connection IDs negative, and the proxy then refuses
		// them.
		middleware.fail();
		Waiting.until(() -> connection.getConnectionID() < 0);
		assertThrows(LinkLayerException.class, () -> proxy.receiveMessage(connection, 10));
	}

	@Test
	public void aStoppingMiddlewareDiscardsProxyAndStub() throws Exception {
		register("A", "a.jar", "radio");
		LinkLayerProxy proxy = track(new LinkLayerProxy(middleware));
		assertEquals("A", proxy.getMyAddress());

		// Stopping the middleware unregisters the stub's interface. The proxy ends up discarded,
		// so later calls throw with a message that mentions discarding.
		middleware.stop();
		assertNull(middleware.getInterface(NAME, null, null));
		Waiting.until(() -> {
			try {
				proxy.getMyAddress();
				return false;
			} catch (LinkLayerException discarded) {
				return discarded.getMessage().contains("discarded");
			}
		});
	}
}
