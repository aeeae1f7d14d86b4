/*
 * Shows a modal panel inside the activity's existing view tree. The constructor wraps the
 * DialogContent's view in a container and places that inside a full-screen dimmed layer; show()
 * adds the layer to the activity's content root, and dismiss() removes it again after the out
 * animation. The Builder gathers placement, size, colour and listeners, and build() fixes them
 * into final fields. isShowing is derived from whether the layer has a parent, while a dismissing
 * flag covers the gap between the start of the out animation and the delayed removal.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * An overlay dialog drawn inside the activity's own content view rather than in a window of its
 * own. The DialogContent is placed at the chosen gravity over a dimmed, touch-absorbing layer and
 * slides or fades in and out with the DialogUtils animations. Back key and outside touch cancel it
 * when allowed. Build it with create(Context), where the context must be an Activity.
 */
public class Dialog {

    /**
     * An alpha of 0x66 is 102 of 255, so the layer is black at about 40% opacity.
     */
    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private final ViewGroup contentParent;
    private final ViewGroup overlay;
    private final ViewGroup contentContainer;
    private final DialogContent content;
    private final boolean cancelable;
    private final boolean canceledOnTouchOutside;
    private final DialogDismissListener onDismissListener;
    private final DialogCancelListener onCancelListener;
    private final DialogEventListener onEventListener;
    private final Animation inAnimation;
    private final Animation outAnimation;
    /**
     * new Handler() binds to the building thread's Looper, so build() must run on a thread that
     * has one, such as the UI thread. The delayed removal in dismiss runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True from the start of dismiss until the delayed removal runs; repeated dismiss calls in
     * that window do nothing.
     */
    private boolean dismissing = false;

    public static Builder create(Context context) {
        return new Builder(context);
    }

