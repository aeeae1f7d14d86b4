/*
 * Hands out rising integer ids under a class-wide lock. The counter is seeded on first use from
 * the value saved in preferences, so numbering continues after a restart, and each new id is saved
 * before it is returned.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class FcmIdGenerator {

    private static AtomicInteger counter = null;

    public static int nextFcmId(Context context) {

        synchronized (FcmIdGenerator.class) {
            if (counter == null) {
                int currentId = AppPreferences.getInstance(context).getInt("atomic_init_value_for_fcm", 0);
                counter = new AtomicInteger(currentId);
            }
            int nextId = counter.incrementAndGet();
            AppPreferences.getInstance(context).putInt("atomic_init_value_for_fcm", nextId);
            return nextId;
        }
    }
}
