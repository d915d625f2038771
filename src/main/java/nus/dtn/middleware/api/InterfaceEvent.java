package nus.dtn.middleware.api;

/** An event in the life of an interface registered in the middleware. */
public class InterfaceEvent {

	/** 1: registered, 2: unregistering, 3: stopping. */
	private int eventType;

	/** The name of the interface. */
	private String interfaceName;

	/** The name of the component that provides it. */
	private String componentName;

	/** The configuration name it was registered under. */
	private String configName;

	/** Creates an event of the given type for an interface of a component. */
	public InterfaceEvent(int eventType, String interfaceName,
			String componentName, String configName) {
		this.eventType = eventType;
		this.interfaceName = interfaceName;
		this.componentName = componentName;
		this.configName = configName;
	}

	/** Returns the type: 1 registered, 2 unregistering, 3 stopping. */
	public int getEventType() {
		return eventType;
	}

	/** Returns the name of the interface. */
	public String getInterfaceName() {
		return interfaceName;
	}

	/** Returns the name of the component that provides the interface. */
	public String getComponentName() {
		return componentName;
	}

	/** Returns the configuration name the interface was registered under. */
	public String getConfigName() {
		return configName;
	}
}
