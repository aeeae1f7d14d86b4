/*
 * For media-button broadcasts, shows a short toast naming which of five key codes arrived. Other
 * actions and other key codes do nothing. The key event's action, down or up, is not checked, so
 * every matching event shows a toast.
 */
package com.syberen.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.AppUtils;

public class RemoteAudioReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Key codes are compared in order and the first match wins, so each event shows at
            // most one toast.
            if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode())
                AppUtils.showToast(context, "BL play");
            else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode())
                AppUtils.showToast(context, "BL stop");
            else if (KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK == event.getKeyCode())
                AppUtils.showToast(context, "BL audio track");
            else if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode())
                AppUtils.showToast(context, "BL volume down");
            else if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode())
                AppUtils.showToast(context, "BL volume up");
        }
    }
}
