package nus.dtn.middleware.api;

import java.util.Dictionary;

import org.osgi.framework.ServiceRegistration;

/**
 * What the middleware hands a component: its events and the registration of
 * the services that the component provides. Implemented by the middleware.
 */
public interface ComponentContext {
	public void addMiddlewareListener(MiddlewareListener listener);

	public void removeMiddlewareListener(MiddlewareListener listener);

	/**
	 * Registers a service (a binder) under an interface name, with properties
	 * that may be null; its configName property names its configuration.
	 */
	public ServiceRegistration registerService(String interfaceName,
			Object service, Dictionary properties);
}
