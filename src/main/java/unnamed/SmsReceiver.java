/*
 * register creates one receiver per context after dropping any earlier one, and records it in a
 * static map that unregister reads. Both methods are synchronized on the class, so the map and the
 * system registrations stay in step. onReceive turns the broadcast's PDU array into platform SMS
 * parts and joins their bodies per sender in arrival order. It then calls the listener once for
 * each sender.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hears incoming text messages (android.provider.Telephony.SMS_RECEIVED) for a screen while it is
 * registered, and hands each one to that screen's listener. register and unregister are keyed by
 * the screen's context.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Holds each registered context strongly until unregister is called with it, so every register
     * needs a matching unregister.
     */
    private static final Map<Context, SmsReceiver> receivers = new HashMap<>();

    private final SmsListener listener;

    private SmsReceiver(SmsListener listener) {
        this.listener = listener;
    }

    public static synchronized void register(Context context, SmsListener listener) {
        // Dropping the old receiver first keeps at most one per context, so registering twice does
        // not deliver each message twice.
        unregister(context);
        SmsReceiver receiver = new SmsReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(SMS_RECEIVED));
        receivers.put(context, receiver);
    }

    public static synchronized void unregister(Context context) {
        // For a context that was never registered, remove returns null and nothing is
        // unregistered, so repeated calls are harmless.
        SmsReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast without a PDU array is ignored here rather than failing on the cast below.
        if (extras == null || !(extras.get("pdus") instanceof Object[])) {
            return;
        }
        Object[] pdus = (Object[]) extras.get("pdus");
        // The format extra tells createFromPdu how to parse each PDU; it is only used on API 23
        // and later.
        String format = extras.getString("format");

        // The parts of a long message arrive together, one PDU each: they are joined per sender.
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        for (Object pdu : pdus) {
            android.telephony.SmsMessage part;
            if (Build.VERSION.SDK_INT >= 23) {
                part = android.telephony.SmsMessage.createFromPdu((byte[]) pdu, format);
            } else {
                part = android.telephony.SmsMessage.createFromPdu((byte[]) pdu);
            }
            // Parts that cannot be parsed or have no sender are dropped. A broadcast made only of
            // such parts calls the listener zero times.
            if (part == null || part.getOriginatingAddress() == null) {
                continue;
            }
            String sender = part.getOriginatingAddress();
            // The LinkedHashMap keeps senders in the order of their first part, so the listener is
            // called in that order.
            if (!bodies.containsKey(sender)) {
                bodies.put(sender, new StringBuilder());
            }
            if (part.getMessageBody() != null) {
                bodies.get(sender).append(part.getMessageBody());
            }
        }

        for (Map.Entry<String, StringBuilder> entry : bodies.entrySet()) {
            // A receiver registered on a context has onReceive called on the main thread by
            // default, so the listener runs there too.
            listener.onSmsReceived(new SmsMessage(entry.getKey(), entry.getValue().toString()));
        }
    }
}
