/*
 * Tests LinkLayerStub through InProcessMiddleware. setUp joins nodes A and B to one Medium,
 * registers a stub for each, and binds AIDL client interfaces whose calls pass through parcels.
 * Tests call these interfaces and then read the shared status ErrorCode right after the call they
 * check. bindTo puts stubs over handler-built link layers to test how errors and a link layer's
 * own receive are handled. receiveInBackground parks a thread in receiveMessage so a test can
 * check that closing the connection or the client's death wakes it.
 */
package nus.dtn.api.linklayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.InProcessMiddleware;
import standin.Medium;
import standin.MediumNode;

@RunWith(RobolectricTestRunner.class)
public class LinkLayerStubTest {

	/**
	 * Stubs register under this name and getInterface matches on it, so every lookup here finds
	 * only link-layer stubs.
	 */
	private static final String NAME = LinkLayerAidlInterface.class.getName();

	private final Medium medium = new Medium("ff:ff");
	private final InProcessMiddleware middleware = new InProcessMiddleware();
	private final ErrorCode status = new ErrorCode();
	/**
	 * Caller identity for getDescriptor and getInterface. A plain Binder is never made to die
	 * here, unlike MortalBinder.
	 */
	private final IBinder client = new Binder();
	private MediumNode nodeA;
	private MediumNode nodeB;
	private LinkLayerStub stubA;
	private LinkLayerAidlInterface linkA;
	private LinkLayerAidlInterface linkB;

	@Before
	public void setUp() throws Exception {
		// Both nodes join before any stub exists, so A's neighbour list already holds B and later
		// neighbour events come only from nodes joined afterwards.
		nodeA = join("A");
		nodeB = join("B");
		// Registered with no properties, so its config name is "". The stub is kept so a test can
		// discard it.
		stubA = new LinkLayerStub(middleware.getContext("a.jar"), nodeA);
		// A null filter takes the first matching registration in order, which is A's because it
		// registered first.
		linkA = bind(null);
		new LinkLayerStub(middleware.getContext("b.jar"), nodeB,
				new ComponentConfiguration(properties("radio-b")));
		// The filter matches only B's properties, so this binds to B even though A's registration
		// comes first.
		linkB = bind("(configName=radio-b)");
	}

	private MediumNode join(String address) {
		MediumNode node = new MediumNode(medium, address, 4);
		node.join();
		return node;
	}

