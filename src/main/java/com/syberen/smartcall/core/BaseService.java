/*
 * Base service that logs each lifecycle call with the concrete subclass name and then defers to
 * Service.
 */
package com.syberen.smartcall.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AppUtils;

public class BaseService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {

		AppUtils.logError("smartcall service", "onBind : " + this.getClass().getSimpleName());
		// Returning null means clients that bind get no binder from this class.
		return null;
	}

	@Override
	public void onCreate() {

		AppUtils.logError("smartcall service", "onCreate : " + this.getClass().getSimpleName());
		super.onCreate();
	}

	@Override
	public boolean onUnbind(Intent intent) {

		AppUtils.logError("smartcall service", "onUnbind : " + this.getClass().getSimpleName());
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AppUtils.logError("smartcall service", "onStartCommand : " + this.getClass().getSimpleName());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		AppUtils.logError("smartcall service", "onDestroy : " + this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		AppUtils.logError("smartcall service", "onStart : " + this.getClass().getSimpleName());
		super.onStart(intent, startId);
	}

	@Override
	public ComponentName startService(Intent service) {

		// Logs the name of the calling service, not the service named in the intent.
		AppUtils.logError("smartcall service", "startService : " + this.getClass().getSimpleName());
		return super.startService(service);
	}
}
