/*
 * Tests of LinkLayerManager, the record a link layer keeps for its upper layers: descriptors,
 * logical connections that share one physical link per neighbour, listeners, buffered messages and
 * neighbours. Each manager gets an open listener that logs the neighbour and returns "link to
 * <neighbour>" as the connection object, and a close listener that logs "neighbour isIncoming
 * object". Those two lists show when a physical link is really opened or closed. Messages are fed
 * in through deliver, which calls whatever packet listeners the manager lists for a connection, so
 * buffering is observed only from outside.
 */
package nus.dtn.api.linklayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkLayerManagerTest {

	/**
	 * Neighbours the open listener was called for, in call order, one entry for each physical
	 * connection opened.
	 */
	private final List<String> opened = new ArrayList<String>();
	/**
	 * One entry for each physical close, written as "neighbour isIncoming connectionObject", for
	 * example "B false link to B".
	 */
	private final List<String> closed = new ArrayList<String>();
	private LinkLayerManager manager;

	@Before
	public void setUp() {
		// A limit of 2, on which theLimitCountsOutgoingPhysicalConnections depends.
		manager = managerWithLimit(2);
	}

	private LinkLayerManager managerWithLimit(int limit) {
		LinkLayerManager manager = new LinkLayerManager(limit);
		// The returned string becomes the connection object kept for the physical link, as
		// getConnectionObject later shows.
		manager.setOpenListener(neighbour -> {
			opened.add(neighbour);
			return "link to " + neighbour;
		});
		manager.setCloseListener((neighbour, isIncoming, connectionObject) -> closed
				.add(neighbour + " " + isIncoming + " " + connectionObject));
		return manager;
	}

	/**
	 * Fails the test if the ID was already registered, then returns the descriptor the manager
	 * made for it.
	 */
	private Descriptor add(String upperLayerID) {
		assertTrue(manager.addDescriptor(upperLayerID));
		return manager.getDescriptor(upperLayerID);
	}

	/** Records what a packet listener is given. */
	private static class Recorder implements PacketListener {
		final List<String> received = new ArrayList<String>();

		public void onMessageReceived(String source, String destination, DtnMessage message,
				LinkLayerConnection connection) {
			received.add(source + ">" + destination + ":" + new String(message.getContent()));
		}
	}

	/**
	 * Acts as the link layer receiving a message from "B" to "A" by calling each listener the
	 * manager lists for the connection. Since messages delivered before any listener is added
	 * still reach the first Recorder, the tests expect that list never to be empty while the
	 * connection is open.
	 */
	private void deliver(LinkLayerConnection connection, String text) {
		for (PacketListener listener : manager.getMessageListenerList(connection)) {
			listener.onMessageReceived("B", "A", new DtnMessage(text.getBytes()), connection);
		}
	}

	@Test
	public void upperLayersAreRegisteredLookedUpAndRemoved() {
		Descriptor router = add("router");
		Descriptor app = add("app");
		assertNotEquals(router, app);
		// A repeated ID is refused by returning false, not by throwing.
		assertFalse(manager.addDescriptor("router"));
		assertEquals("router", manager.getUpperLayerID(router));
		assertEquals(2, manager.getDescriptorList().size());

		// A second removal of the same descriptor is expected to do nothing.
		manager.removeDescriptor(router);
		manager.removeDescriptor(router);
		assertNull(manager.getDescriptor("router"));
		assertNull(manager.getUpperLayerID(router));
		assertEquals(Arrays.asList(app), manager.getDescriptorList());
	}

	@Test
	public void upperLayersShareOnePhysicalConnection() throws Exception {
		Descriptor router = add("router");
		Descriptor app = add("app");
		// Two upper layers open to the same neighbour: they get two logical connections, but the
		// open listener runs only once.
		LinkLayerConnection first = manager.openConnection(router, "B");
		LinkLayerConnection second = manager.openConnection(app, "B");
		assertNotEquals(first, second);
		assertEquals(Arrays.asList("B"), opened);
		assertEquals("link to B", manager.getConnectionObject(second));
		assertEquals("B", manager.getDestinationAddress(first));
		assertEquals(Boolean.FALSE, manager.isIncoming(first));
		assertEquals(app, manager.getDescriptor(second));
		assertEquals("router", manager.getUpperLayerID(first));
		assertEquals(first, manager.getLinkLayerConnection("router", "B", false));
		assertEquals(2, manager.getConnectionList().size());

		// Closing router's connection keeps the physical link because app's still uses it. Only
		// the last close reaches the close listener.
		manager.closeConnection(first);
		assertTrue(closed.isEmpty());
		manager.closeConnection(second);
		assertEquals(Arrays.asList("B false link to B"), closed);
		// Lookups on a closed connection answer null rather than throw.
		assertNull(manager.getDestinationAddress(second));
		assertNull(manager.isIncoming(second));
		// A repeated close is harmless: closed still has a single entry.
		manager.closeConnection(second);
		assertEquals(1, closed.size());
	}

	@Test
	public void aSecondOpenBySameUpperLayerGivesTheSameConnection() throws Exception {
		Descriptor router = add("router");
		// The same upper layer and neighbour give back the very same object, with no second
		// physical open.
		assertSame(manager.openConnection(router, "B"), manager.openConnection(router, "B"));
		assertEquals(1, opened.size());
	}

	@Test
	public void theLimitCountsOutgoingPhysicalConnections() throws Exception {
		Descriptor router = add("router");
		LinkLayerConnection toB = manager.openConnection(router, "B");
		manager.openConnection(router, "C");
		manager.createIncomingConnection("router", "D", null);
		LinkLayerException refused = assertThrows(LinkLayerException.class,
				() -> manager.openConnection(router, "E"));
		assertEquals("Max number of open connections reached", refused.getMessage());

		manager.closeConnection(toB);
		manager.openConnection(router, "E");
		assertThrows(LinkLayerException.class, () -> manager.openConnection(add("app"), "B"));
	}

	@Test
	public void aLimitOfZeroMeansNone() throws Exception {
		// A limit of 0 sets no limit, so 50 physical opens succeed. A negative limit is rejected
		// when the manager is built.
		manager = managerWithLimit(0);
		Descriptor router = add("router");
		for (int i = 0; i < 50; i++) {
			manager.openConnection(router, "N" + i);
		}
		assertEquals(50, opened.size());
		assertThrows(IllegalArgumentException.class, () -> new LinkLayerManager(-1));
	}

	@Test
	public void aFailedOpenLeavesNoTrace() throws Exception {
		// With no open listener the open throws, and it throws again with a failing listener.
		// Neither attempt leaves a connection listed. A later working listener then opens B, and
		// because it returns its argument the connection object is "B".
		manager = new LinkLayerManager(1);
		Descriptor router = add("router");
		assertThrows(LinkLayerException.class, () -> manager.openConnection(router, "B"));
		manager.setOpenListener(neighbour -> {
			throw new LinkLayerException(neighbour + " is out of reach");
		});
		assertThrows(LinkLayerException.class, () -> manager.openConnection(router, "B"));
		assertTrue(manager.getConnectionList().isEmpty());

		manager.setOpenListener(neighbour -> neighbour);
		LinkLayerConnection connection = manager.openConnection(router, "B");
		assertEquals("B", manager.getConnectionObject(connection));
	}

	@Test
	public void aFailingCloseListenerIsReportedAfterTheConnectionIsGone() throws Exception {
		Descriptor router = add("router");
		LinkLayerConnection connection = manager.openConnection(router, "B");
		// The close listener's exception comes back as the cause of the thrown LinkLayerException,
		// and the connection is already gone.
		manager.setCloseListener((neighbour, isIncoming, connectionObject) -> {
			throw new LinkLayerException("radio off");
		});
		LinkLayerException failure = assertThrows(LinkLayerException.class,
				() -> manager.closeConnection(connection));
		assertEquals("radio off", failure.getCause().getMessage());
		assertTrue(manager.getConnectionList().isEmpty());
	}

	@Test
	public void incomingConnectionsAreRecordedPerUpperLayer() throws Exception {
		Descriptor router = add("router");
		// Incoming connections are keyed by upper-layer ID and neighbour. A second one for the
		// same pair returns the first and keeps its object "socket", and an unknown upper layer
		// gets null. An outgoing open to the same neighbour yields a separate connection, which
		// the incoming flag of getLinkLayerConnection tells apart.
		LinkLayerConnection incoming = manager.createIncomingConnection("router", "B", "socket");
		assertSame(incoming, manager.createIncomingConnection("router", "B", "other"));
		assertEquals(Boolean.TRUE, manager.isIncoming(incoming));
		assertEquals("socket", manager.getConnectionObject(incoming));
		assertEquals(incoming, manager.getLinkLayerConnection("router", "B", true));
		assertNull(manager.getLinkLayerConnection("router", "B", false));
		assertNull(manager.createIncomingConnection("unknown", "B", null));
		assertNotEquals(incoming, manager.openConnection(router, "B"));

		manager.closeConnection(incoming);
		assertEquals(Arrays.asList("B true socket"), closed);
	}

	@Test
	public void messagesAreBufferedUntilTheFirstPacketListener() throws Exception {
		// Delivered messages are held until a packet listener is added. The first listener then
		// gets them in arrival order, stays the only listener listed, and receives later messages
		// directly.
		LinkLayerConnection connection = manager.openConnection(add("router"), "B");
		deliver(connection, "one");
		deliver(connection, "two");
		Recorder recorder = new Recorder();
		manager.addMessageListener(connection, recorder);
		assertEquals(Arrays.asList("B>A:one", "B>A:two"), recorder.received);

		deliver(connection, "three");
		assertEquals(Arrays.asList(recorder), manager.getMessageListenerList(connection));
		assertEquals(3, recorder.received.size());
	}

	@Test
	public void removingTheLastPacketListenerGoesBackToBuffering() throws Exception {
		LinkLayerConnection connection = manager.openConnection(add("router"), "B");
		Recorder first = new Recorder();
		manager.addMessageListener(connection, first);
		// After two adds of the same listener one removal is enough to take it off, since "kept"
		// is buffered again rather than passed to first.
		manager.addMessageListener(connection, first);
		manager.removeMessageListener(connection, first);
		deliver(connection, "kept");
		assertTrue(first.received.isEmpty());

		Recorder second = new Recorder();
		manager.addMessageListener(connection, second);
		assertEquals(Arrays.asList("B>A:kept"), second.received);

		// Once the connection is closed, adding a listener throws and the listener list is empty,
		// not null.
		manager.closeConnection(connection);
		assertThrows(LinkLayerException.class,
				() -> manager.addMessageListener(connection, second));
		assertTrue(manager.getMessageListenerList(connection).isEmpty());
	}

	@Test
	public void connectionListenersBelongToAnUpperLayer() throws Exception {
		Descriptor router = add("router");
		LinkLayerConnectionListener listener = (connection, neighbours, message) -> {
		};
		// A duplicate add keeps a single entry. Lists are found by descriptor or by upper-layer
		// ID, and an unknown ID gives an empty list. Once its upper layer is removed, the
		// descriptor is refused.
		manager.addConnectionListener(router, listener);
		manager.addConnectionListener(router, listener);
		assertEquals(Arrays.asList(listener), manager.getConnectionListenerList("router"));
		assertTrue(manager.getConnectionListenerList(add("app")).isEmpty());
		assertTrue(manager.getConnectionListenerList("unknown").isEmpty());

		manager.removeConnectionListener(router, listener);
		assertTrue(manager.getConnectionListenerList(router).isEmpty());
		manager.removeDescriptor(router);
		assertThrows(LinkLayerException.class,
				() -> manager.addConnectionListener(router, listener));
	}

	@Test
	public void neighboursAreListedOnce() {
		// Adding a neighbour that is already known does not list it twice.
		manager.addNeighbour("B");
		manager.addNeighbour("C");
		manager.addNeighbour("B");
		manager.removeNeighbour("C");
		assertEquals(Arrays.asList("B"), manager.getNeighbourList());
	}

	@Test
	public void discardClosesEverythingAndRefusesLaterCalls() throws Exception {
		Descriptor router = add("router");
		// discard closes the open physical link once through the close listener, and a second
		// discard adds nothing. After that, each call checked below throws IllegalStateException.
		manager.openConnection(router, "B");
		manager.discard();
		manager.discard();
		assertEquals(1, closed.size());
		assertThrows(IllegalStateException.class, () -> manager.addDescriptor("app"));
		assertThrows(IllegalStateException.class, () -> manager.openConnection(router, "B"));
		assertThrows(IllegalStateException.class, () -> manager.getConnectionList());
		assertThrows(IllegalStateException.class, () -> manager.addNeighbour("F"));
		assertThrows(IllegalStateException.class, () -> manager.removeNeighbour("F"));
		assertThrows(IllegalStateException.class, () -> manager.getNeighbourList());
	}
}
