/*
 * Keeps SmartXService running by checking once a minute whether it is alive and starting it when
 * it is not. onCreate builds the Handler and the self-reposting check, and each onStartCommand
 * clears any pending check and schedules a fresh one 60000 ms ahead. startMonitoring is the entry
 * point and can start the service through WakefulBroadcastReceiver; onStartCommand then releases
 * that wake lock. When the service is destroyed or memory runs low, scheduleReboot asks for a
 * restart, but only while the autostart setting is on.
 */
package com.syberen.smartcall.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syberen.smartcall.activities.KeepServiceActivity;
import com.syberen.smartcall.receivers.MonitoringXReceiver;

import unnamed.SettingsReader;

public class MonitoringService extends Service {
	public static final String TAG = MonitoringService.class.getSimpleName();
	/**
	 * Created in onCreate together with handler; both stay null until then, which is what the null
	 * checks below guard against.
	 */
	Runnable monitorRunnable = null;
	Handler handler = null;
	
	/**
	 * Used both as the gap between checks and as the delay before the first check after each start
	 * command.
	 */
	private final int checkIntervalMs = 60000;
	private final int longIntervalMs = 120000;
	private final boolean restartOnKill = true;
	private final boolean debugMode = false;
	private final boolean showNotification = true;
	/**
	 * Chooses in scheduleReboot between a wake-up alarm to MonitoringXReceiver and an immediate
	 * broadcast; while it is false the broadcast branch runs.
	 */
	boolean useAlarm = false;

	@Override
	public void onCreate() {
		super.onCreate();

		handler=new Handler();
		
		// The runnable posts itself again at the end of each run. After the first post it repeats
		// every 60000 ms until onDestroy removes it.
		monitorRunnable=new Runnable() {        
		    @Override
		    public void run() {

		    	if(!isServiceRunning(SmartXService.class))
		    	{
	    			Intent intent= new Intent(MonitoringService.this,SmartXService.class);	    			
	    			startService(intent);
		    	}

				if(handler!=null && monitorRunnable!=null)
				{
		            handler.postDelayed(monitorRunnable, checkIntervalMs);
				}
		    }
		};         
		
	}
	
    /**
     * Scans every running service the system reports, with no limit on the count, and matches on
     * the fully qualified class name only.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(handler!=null && monitorRunnable!=null)
		{
			// Removing before posting leaves at most one pending check; without it, each start
			// command would add another loop that reposts itself every minute.
			handler.removeCallbacks(monitorRunnable);
			handler.postDelayed(monitorRunnable, checkIntervalMs);
		}
		
		logStatus("");
		
		// Only startMonitoring(context, true) sets "wakefull" to 1, and only those intents carry
		// the wake lock that completeWakefulIntent releases. A restarted sticky service receives a
		// null intent, hence the null check.
		if(intent != null && intent.hasExtra("wakefull") && intent.getIntExtra("wakefull", 0)==1)
		{
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
		
		// START_STICKY has the system recreate the service after it is killed and call
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the check loop before the restart request goes out.
		handler.removeCallbacks(monitorRunnable);
		scheduleReboot("onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		scheduleReboot("onLowMemory");
		super.onLowMemory();
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task from the recent-tasks list.
        KeepServiceActivity.start(this);
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    
	private void logStatus(String details)
	{
		if(SettingsReader.isServiceAutostart(this))
		{
		}
	}
	
	/**
	 * Does nothing unless SettingsReader reports autostart enabled.
	 */
	private void scheduleReboot(String reason)
	{
		if(SettingsReader.isServiceAutostart(this))
		{
			if(useAlarm)
			{
				AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				long timeMs = System.currentTimeMillis() + 10 * 1000; //10 sec delay

				Intent restartServiceIntent = new Intent(getApplicationContext(), MonitoringXReceiver.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					restartServiceIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
				
				// The fixed request code 131 together with FLAG_UPDATE_CURRENT reuses one
				// PendingIntent, so a second call replaces the pending alarm rather than adding
				// another.
				PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 131, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, restartServicePendingIntent);
			}
			else
			{
				Intent intent = new Intent("com.syberen.smartcall.action.MONITORING_REBOOT");
				sendBroadcast(intent);
			}
		}
	}

	 /**
	  * Binds the intent to the application context so it does not hold onto the caller;
	  * wakeful=true also holds a wake lock until onStartCommand releases it.
	  */
	 public static void startMonitoring(Context context, boolean wakeful) {
		 Intent msgIntent = new Intent(context.getApplicationContext(),MonitoringService.class);
		 if(wakeful)
		 {
			 msgIntent.putExtra("wakefull", 1);
			 WakefulBroadcastReceiver.startWakefulService(context, msgIntent);
		 }
		 else
		 {
			 context.startService(msgIntent);
		 }
	 }
	 
	 public static void startMonitoring(Context context) {
		 startMonitoring(context, false);
	 }
}
