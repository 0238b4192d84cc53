/*
 * Holds one service object for a client in the same process, which casts the binder and calls
 * getService.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * The binder that a service's onBind returns; getService hands a bound client the service.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
