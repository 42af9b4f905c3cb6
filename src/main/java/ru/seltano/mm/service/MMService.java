package ru.seltano.mm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.seltano.mm.Util;

/**
 * The library's service: binding it gives an MMBinder whose factory makes the terminal objects.
 */
public class MMService extends Service {
	final MMBinder binder = new MMBinder(new MMFactory());

	@Override
	public void onCreate() {
		super.onCreate();
		Util.setContext(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
