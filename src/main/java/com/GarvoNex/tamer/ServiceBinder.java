package com.GarvoNex.tamer;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a caller in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return this.service;
	}
}
