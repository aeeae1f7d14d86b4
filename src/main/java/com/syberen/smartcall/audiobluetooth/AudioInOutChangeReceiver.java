package com.syberen.smartcall.audiobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import unnamed.PaymentEvent;
import unnamed.AppUtils;

/**
 * Tracks whether Bluetooth is on and whether a Bluetooth audio device is connected, using
 * wired-headset and Bluetooth broadcasts. Callers share one instance from getInstance, so they all
 * read the same flags.
 */
public class AudioInOutChangeReceiver extends BroadcastReceiver {

	private static AudioInOutChangeReceiver instance;

	private Context context;
	private AudioManager audioManager;

	private boolean bluetoothEnabled = false;
	private boolean audioConnected = false;

	/**
	 * Private so instances come only from getInstance. It keeps the context from the first call;
	 * contexts passed to later getInstance calls are ignored.
	 */
	private AudioInOutChangeReceiver(Context context) {

		AppUtils.logError(getClassName(),"AudioInOutChangeReceiver()");

		if (this.context == null) {
			this.context = context;
		}
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public boolean isAudioConnected() {
		return audioConnected;
	}

	public String getClassName() {
		return AudioInOutChangeReceiver.class.getCanonicalName();
	}

	/**
	 * The first call also reads the current adapter state, so the flags are valid before any
	 * broadcast arrives.
	 */
	public static AudioInOutChangeReceiver getInstance(Context context) {

		if (instance == null) {

			instance = new AudioInOutChangeReceiver(context);
			instance.refreshBluetoothState();
		}

		return instance;
	}

	/**
	 * Re-reads the adapter and overwrites both flags. audioConnected is true only when Bluetooth
	 * is enabled and the A2DP or headset profile reports STATE_CONNECTED. A missing or disabled
	 * adapter clears both flags.
	 */
	public void refreshBluetoothState() {

		BluetoothAdapter bT = null;

		// Up to API 17 the adapter comes from the static getter. Later versions go through
		// BluetoothManager, which needs the stored context.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			bT = BluetoothAdapter.getDefaultAdapter();
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bT = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		}

		if (bT != null && bT.isEnabled()) {

			bluetoothEnabled = true;
			audioConnected = false;

			// Audio is connected when an A2DP or headset profile device is connected
			if (bT.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
					|| bT.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
				audioConnected = true;
			} else {
				audioConnected = false;
			}
		} else {
			bluetoothEnabled = false;
			audioConnected = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The manager is cached on the first broadcast and reused for later ones.
		this.audioManager = getAudioManager(context);

		String action = intent.getAction();
		// Broadcasts with no action are ignored.
		if (!TextUtils.isEmpty(action)) {

			// wired headset plugged or unplugged
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

				handleHeadsetPlug(context, intent);

			} else
				// monitors connect/disconnect of device
				// monitors change in bluetooth state
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
						|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
						|| BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
						|| BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

					handleBluetoothEvent(context, intent);
				}
		}
	}

	/**
	 * Only logs. state is 0 for unplugged and 1 for plugged; a missing extra gives -1, which falls
	 * to the default case.
	 */
	public void handleHeadsetPlug(final Context context, Intent intent) {

		int state = intent.getIntExtra("state", -1);
		String name = intent.getStringExtra("name");
		int microphone = intent.getIntExtra("microphone", -1);

		switch (state) {
			case 0:
				AppUtils.logError(getClassName(),"Headset is unplugged");
				break;
			case 1:
				AppUtils.logError(getClassName(),"Headset is plugged");
				break;
			default:
				AppUtils.logError(getClassName(),"I have no idea what the headset state is");
		}
	}

	public void handleBluetoothEvent(final Context context, Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if (!TextUtils.isEmpty(action)) {

				// ACL disconnect clears audioConnected here, before the state switch below can
				// overwrite it. Any device connects over ACL, a keyboard or a watch too, so an ACL
				// connect re-reads the A2DP and headset profiles instead.
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					audioConnected = false;
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					refreshBluetoothState();
				}

				String deviceName = "";

				// Adapter power states (10-13) come in EXTRA_STATE of ACTION_STATE_CHANGED, connection
				// states (0-3) in EXTRA_CONNECTION_STATE of ACTION_CONNECTION_STATE_CHANGED. An ACL
				// intent carries neither: the value is ERROR, which matches no case, so only the ACL
				// step above changes the flags.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));

				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						AppUtils.logError(getClassName(), "STATE_OFF");

						bluetoothEnabled = false;
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						AppUtils.logError(getClassName(), "STATE_TURNING_OFF");
						break;

					case BluetoothAdapter.STATE_ON:
						AppUtils.logError(getClassName(), "STATE_ON");

						bluetoothEnabled = true;
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						AppUtils.logError(getClassName(), "STATE_TURNING_ON");
						break;

					// The connected and disconnected cases also post an event through
					// EventBus, so other components hear of the change without polling the
					// flag. A connection to any profile, a keyboard's or a watch's too, reports
					// STATE_CONNECTED, so the connected case re-reads the A2DP and headset
					// profiles and posts only when one of them is connected.
					case BluetoothAdapter.STATE_CONNECTED:
						AppUtils.logError(getClassName(), "STATE_CONNECTED");

						refreshBluetoothState();
						if (audioConnected) {
							EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.START_BLUETOOTH_AUDIO));
						}

						break;

					// Disconnecting is handled like disconnected, so the stop event is posted
					// before the link is fully down.
					case BluetoothAdapter.STATE_DISCONNECTED:
					case BluetoothAdapter.STATE_DISCONNECTING:
						AppUtils.logError(getClassName(), "STATE_DISCONNECTED");

						audioConnected = false;
						EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.STOP_BLUETOOTH_AUDIO));

						break;
				}

				deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				AppUtils.logError(getClassName(), "deviceName : " + deviceName);

				BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (bluetoothDevice != null) {
					AppUtils.logError(getClassName(), "device get Name : " + bluetoothDevice.getName());
				}
			}
		}
	}

	/**
	 * Fetched once and kept for the life of the receiver.
	 */
	private AudioManager getAudioManager(Context context) {

		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		return audioManager;
	}
}
