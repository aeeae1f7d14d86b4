/*
 * Application that installs MultiDex, registers the database model classes with ActiveAndroid,
 * optionally sets up crash reporting by email, initializes preferences, then marks itself
 * initialized and notifies a registered callback before running activation. onTerminate releases
 * the database and a shared resource manager.
 */
package com.syberen.smartcall.core;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.syberen.smartcall.R;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.FavoriteContact;
import com.syberen.smartcall.tables.LastMessageThread;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;
import com.syberen.smartcall.tables.PendingMessageStatus;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import unnamed.PermissionRequester;
import unnamed.ResourceManager;
import unnamed.DebugFlags;
import unnamed.PreferenceFacade;
import unnamed.ActivationApi;
import unnamed.PlayServicesConnector;
import unnamed.AppUtils;

/**
 * Crash reports show a toast; the text comes from string resources.
 */
@ReportsCrashes(
		mailTo = "reports@mail.example",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		resDialogText = R.string.crash_dialog_text
)

public class BaseApplication extends Application {

	/**
	 * Stays 0 until onCreate finishes its setup, then becomes 1; read through isInitialized.
	 */
	static int initialized = 0;
	public static boolean debugMode = true;

	private InitCallback initCallback = null;

	public static int isInitialized() {
		return initialized;
	}

	@Override
	protected void attachBaseContext(Context context) {

		AppUtils.logError("smartcall application", "attachBaseContext : " + this.getClass().getSimpleName());
		super.attachBaseContext(context);

		// Called after super.attachBaseContext because installing needs the base context already
		// attached.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		AppUtils.logError("smartcall application", "onCreate : " + this.getClass().getSimpleName());
		super.onCreate();

		if (DebugFlags.isDebug()) {

		}

		PermissionRequester.init(this);

		Configuration.Builder builder = new Configuration.Builder(this);
		// All model classes must be added before ActiveAndroid.initialize reads the configuration.
		builder.addModelClasses(MessageItem.class);
		builder.addModelClasses(MessageThread.class);
		builder.addModelClass(LastMessageThread.class);
		builder.addModelClass(CallHistory.class);
		builder.addModelClass(FavoriteContact.class);
		builder.addModelClass(PendingMessageStatus.class);

		ActiveAndroid.initialize(builder.create());

		if (DebugFlags.isDebug()) {
			ActiveAndroid.setLoggingEnabled(true);
		}

		// ACRA is set up only when crash reporting is enabled and Play Services is not available.
		if (DebugFlags.isCrashReportingEnabled() && !PlayServicesConnector.isPlayServicesAvailable(BaseApplication.this)) {
			ACRA.init(BaseApplication.this);
			ACRA.getErrorReporter().setReportSender(new CrashReportSender());
		}

		PreferenceFacade.init(BaseApplication.this);

		// Set before the callback and activation so code they trigger sees the app as initialized.
		initialized = 1;

		// onCreate checks this once, so a callback set afterwards is never called from here.
		if (initCallback != null) {
			initCallback.onInitialized();
		}

		ActivationApi.activate(getApplicationContext());
		ActivationApi.syncState(getApplicationContext());
	}

	@Override
	public void onTerminate() {

		AppUtils.logError("smartcall application", "onTerminate : " + this.getClass().getSimpleName());
		super.onTerminate();

		ActiveAndroid.dispose();
		ResourceManager.getInstance().release();
	}

	public void setInitCallback(InitCallback callback) {
		this.initCallback = callback;
	}

	/**
	 * Sends each report through AppUtils.sendEmail, using the report text as the body and the
	 * package name in the subject.
	 */
	class CrashReportSender implements ReportSender {

		private CrashReportSender() {
		}

		@Override
		public void send(Context context, CrashReportData report) throws ReportSenderException {

			AppUtils.sendEmail(
				BaseApplication.this,
				getString(R.string.crash_mail_to),
				getPackageName() + " Crash Report",
				report.toString(),
				"An error has occurred! Send an error report?");
		}
	}

	public interface InitCallback {
		void onInitialized();
	}
}
