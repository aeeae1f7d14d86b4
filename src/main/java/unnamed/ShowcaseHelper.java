/*
 * show reads a stored flag keyed by the showcase id and returns at once if it is set. Otherwise,
 * it posts a task that runs after the delay and adds a full-screen overlay on top of the
 * activity's content view. The overlay is tagged with the same key, so a second show for that id
 * adds nothing while the first overlay is still on screen. Tapping the button removes the overlay,
 * stores the flag and then runs onDismiss, in that order.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-time hint: a dark overlay over the screen with a text and a dismiss button above the view
 * it points at. Each showcase id is shown until it is dismissed once, then never again.
 */
public class ShowcaseHelper {

    /**
     * Used as the prefix of both the preference key and the overlay's view tag. For example, the
     * id "calls" gives "showcase_done_calls".
     */
    private static final String PREF_PREFIX = "showcase_done_";

    /**
     * delay is in milliseconds; a negative delay shows the hint at once. onDismiss runs after the
     * dismiss button is tapped.
     */
    public static void show(final Activity activity, long delay, final String showcaseId, final String text, final String dismissText,
                            final View target, final Runnable onDismiss) {
        if (AppPreferences.getInstance(activity).getBoolean(PREF_PREFIX + showcaseId, false)) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so show must be called on a thread
        // that has one, normally the UI thread, where views may be added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay may outlast the screen; a finishing activity gets no overlay.
                if (activity.isFinishing()) {
                    return;
                }
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // A second show for the same id before the first is dismissed finds the tagged
                // overlay and adds nothing.
                if (content == null || content.findViewWithTag(PREF_PREFIX + showcaseId) != null) {
                    return;
                }
                final FrameLayout overlay = new FrameLayout(activity);
                overlay.setTag(PREF_PREFIX + showcaseId);
                overlay.setBackgroundColor(0xcc000000);
                // Clickable, so taps on the dark area are consumed and do not reach the views
                // underneath; only the button closes the hint.
                overlay.setClickable(true);

                LinearLayout hint = new LinearLayout(activity);
                hint.setOrientation(LinearLayout.VERTICAL);
                // END gravity lines up the text and the button at the end edge of the hint column.
                hint.setGravity(Gravity.END);
                TextView textView = new TextView(activity);
                textView.setText(text);
                textView.setTextColor(Color.WHITE);
                Button button = new Button(activity);
                button.setText(dismissText);
                hint.addView(textView);
                hint.addView(button);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
                // A target that is not laid out yet has height 0, and the hint then stays in the
                // bottom-end corner with no margin.
                if (target != null && target.getHeight() > 0) {
                    // Just above the target.
                    int[] targetPos = new int[2];
                    int[] contentPos = new int[2];
                    target.getLocationInWindow(targetPos);
                    content.getLocationInWindow(contentPos);
                    // The margin runs from the content's bottom edge up to the target's top, so
                    // the hint ends where the target begins. For example, content 1000 px high
                    // with the target's top 800 px below the content's top gives a 200 px margin.
                    params.bottomMargin = content.getHeight() - (targetPos[1] - contentPos[1]);
                }
                overlay.addView(hint, params);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup) overlay.getParent()).removeView(overlay);
                        // The flag is stored only here, so a hint closed any other way, such as by
                        // leaving the screen, shows again next time.
                        AppPreferences.getInstance(activity).putBoolean(PREF_PREFIX + showcaseId, true);
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                });
                content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, Math.max(delay, 0));
    }
}
