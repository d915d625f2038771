package nus.dtn.middleware.api;

/** An event in the life of a component loaded by the middleware. */
public class ComponentEvent {

	/** 2: unloaded, 5: stopping. */
	private int eventType;

	/** The component's name: the jar it was loaded from. */
	private String componentName;

	/** Creates an event of the given type for the named component. */
	public ComponentEvent(int eventType, String componentName) {
		this.eventType = eventType;
		this.componentName = componentName;
	}

	/** Returns the type: 2 unloaded, 5 stopping. */
	public int getEventType() {
		return eventType;
	}

	/** Returns the component's name: the jar it was loaded from. */
	public String getComponentName() {
		return componentName;
	}
}
