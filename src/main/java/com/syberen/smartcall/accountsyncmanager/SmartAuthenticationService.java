/*
 * Bound service that builds one SmartCallAuthenticator per service instance in onCreate and
 * returns that authenticator's binder to every client that binds.
 */
package com.syberen.smartcall.accountsyncmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.SmartCallAuthenticator;

public class SmartAuthenticationService extends Service
{
    private SmartCallAuthenticator authenticator;

    @Override
    public void onCreate()
    {
        this.authenticator = new SmartCallAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return this.authenticator.getIBinder();
    }
}
