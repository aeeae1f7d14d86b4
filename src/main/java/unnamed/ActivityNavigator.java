/*
 * Opens a screen by starting an explicit Intent for the given activity class from the caller's
 * context; one shared instance serves every caller.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Opens app screens by their activity class.
 */
public class ActivityNavigator {

    private static final ActivityNavigator instance = new ActivityNavigator();

    public static ActivityNavigator getInstance() {
        return instance;
    }

    private ActivityNavigator() {
    }

    public void open(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }
}
