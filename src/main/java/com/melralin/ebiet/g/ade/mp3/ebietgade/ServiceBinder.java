package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
	/**
	 * Held weakly, so a client holding the binder does not keep the service alive; get() returns
	 * null once it is collected.
	 */
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
