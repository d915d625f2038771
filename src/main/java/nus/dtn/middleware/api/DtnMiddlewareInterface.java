package nus.dtn.middleware.api;

import android.os.IBinder;

/**
 * The middleware as an upper layer sees it: its events, the components it
 * loads and the interfaces they register. Implemented by the middleware.
 */
public interface DtnMiddlewareInterface {
	public void addMiddlewareListener(MiddlewareListener listener);

	public void removeMiddlewareListener(MiddlewareListener listener);

	public void addComponentListener(ComponentListener listener);

	public void removeComponentListener(ComponentListener listener);

	public void addInterfaceListener(InterfaceListener listener);

	public void removeInterfaceListener(InterfaceListener listener);

	/** Loads and starts the component in a jar; returns the component's cookie. */
	public String loadComponent(String jarLocation, IBinder yourBinder);

	/** Unloads the component with the given cookie. */
	public void unloadComponent(String componentCookie);

	/**
	 * Returns an instance of the named interface whose properties match the
	 * LDAP filter (null matches any), or null if there is none.
	 */
	public DtnInterface getInterface(String interfaceName, String filter,
			IBinder yourBinder);

	/** Returns the named interface provided by a loaded component, or null. */
	public DtnInterface getProvidedInterface(String componentCookie,
			String interfaceName, IBinder yourBinder);

	/** Gives back an interface instance by its cookie. */
	public void ungetInterface(String interfaceCookie);
}
