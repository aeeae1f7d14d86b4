/*
 * Hands out increasing notification ids that continue across restarts. The counter is seeded once
 * from the stored value, and each new value is written back before it is returned.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdGenerator {

    private static AtomicInteger notificationIdCounter = null;

    public static int nextNotificationId(final Context context) {
        // The class lock keeps seeding and the increment-then-store step together, so two callers
        // never get the same id.
        synchronized (NotificationIdGenerator.class) {

            if (null == notificationIdCounter) {

                int atomicInitValue =
                        AppPreferences
                                .getInstance(context)
                                .getInt("atomic_init_value_for_notification", 0);

                notificationIdCounter = new AtomicInteger(atomicInitValue);
            }

            // On a fresh install the stored value is 0, so the first id is 1.
            int nextValue = notificationIdCounter.incrementAndGet();
            AppPreferences
                    .getInstance(context)
                    .putInt("atomic_init_value_for_notification", nextValue);
            return nextValue;
        }
    }
}
