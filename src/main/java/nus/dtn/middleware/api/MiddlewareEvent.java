package nus.dtn.middleware.api;

/** An event in the life of the middleware. */
public class MiddlewareEvent {

	/** 1: started, 2: stopping, 3: failed. */
	private int eventType;

	/** Creates an event of the given type. */
	public MiddlewareEvent(int eventType) {
		this.eventType = eventType;
	}

	/** Returns the type: 1 started, 2 stopping, 3 failed. */
	public int getEventType() {
		return eventType;
	}
}
