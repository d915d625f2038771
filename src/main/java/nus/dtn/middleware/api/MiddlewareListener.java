package nus.dtn.middleware.api;

/** Told of the events in the life of the middleware. */
public interface MiddlewareListener {
	public void onMiddlewareEvent(MiddlewareEvent event);
}
