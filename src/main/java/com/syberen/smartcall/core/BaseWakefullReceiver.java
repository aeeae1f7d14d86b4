/*
 * Logs the concrete receiver's class name for every broadcast and does nothing else, starting no
 * service.
 */
package com.syberen.smartcall.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.AppUtils;

public class BaseWakefullReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppUtils.logError("smartcall receiver", "onReceive : " + this.getClass().getSimpleName());
	}
}
