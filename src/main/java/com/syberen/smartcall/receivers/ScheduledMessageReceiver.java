/*
 * Reads the message type, content, number and id from the intent's extras, using 0, "", "" and -1
 * when an extra is missing, and posts a SENDING MessageSendEvent. The wake lock covers only the
 * synchronous part of EventBus.post, so subscribers that EventBus runs on another thread may still
 * be working after it is released.
 */
package com.syberen.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppUtils;
import unnamed.MessageSendEvent;

/**
 * Hands a scheduled message to the event bus, where SmartXService sends it, while a partial
 * wake lock keeps the CPU on.
 */
public class ScheduledMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScheduledMessageReceiver");
        wl.acquire();
        int type = AppUtils.getIntExtra(intent, "param_message_type", 0);
        String bodyString = AppUtils.getStringExtra(intent, "param_message_content", "");
        String scheduledNumber = AppUtils.getStringExtra(intent, "param_message_number", "");
        // -1 stands for a missing id, so anything handling the event has to tolerate that value.
        long messageID = AppUtils.getLongExtra(intent, "param_message_id", -1L);
        EventBus.getDefault().post(new MessageSendEvent(MessageSendEvent.MessageSendState.SENDING, type, bodyString, scheduledNumber, messageID));
        wl.release();
    }
}
