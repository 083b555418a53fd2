package com.ixlerel.dev22199.app756175;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so get() may return null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a client holding the binder does not keep the service in memory.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
