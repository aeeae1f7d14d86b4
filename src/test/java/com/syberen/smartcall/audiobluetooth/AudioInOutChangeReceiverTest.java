package com.syberen.smartcall.audiobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.AudioManager;

import com.syberen.smartcall.SipTest;

import org.junit.Test;

public class AudioInOutChangeReceiverTest extends SipTest {

    private void headset(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
    }

    @Test
    public void aBluetoothHeadsetTakesAndGivesBackTheCallAudio() throws Exception {
        registered();
        AudioManager audio = app.getSystemService(AudioManager.class);

        headset(BluetoothAdapter.STATE_CONNECTED);
        waitFor(audio::isBluetoothScoOn);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(AudioInOutChangeReceiver.getInstance(app).isAudioConnected());

        headset(BluetoothAdapter.STATE_DISCONNECTED);
        waitFor(() -> !audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(AudioInOutChangeReceiver.getInstance(app).isAudioConnected());
    }

    @Test
    public void aKeyboardConnectingIsNoAudioDevice() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.disable();
        registered();
        adapter.enable();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        AudioInOutChangeReceiver receiver = AudioInOutChangeReceiver.getInstance(app);
        waitFor(() -> receiver.isBluetoothEnabled() || receiver.isAudioConnected());
        assertFalse(receiver.isAudioConnected());
    }
}
