/*
 * Tests how the audio receiver reacts to Bluetooth broadcasts around a registered SIP account.
 * connectionState sends the adapter-wide connection change, which names no device or profile. The
 * headset profile state on the shadow adapter is what makes a connection carry audio or not. The
 * first test moves audio to SCO and in-call mode when a headset connects, then back to normal when
 * it drops. The second shows that a device without the headset profile changes nothing.
 */
package com.syberen.smartcall.audiobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.syberen.smartcall.SipTest;

import org.junit.Test;

public class AudioInOutChangeReceiverTest extends SipTest {

    /** The adapter's connection state as it changes, for a connection to any profile. */
    private void connectionState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
    }

    @Test
    public void aBluetoothHeadsetTakesAndGivesBackTheCallAudio() throws Exception {
        registered();
        AudioManager audio = app.getSystemService(AudioManager.class);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();

        // The broadcast is the same in both tests, so the headset profile state set here is what
        // tells them apart.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        connectionState(BluetoothAdapter.STATE_CONNECTED);
        // The switch to SCO happens later than the broadcast, so the test polls for it.
        waitFor(audio::isBluetoothScoOn);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(AudioInOutChangeReceiver.getInstance(app).isAudioConnected());

        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        connectionState(BluetoothAdapter.STATE_DISCONNECTED);
        waitFor(() -> !audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(AudioInOutChangeReceiver.getInstance(app).isAudioConnected());
    }

    @Test
    public void aKeyboardConnectingIsNoAudioDevice() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is off while registering and turned on afterwards, so the receiver starts
        // with Bluetooth disabled and must notice the change.
        adapter.disable();
        registered();
        adapter.enable();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        AudioInOutChangeReceiver receiver = AudioInOutChangeReceiver.getInstance(app);
        // Wait until the receiver reports Bluetooth on, or audio connected. Audio must then still
        // be off after the device connects.
        waitFor(() -> receiver.isBluetoothEnabled() || receiver.isAudioConnected());
        assertFalse(receiver.isAudioConnected());

        // The keyboard is the adapter's first connection: its connection state turns connected.
        connectionState(BluetoothAdapter.STATE_CONNECTED);
        // Idling the main looper delivers the pending broadcast before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receiver.isAudioConnected());
        assertFalse(app.getSystemService(AudioManager.class).isBluetoothScoOn());
    }
}
