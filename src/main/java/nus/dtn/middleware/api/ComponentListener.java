package nus.dtn.middleware.api;

/** Told of the events in the life of the middleware's components. */
public interface ComponentListener {
	public void onComponentEvent(ComponentEvent event);
}
