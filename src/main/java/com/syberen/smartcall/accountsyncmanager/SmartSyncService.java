/*
 * Bound service that exposes a SmartCallSyncAdapter binder; the adapter is stored in a static
 * field, so every instance of this service in the process shares one adapter.
 */
package com.syberen.smartcall.accountsyncmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.SmartCallSyncAdapter;

public class SmartSyncService extends Service
{
    private static final Object syncLock = new Object();
    private static SmartCallSyncAdapter syncAdapter = null;

    @Override
    public void onCreate()
    {
        // The lock makes the null check and the creation one step, so concurrent creates cannot
        // build two adapters.
        synchronized (syncLock)
        {
            if (syncAdapter == null)
                syncAdapter = new SmartCallSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
