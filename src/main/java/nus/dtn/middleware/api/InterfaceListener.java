package nus.dtn.middleware.api;

/** Told of the events in the life of the interfaces registered in the middleware. */
public interface InterfaceListener {
	public void onInterfaceEvent(InterfaceEvent event);
}
