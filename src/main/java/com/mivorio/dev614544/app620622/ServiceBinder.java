package com.mivorio.dev614544.app620622;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns; clients take the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
