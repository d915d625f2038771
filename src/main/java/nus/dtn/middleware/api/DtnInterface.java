package nus.dtn.middleware.api;

import android.os.IBinder;

/** An interface instance handed out by the middleware. Implemented by the middleware. */
public interface DtnInterface {
	/** Returns the cookie by which the instance is given back. */
	public String getCookie();

	/** Returns the name of the component that provides it. */
	public String getComponentName();

	/** Returns the configuration name it was registered under. */
	public String getConfigName();

	/** Returns the binder through which it is called. */
	public IBinder getBinder();
}