    private Dialog(Builder builder) {
        Context context = builder.context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException for any context that is not an Activity.
        // android.R.id.content is the root that show() adds the layer to.
        contentParent = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        content = builder.content;
        cancelable = builder.cancelable;
        canceledOnTouchOutside = builder.canceledOnTouchOutside;
        onDismissListener = builder.onDismissListener;
        onCancelListener = builder.onCancelListener;
        onEventListener = builder.onEventListener;

        // The animations are chosen from the builder's raw gravity, before the horizontal centring
        // below is added. A result of -1 means that gravity has no animation.
        int inRes = DialogUtils.getTransitionAnimation(builder.gravity, true);
        int outRes = DialogUtils.getTransitionAnimation(builder.gravity, false);
        // A null animation makes show skip animating and makes dismiss remove the layer with zero
        // delay.
        inAnimation = inRes == -1 ? null : AnimationUtils.loadAnimation(context, inRes);
        outAnimation = outRes == -1 ? null : AnimationUtils.loadAnimation(context, outRes);

        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(DIM_COLOR);
        // The layer takes every touch that misses the content, so the screen below stays out of
        // reach while the dialog shows.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial down event cancels, so one gesture cancels once. The move and
                // up events of that gesture are still consumed by the return below.
                if (event.getAction() == MotionEvent.ACTION_DOWN && canceledOnTouchOutside) {
                    cancel();
                }
                // Returning true even when not cancelling keeps every touch away from the views
                // underneath.
                return true;
            }
        });

        contentContainer = new FrameLayout(context);
        int gravity = builder.gravity;
        // With no horizontal part the content is centred across the screen.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            // E.g. the default Gravity.BOTTOM (0x50) has no bits under the 0x07 horizontal mask
            // and becomes 0x51, bottom and centred. Gravity.CENTER (0x11) already has a horizontal
            // part and is left as is.
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                builder.width, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // The array holds left, top, right, bottom in that order, as setMargins fills it; margins
        // never set stay 0.
        params.setMargins(builder.margins[0], builder.margins[1], builder.margins[2], builder.margins[3]);
        contentContainer.setLayoutParams(params);
        // Clickable, so touches on the content's blank parts do not fall through to the layer.
        contentContainer.setClickable(true);

        // The builder's colour resource id is passed through unchanged; its default is
        // android.R.color.white.
        content.setBackgroundColor(builder.backgroundColor);
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the up event acts, so one back press runs the event listener and the cancel
                // at most once each.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (onEventListener != null) {
                        onEventListener.accept(Dialog.this);
                    }
                    if (cancelable) {
                        cancel();
                    }
                    // The back key is consumed even when the dialog is not cancelable, so it never
                    // reaches the activity while the content has focus.
                    return true;
                }
                // True for the back key's down event, so that half of the press is swallowed too.
                // Every other key returns false and goes on to normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // The content's view is created once, at build time, not on each show.
        contentContainer.addView(content.createView(inflater, contentContainer));
        // The layer is complete but not attached; nothing appears on screen until show().
        overlay.addView(contentContainer);
    }

    /**
     * The view the content supplies (for a ViewDialogContent, its inflated layout).
     */
    public View getView() {
        return content.getView();
    }

    public boolean isShowing() {
        // Attachment is the whole state: show adds the layer and the delayed runnable in dismiss
        // removes it. So this stays true throughout the out animation.
        return overlay.getParent() != null;
    }

    public void show() {
        // A second show while the layer is attached does nothing, so the layer is never added
        // twice.
        if (isShowing()) {
            return;
        }
        // Added last to the content root, so it is drawn above the activity's own views.
        contentParent.addView(overlay);
        if (inAnimation != null) {
            contentContainer.startAnimation(inAnimation);
        }
        // The content takes focus so the back key reaches its key listener.
        contentContainer.requestFocus();
    }

    /**
     * Calls the cancel listener, then dismisses.
     */
    public void cancel() {
        if (onCancelListener != null) {
            onCancelListener.accept(this);
        }
        dismiss();
    }

    /**
     * Plays the out animation, then removes the dialog and calls the dismiss listener.
     */
    public void dismiss() {
        // Returns early while an out animation is pending, or when the dialog is not shown; in
        // those cases no dismiss listener is called.
        if (dismissing || !isShowing()) {
            return;
        }
        dismissing = true;
        long duration = 0;
        if (outAnimation != null) {
            contentContainer.startAnimation(outAnimation);
            // The removal waits for the animation's own duration, e.g. 300 ms for a 300 ms slide.
            // With no animation the delay is 0, and the removal still runs on a later turn of the
            // message loop rather than inside this call.
            duration = outAnimation.getDuration();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentParent.removeView(overlay);
                // Clearing the flag after removal lets the same Dialog be shown and dismissed
                // again.
                dismissing = false;
                if (onDismissListener != null) {
                    onDismissListener.accept(Dialog.this);
                }
            }
        }, duration);
    }

    public static class Builder {
        private final Context context;
        private DialogContent content;
        private int gravity = Gravity.BOTTOM;
        private int width = ViewGroup.LayoutParams.MATCH_PARENT;
        /**
         * Indexed 0 left, 1 top, 2 right, 3 bottom; all are 0 until setMargins is called.
         */
        private final int[] margins = new int[4];
        /**
         * Holds a colour resource id, not a packed colour value.
         */
        private int backgroundColor = android.R.color.white;
        /**
         * Both the back key and an outside touch cancel the dialog unless turned off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private DialogDismissListener onDismissListener;
        private DialogCancelListener onCancelListener;
        private DialogEventListener onEventListener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Back key cancels the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * A touch outside the content cancels the dialog.
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Margins of the content in pixels.
         */
        public Builder setMargins(int left, int top, int right, int bottom) {
            margins[0] = left;
            margins[1] = top;
            margins[2] = right;
            margins[3] = bottom;
            return this;
        }

        /**
         * Width of the content in pixels; the full width when never set.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * A colour resource id for the content's background.
         */
        public Builder setBackgroundColor(int colorResId) {
            this.backgroundColor = colorResId;
            return this;
        }

        public Builder setContent(DialogContent content) {
            this.content = content;
            return this;
        }

        /**
         * Gravity.TOP, BOTTOM or CENTER choose the matching slide or fade animation; any other
         * value shows the content without one.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setOnDismissListener(DialogDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        /**
         * Called on the back key, before the dialog is cancelled.
         */
        public Builder setOnEventListener(DialogEventListener listener) {
            this.onEventListener = listener;
            return this;
        }

        /**
         * The context must be an Activity and content must be set before this call, because the
         * constructor casts the one and uses the other at once.
         */
        public Dialog build() {
            return new Dialog(this);
        }
    }
}
