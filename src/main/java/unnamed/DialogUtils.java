/*
 * Stateless helpers for dialog layout and motion: they read a platform dimension, animate a view's
 * height over 200 ms through ResizeAnimation, test whether a list is scrolled to its top, inflate
 * a layout only when no view is given, and map a gravity to an enter or exit animation resource.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.syberen.smartcall.R;

final class DialogUtils {
    static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier gives 0 when the platform has no status_bar_height dimension, and the
        // result then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    static void animateHeight(View view, int height, Animation.AnimationListener listener) {
        // Starts from the view's current height, so a view that has not been laid out yet animates
        // from 0.
        Animation a = new ResizeAnimation(view, view.getHeight(), height);
        a.setAnimationListener(listener);
        a.setDuration(200);
        view.startAnimation(a);
    }

    static boolean isAtTop(AbsListView absListView) {
        View topChild = absListView.getChildAt(0);
        // getChildAt(0) is null on an empty list, but the child count test comes first in the ||,
        // so topChild is only dereferenced when a child exists.
        return absListView.getChildCount() == 0 || topChild.getTop() == 0;
    }

    static View inflateOrReuse(Context context, int id, View view) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A supplied view is always returned unchanged; with no view and an id of -1 the result is
        // null.
        if (view == null && id != -1) {
            return inflater.inflate(id, null);
        } else {
            return view;
        }
    }

    static int getTransitionAnimation(int gravity, boolean isTransitionIn) {
        int resource = -1;

        // Only an exact TOP, BOTTOM or CENTER matches; a combined value such as
        // TOP|CENTER_HORIZONTAL, or any other gravity, gives -1.
        switch (gravity) {
            case Gravity.TOP:
                resource = isTransitionIn ? R.anim.slide_in_top : R.anim.slide_out_top;
                break;

            case Gravity.BOTTOM:
                resource = isTransitionIn ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
                break;

            case Gravity.CENTER:
                resource = isTransitionIn ? R.anim.fade_in_center : R.anim.fade_out_center;
                break;
        }

        return resource;
    }
}
