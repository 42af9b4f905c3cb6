package ru.seltano.mm.service;

import android.os.Binder;

/**
 * What MMService gives to the app that binds it (in the same process).
 */
public class MMBinder extends Binder {
	final MMFactory factory;

	MMBinder(MMFactory factory) {
		this.factory = factory;
	}

	public MMFactory getFactory() {
		return factory;
	}
}
