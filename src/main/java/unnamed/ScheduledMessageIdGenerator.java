/*
 * Hands out increasing ids for scheduled messages by the same scheme as notification ids, but with
 * its own stored counter, so the two sequences are independent. Under the class lock the counter
 * is seeded once from storage, and each new value is saved before it is returned. The first id
 * after a fresh install is 1.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class ScheduledMessageIdGenerator {

    private static AtomicInteger scheduledIdCounter = null;

    public static int nextScheduledMessageId(final Context context) {
        synchronized (ScheduledMessageIdGenerator.class) {
            if (null == scheduledIdCounter) {
                int atomicInitValue =
                        AppPreferences
                                .getInstance(context)
                                .getInt("atomic_init_value_for_scheduledmessage", 0);

                scheduledIdCounter = new AtomicInteger(atomicInitValue);
            }

            int nextValue = scheduledIdCounter.incrementAndGet();
            AppPreferences
                    .getInstance(context)
                    .putInt("atomic_init_value_for_scheduledmessage", nextValue);
            return nextValue;
        }
    }
}