	private static Hashtable<String, Object> properties(String configName) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("configName", configName);
		return properties;
	}

	/** The client's side: the first registered link layer matching the filter, across parcels. */
	private LinkLayerAidlInterface bind(String filter) {
		// getInterface returns null when nothing matches, so this needs a registered stub that
		// fits the filter.
		return LinkLayerAidlInterface.Stub
				.asInterface(middleware.getInterface(NAME, filter, client).getBinder());
	}

	/** Registers a stub over a link layer whose every method is the handler, and binds to it. */
	private LinkLayerAidlInterface bindTo(String configName, InvocationHandler linkLayer)
			throws Exception {
		// Every LinkLayerInterface method goes to the handler. A throwing handler makes every call
		// throw, and a handler that returns a value returns it for any method.
		LinkLayerInterface implementation = (LinkLayerInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { LinkLayerInterface.class }, linkLayer);
		new LinkLayerStub(middleware.getContext(configName + ".jar"), implementation,
				new ComponentConfiguration(properties(configName)));
		// Each bindTo uses its own jar and configName, so the filter selects this stub and not A's
		// or B's.
		return bind("(configName=" + configName + ")");
	}

	private void assertStatus(int code) {
		// The error string becomes the assertion message, so a failure shows the stub's reason.
		assertEquals(status.errorString(), code, status.errorCode());
	}

	/** Records what an AIDL packet listener is told. */
	private static class Packets extends PacketAidlListener.Stub {
		final List<String> received = new ArrayList<String>();

		public void onMessageReceived(String source, String destination, DtnMessage message,
				LinkLayerConnection connection) {
			// Records entries such as "C:kept", so a test can tell which sender's message got
			// through.
			received.add(source + ":" + new String(message.getContent()));
		}
	}

	/** A client binder whose death the test brings about. */
	private static class MortalBinder extends Binder {
		/**
		 * Holds the recipient instead of linking to a real death, so the test can call binderDied
		 * itself.
		 */
		IBinder.DeathRecipient recipient;

		public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
			this.recipient = recipient;
		}
	}

	/** Starts a default receive on the connection and returns once it waits. */
	private Thread receiveInBackground(LinkLayerConnection connection, ErrorCode result)
			throws InterruptedException {
		Thread receiver = new Thread(() -> {
			try {
				linkA.receiveMessage(connection, 30000, result);
			} catch (Exception e) {
				// Any exception sets 99, which assertWokenWithStatusOne then rejects because it
				// expects 1.
				result.setErrorCode(99);
			}
		});
		// Daemon, so a receiver that is never woken cannot keep the JVM running.
		receiver.setDaemon(true);
		receiver.start();
		// TIMED_WAITING means the 30 s receive is blocked. The caller's next step (close or death)
		// then lands while it waits. Waiting fails the test after 5 s.
		Waiting.until(() -> receiver.getState() == Thread.State.TIMED_WAITING);
		return receiver;
	}

	private static void assertWokenWithStatusOne(Thread receiver, ErrorCode result)
			throws InterruptedException {
		// Bounded join; the thread must have ended and the wake-up must have set status 1.
		receiver.join(5000);
		assertFalse(receiver.isAlive());
		assertEquals(1, result.errorCode());
	}

	/** Sends from A's upper layer to B's and returns A's connection. */
	private LinkLayerConnection sendToB(String upperLayerID, String text) throws Exception {
		// One upper layer can hold only one descriptor at a time (see badCalls), so each
		// upperLayerID can be used here once until released.
		Descriptor descriptor = linkA.getDescriptor(upperLayerID, client, status);
		LinkLayerConnection connection = linkA.openConnection(descriptor, "B", status);
		linkA.sendMessage(connection, new DtnMessage(text.getBytes()), "B", null, status);
		assertStatus(0);
		return connection;
	}

	@Test
	public void registersWithOrWithoutPropertiesAndUnregistersOnDiscard() throws Exception {
		// A null filter returns A's registration, whose missing properties give config name "".
		assertEquals("", middleware.getInterface(NAME, null, client).getConfigName());
		assertEquals("a.jar", middleware.getInterface(NAME, null, client).getComponentName());
		assertEquals("b.jar",
				middleware.getInterface(NAME, "(configName=radio-b)", client).getComponentName());

		stubA.discard();
		// Discard removed A's registration, so the null filter now reaches B. linkA still holds a
		// binder to the stopped stub.
		assertEquals("b.jar", middleware.getInterface(NAME, null, client).getComponentName());
		assertNull(linkA.getMyAddress(status));
		assertStatus(1);
		assertEquals("Link Layer component has been stopped", status.errorString());
	}

	@Test
	public void theMiddlewareStoppingUnregistersEveryStub() throws Exception {
		// Event type 2 goes to every middleware listener. Afterwards no link layer is found and
		// B's bound interface answers with status 1.
		middleware.stop();
		assertNull(middleware.getInterface(NAME, null, client));
		linkB.getDescriptor("router", client, status);
		assertStatus(1);
	}

	@Test
	public void servesQueriesDescriptorsConnectionsAndSends() throws Exception {
		assertEquals("A", linkA.getMyAddress(status));
		assertEquals("ff:ff", linkA.getBroadcastAddress(status));
		assertTrue(linkA.areConnectionsReliable(status));
		// Only B shares the medium at this point.
		assertEquals(Arrays.asList("B"), linkA.getNeighbourList(status));
		assertStatus(0);

		Descriptor router = linkA.getDescriptor("router", client, status);
		assertStatus(0);
		LinkLayerConnection connection = linkA.openConnection(router, "B", status);
		assertStatus(0);
		linkA.addMessageListener(connection, new Packets(), status);
		// Opening again with the same descriptor and neighbour gives an equal connection.
		assertEquals(connection, linkA.openConnection(router, "B", status));
		Bundle parameters = new Bundle();
		parameters.putString("priority", "high");
		linkA.sendMessage(connection, new DtnMessage("hi".getBytes()), "B", parameters, status);
		assertStatus(0);
		linkA.closeConnection(connection, status);
		assertStatus(0);
		linkA.releaseDescriptor(router, status);
		assertStatus(0);
		// Releasing the descriptor frees the upper layer, so it can take a descriptor again,
		// unlike the duplicate in badCalls.
		assertNotNull(linkA.getDescriptor("router", client, status));
		assertStatus(0);
	}

	@Test
	public void neighbourListenersAreToldUntilRemoved() throws Exception {
		final List<String> events = new ArrayList<String>();
		NeighbourAidlListener listener = new NeighbourAidlListener.Stub() {
			public void onNeighbourEvent(String neighbour, boolean connectionStatus) {
				events.add(neighbour + " " + connectionStatus);
			}
		};
		linkA.addNeighbourListener(listener, status);
		MediumNode nodeC = join("C");
		nodeC.leave();
		linkA.removeNeighbourListener(listener, status);
		assertStatus(0);
		// D joins after the listener is removed, so only C's join and leave are recorded.
		join("D");
		assertEquals(Arrays.asList("C true", "C false"), events);
	}

	@Test
	public void badCallsAndLinkLayerErrorsGiveStatusOne() throws Exception {
		linkA.getDescriptor(null, client, status);
		assertStatus(1);
		// A fresh ErrorCode leaves status unchanged for the checks that follow.
		linkA.openConnection(null, "B", new ErrorCode());
		// Descriptor 7 was never handed out.
		linkA.addConnectionListener(new Descriptor(7), new LinkLayerConnectionAidlListener.Stub() {
			public void onConnectionEvent(LinkLayerConnection connection,
					List<String> neighbours, DtnMessage firstMessage) {
			}
		}, status);
		assertEquals("Descriptor does not exist", status.errorString());
		linkA.addMessageListener(new LinkLayerConnection(7), new Packets(), status);
		assertEquals("Connection does not exist", status.errorString());

		Descriptor router = linkA.getDescriptor("router", client, status);
		// A second descriptor for the same upper layer is refused with status 1.
		linkA.getDescriptor("router", client, status);
		assertStatus(1);
		assertTrue(status.errorString().contains("router already has a descriptor"));
		// Z never joined the medium.
		linkA.openConnection(router, "Z", status);
		assertStatus(1);
		assertTrue(status.errorString().contains("Z is not on the medium"));
	}

	@Test
	public void anUnexpectedLinkLayerExceptionGivesStatusMinusOne() throws Exception {
		bindTo("broken", (proxy, method, arguments) -> {
			throw new IllegalStateException("radio driver crashed");
		}).getMyAddress(status);
		assertStatus(-1);
		assertTrue(status.errorString().contains("radio driver crashed"));
	}

	@Test
	public void theDefaultReceiveTakesABufferedMessageOrTimesOut() throws Exception {
		final LinkLayerConnection[] incoming = new LinkLayerConnection[1];
		Descriptor router = linkB.getDescriptor("router", client, status);
		linkB.addConnectionListener(router, new LinkLayerConnectionAidlListener.Stub() {
			public void onConnectionEvent(LinkLayerConnection connection,
					List<String> neighbours, DtnMessage firstMessage) {
				incoming[0] = connection;
			}
		}, status);
		LinkLayerConnection connection = sendToB("router", "first");
		// A second message on the connection that the first one opened at B.
		linkA.sendMessage(connection, new DtnMessage("second".getBytes()), "B", null, status);

		// This returns "second", and the next receive times out, so "first" never reached the
		// buffer.
		ReceivedMessage received = linkB.receiveMessage(incoming[0], 1000, status);
		assertStatus(0);
		assertEquals("second", new String(received.getMessage().getContent()));
		assertEquals("A", received.getSource());
		assertEquals("B", received.getDestination());
		assertEquals(incoming[0], received.getConnection());
		// A 50 ms timeout with nothing buffered returns null but still status 0, so a timeout is
		// not an error.
		assertNull(linkB.receiveMessage(incoming[0], 50, status));
		assertStatus(0);
	}

	@Test
	public void aLinkLayersOwnReceiveIsUsed() throws Exception {
		final ReceivedMessage own = new ReceivedMessage("X", "Y",
				new DtnMessage("own".getBytes()), new LinkLayerConnection(3));
		// The handler returns own for receiveMessage, and the stub passes it on instead of using
		// its buffer.
		ReceivedMessage received = bindTo("own", (proxy, method, arguments) -> own)
				.receiveMessage(new LinkLayerConnection(3), 10, status);
		assertStatus(0);
		assertEquals("X", received.getSource());
	}

	@Test
	public void oneReceiverPerConnectionWokenByClose() throws Exception {
		Descriptor router = linkA.getDescriptor("router", client, status);
		LinkLayerConnection connection = linkA.openConnection(router, "B", status);
		ErrorCode receiverStatus = new ErrorCode();
		Thread receiver = receiveInBackground(connection, receiverStatus);

		// Only one receiver may wait per connection, so a second receive fails at once with null.
		assertNull(linkA.receiveMessage(connection, 10, status));
		assertEquals("Another thread is already receiving on this connection",
				status.errorString());
		// Closing the connection wakes the blocked receiver with status 1.
		linkA.closeConnection(connection, status);
		assertWokenWithStatusOne(receiver, receiverStatus);
	}

	@Test
	public void incomingConnectionsAreRecordedAndSharedListenersCounted() throws Exception {
		final List<LinkLayerConnection> incoming = new ArrayList<LinkLayerConnection>();
		LinkLayerConnectionAidlListener listener = new LinkLayerConnectionAidlListener.Stub() {
			public void onConnectionEvent(LinkLayerConnection connection,
					List<String> neighbours, DtnMessage firstMessage) {
				incoming.add(connection);
			}
		};
		// The listener is on "app" too, whose release must leave "router"'s connections.
		Descriptor app = linkB.getDescriptor("app", client, status);
		linkB.addConnectionListener(app, listener, status);
		Descriptor router = linkB.getDescriptor("router", client, status);
		// The same listener is added for two descriptors, so releasing one must not remove it for
		// the other.
		linkB.addConnectionListener(router, listener, status);
		LinkLayerConnection fromA = sendToB("router", "first");
		MediumNode nodeC = join("C");
		Descriptor routerC = nodeC.getDescriptor("router");
		// C opens its connection directly on the medium, not through a stub.
		LinkLayerConnection fromC = nodeC.openConnection(routerC, "B");
		nodeC.sendMessage(fromC, new DtnMessage("first".getBytes()), "B", null);
		// Each sender's first message opens one incoming connection at B, so there are two.
		assertEquals(2, incoming.size());
		linkB.releaseDescriptor(app, status);

		Packets packets = new Packets();
		linkB.addMessageListener(incoming.get(0), packets, status);
		linkB.addMessageListener(incoming.get(1), packets, status);
		assertStatus(0);
		// Removing the listener from A's connection leaves it on C's, so "dropped" is not recorded
		// and "kept" is.
		linkB.removeMessageListener(incoming.get(0), packets, status);
		assertStatus(0);
		linkA.sendMessage(fromA, new DtnMessage("dropped".getBytes()), "B", null, status);
		nodeC.sendMessage(fromC, new DtnMessage("kept".getBytes()), "B", null);
		assertEquals(Arrays.asList("C:kept"), packets.received);
	}

	@Test
	public void aDeadClientsDescriptorAndListenersAreReleased() throws Exception {
		MortalBinder mortal = new MortalBinder();
		Descriptor router = linkA.getDescriptor("router", mortal, status);
		ErrorCode receiverStatus = new ErrorCode();
		Thread receiver = receiveInBackground(linkA.openConnection(router, "B", status),
				receiverStatus);
		// The client's death releases its descriptor and wakes its receiver with status 1. The
		// upper layer can then take a descriptor again.
		mortal.recipient.binderDied();
		assertWokenWithStatusOne(receiver, receiverStatus);
		linkA.getDescriptor("router", client, status);
		assertStatus(0);

		final List<String> events = new ArrayList<String>();
		final IBinder.DeathRecipient[] listenerDeath = new IBinder.DeathRecipient[1];
		linkA.addNeighbourListener(new NeighbourAidlListener.Stub() {
			public void onNeighbourEvent(String neighbour, boolean connectionStatus) {
				events.add(neighbour);
			}

			// Captures the listener's death recipient so the test can report its death.
			public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
				listenerDeath[0] = recipient;
			}
		}, status);
		// The dead listener is dropped, so C joining tells it nothing.
		listenerDeath[0].binderDied();
		join("C");
		assertTrue(events.isEmpty());
	}
}
