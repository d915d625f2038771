/*
 * Stand-in for the DTN middleware, the host program that loads components and hands out their
 * interfaces. It is not rebuilt here: this plain in-process replacement lets LinkLayerStub and
 * LinkLayerProxy run. Listeners are told at once, in the caller's thread; LDAP filters are
 * matched by org.osgi.framework.FrameworkUtil; an interface's binder stands for the process
 * boundary, so every call and result is marshalled through parcels.
 */
package standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.ComponentListener;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareInterface;
import nus.dtn.middleware.api.InterfaceEvent;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class InProcessMiddleware implements DtnMiddlewareInterface {

	/** The start of a component in a jar, given the component's context when it is loaded. */
	public interface Component {
		void start(ComponentContext context) throws Exception;
	}

	private final List<MiddlewareListener> middlewareListeners = new CopyOnWriteArrayList<MiddlewareListener>();
	private final List<ComponentListener> componentListeners = new CopyOnWriteArrayList<ComponentListener>();
	private final List<InterfaceListener> interfaceListeners = new CopyOnWriteArrayList<InterfaceListener>();
	private final Map<String, Component> components = new HashMap<String, Component>();
	private final Map<String, String> loadedJarToCookie = new HashMap<String, String>();
	private final List<Registration> registrations = new ArrayList<Registration>();
	private final Set<String> interfaceCookies = new HashSet<String>();
	private int lastCookie = 0;

	/** Makes a component loadable by the name of its jar. */
	public synchronized void addComponent(String jarLocation, Component component) {
		components.put(jarLocation, component);
	}

	/** Returns the context of the named component, for a component started by the caller. */
	public ComponentContext getContext(final String componentName) {
		return new ComponentContext() {
			public void addMiddlewareListener(MiddlewareListener listener) {
				middlewareListeners.add(listener);
			}

			public void removeMiddlewareListener(MiddlewareListener listener) {
				middlewareListeners.remove(listener);
			}

			public ServiceRegistration registerService(String interfaceName, Object service,
					Dictionary properties) {
				Registration registration = new Registration(interfaceName, (IBinder) service,
						properties, componentName);
				synchronized (InProcessMiddleware.this) {
					registrations.add(registration);
				}
				tellInterfaceListeners(1, registration);
				return registration;
			}
		};
	}

	/** Tells every middleware listener that the middleware started. */
	public void start() {
		tellMiddlewareListeners(1);
	}

	/** Tells every middleware listener that the middleware is stopping. */
	public void stop() {
		tellMiddlewareListeners(2);
	}

	/** Tells every middleware listener that the middleware failed. */
	public void fail() {
		tellMiddlewareListeners(3);
	}

	public void addMiddlewareListener(MiddlewareListener listener) {
		middlewareListeners.add(listener);
	}

	public void removeMiddlewareListener(MiddlewareListener listener) {
		middlewareListeners.remove(listener);
	}

	public void addComponentListener(ComponentListener listener) {
		componentListeners.add(listener);
	}

	public void removeComponentListener(ComponentListener listener) {
		componentListeners.remove(listener);
	}

	public void addInterfaceListener(InterfaceListener listener) {
		interfaceListeners.add(listener);
	}

	public void removeInterfaceListener(InterfaceListener listener) {
		interfaceListeners.remove(listener);
	}

	/** Starts the component added under the jar's name; a jar already loaded keeps its cookie. */
	public String loadComponent(String jarLocation, IBinder yourBinder) {
		Component component;
		String cookie;
		synchronized (this) {
			cookie = loadedJarToCookie.get(jarLocation);
			if (cookie != null) {
				return cookie;
			}
			component = components.get(jarLocation);
			if (component == null) {
				throw new IllegalArgumentException("No component in " + jarLocation);
			}
			cookie = "component-" + ++lastCookie;
			loadedJarToCookie.put(jarLocation, cookie);
		}
		try {
			component.start(getContext(jarLocation));
		} catch (Exception e) {
			throw new IllegalStateException("Component in " + jarLocation + " failed to start", e);
		}
		return cookie;
	}

	/** Unregisters the component's services and tells component listeners it was unloaded. */
	public void unloadComponent(String componentCookie) {
		String jarLocation = jarOf(componentCookie);
		List<Registration> provided = new ArrayList<Registration>();
		synchronized (this) {
			loadedJarToCookie.remove(jarLocation);
			for (Registration registration : registrations) {
				if (registration.componentName.equals(jarLocation)) {
					provided.add(registration);
				}
			}
		}
		for (Registration registration : provided) {
			registration.unregister();
		}
		for (ComponentListener listener : componentListeners) {
			listener.onComponentEvent(new ComponentEvent(2, jarLocation));
		}
	}

	public DtnInterface getInterface(String interfaceName, String filter, IBinder yourBinder) {
		Filter ldapFilter = null;
		try {
			if (filter != null) {
				ldapFilter = FrameworkUtil.createFilter(filter);
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Bad filter " + filter, e);
		}
		for (Registration registration : registrations()) {
			if (registration.interfaceName.equals(interfaceName)
					&& (ldapFilter == null || ldapFilter.match(registration.properties))) {
				return handOut(registration);
			}
		}
		return null;
	}

	public DtnInterface getProvidedInterface(String componentCookie, String interfaceName,
			IBinder yourBinder) {
		String jarLocation = jarOf(componentCookie);
		for (Registration registration : registrations()) {
			if (registration.interfaceName.equals(interfaceName)
					&& registration.componentName.equals(jarLocation)) {
				return handOut(registration);
			}
		}
		return null;
	}

	public synchronized void ungetInterface(String interfaceCookie) {
		if (!interfaceCookies.remove(interfaceCookie)) {
			throw new IllegalArgumentException("No interface handed out as " + interfaceCookie);
		}
	}

	private synchronized String jarOf(String componentCookie) {
		for (Map.Entry<String, String> loaded : loadedJarToCookie.entrySet()) {
			if (loaded.getValue().equals(componentCookie)) {
				return loaded.getKey();
			}
		}
		throw new IllegalArgumentException("No component loaded as " + componentCookie);
	}

	private synchronized List<Registration> registrations() {
		return new ArrayList<Registration>(registrations);
	}

	private DtnInterface handOut(final Registration registration) {
		final String cookie;
		synchronized (this) {
			cookie = "interface-" + ++lastCookie;
			interfaceCookies.add(cookie);
		}
		// Calls reach the service only as parcels, as they would from another process.
		final IBinder boundary = new Binder() {
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				return registration.service.transact(code, data, reply, flags);
			}
		};
		return new DtnInterface() {
			public String getCookie() {
				return cookie;
			}

			public String getComponentName() {
				return registration.componentName;
			}

			public String getConfigName() {
				return registration.configName;
			}

			public IBinder getBinder() {
				return boundary;
			}
		};
	}

	private void tellMiddlewareListeners(int eventType) {
		for (MiddlewareListener listener : middlewareListeners) {
			listener.onMiddlewareEvent(new MiddlewareEvent(eventType));
		}
	}

	private void tellInterfaceListeners(int eventType, Registration registration) {
		for (InterfaceListener listener : interfaceListeners) {
			listener.onInterfaceEvent(new InterfaceEvent(eventType, registration.interfaceName,
					registration.componentName, registration.configName));
		}
	}

	/** A service registered by a component. */
	private class Registration implements ServiceRegistration<Object> {
		final String interfaceName;
		final IBinder service;
		final Dictionary<String, Object> properties;
		final String componentName;
		final String configName;

		@SuppressWarnings("unchecked")
		Registration(String interfaceName, IBinder service, Dictionary properties,
				String componentName) {
			this.interfaceName = interfaceName;
			this.service = service;
			this.properties = properties != null ? properties : new Hashtable<String, Object>();
			this.componentName = componentName;
			Object configName = this.properties.get("configName");
			this.configName = configName != null ? configName.toString() : "";
		}

		/** Removes the registration before the listeners hear of it, so none can take it again. */
		public void unregister() {
			synchronized (InProcessMiddleware.this) {
				if (!registrations.remove(this)) {
					throw new IllegalStateException("Service already unregistered");
				}
			}
			tellInterfaceListeners(2, this);
		}

		public ServiceReference<Object> getReference() {
			throw new UnsupportedOperationException("Not used by the link layer API");
		}

		public void setProperties(Dictionary<String, ?> properties) {
			throw new UnsupportedOperationException("Not used by the link layer API");
		}
	}
}
