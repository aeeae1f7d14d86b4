/*
 * Keeps a stack of floating buttons inside one FrameLayout. attach must be called first, because
 * every other method inflates into that container or positions buttons within it. addMenuButton
 * and setMenuButton both end in layoutButtons, which recomputes each button's vertical offset and
 * visibility from the shared list, the optional plus button and the opened flag. The plus button's
 * click toggles opened, dismiss closes it, and clear resets all state. An optional
 * ShowcaseListener hears each time the buttons become visible or hidden.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Floating action buttons in a screen's FrameLayout. Each button is inflated from the layout it is
 * given (ThemeResolver's main_promoted_action_buttonN, coloured by the theme). Without a plus
 * button the buttons are shown at once, one above the other; with one (setMenuButton), they stay
 * hidden until the plus button is tapped and hide again on the next tap.
 */
public class ActionBarHelper {

    public interface ShowcaseListener {
        void onShow();

        void onHide();
    }

    /**
     * Spacing between stacked buttons in dp; layoutButtons multiplies it by the display density to
     * get pixels.
     */
    private static final int STEP_DP = 64;

    private Context context;
    private FrameLayout frameLayout;
    private ImageView plusButton;
    private final ArrayList<View> buttons = new ArrayList<>();
    private boolean opened;
    private ShowcaseListener showcaseListener;

    public void attach(Context context, FrameLayout frameLayout) {
        this.context = context;
        this.frameLayout = frameLayout;
    }

    public void setShowcaseListener(ShowcaseListener showcaseListener) {
        this.showcaseListener = showcaseListener;
    }

    public void addMenuButton(Drawable drawable, View.OnClickListener onClickListener, int layoutRes) {
        // Inflated without attaching, so the container's layout params apply but the view is added
        // explicitly after it joins the list.
        ImageView button = (ImageView) LayoutInflater.from(context).inflate(layoutRes, frameLayout, false);
        button.setImageDrawable(drawable);
        button.setOnClickListener(onClickListener);
        buttons.add(button);
        frameLayout.addView(button);
        if (plusButton != null) {
            // The new button sits under the plus button, which stays on top.
            plusButton.bringToFront();
        }
        layoutButtons();
    }

    public void setMenuButton(Drawable drawable, int layoutRes) {
        plusButton = (ImageView) LayoutInflater.from(context).inflate(layoutRes, frameLayout, false);
        plusButton.setImageDrawable(drawable);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    dismiss();
                } else {
                    opened = true;
                    layoutButtons();
                }
            }
        });
        frameLayout.addView(plusButton);
        // A newly set plus button starts closed, so buttons added before it are hidden until it is
        // tapped.
        opened = false;
        layoutButtons();
    }

    /**
     * Hides the buttons of an opened plus button.
     */
    public void dismiss() {
        if (plusButton != null && opened) {
            opened = false;
            layoutButtons();
        }
    }

    /**
     * Removes every button from the container, so that they can be added again in a new theme.
     */
    public void clear() {
        frameLayout.removeAllViews();
        buttons.clear();
        plusButton = null;
        opened = false;
        if (showcaseListener != null) {
            showcaseListener.onHide();
        }
    }

    /**
     * The index-th added button, or the plus button when there is no such button.
     */
    public View getShowcaseView(int index) {
        if (index >= 0 && index < buttons.size()) {
            return buttons.get(index);
        }
        return plusButton;
    }

    private void layoutButtons() {
        // For example, at density 2.0 the step is 128 px. With a plus button, button 0 sits 128 px
        // up and button 1 sits 256 px up, leaving the bottom slot to the plus button. Without one,
        // button 0 stays at 0.
        float step = STEP_DP * context.getResources().getDisplayMetrics().density;
        // Without a plus button there is nothing to open, so the buttons are always shown.
        boolean shown = plusButton == null || opened;
        int offset = plusButton == null ? 0 : 1;
        for (int i = 0; i < buttons.size(); i++) {
            View button = buttons.get(i);
            button.setTranslationY(-(i + offset) * step);
            button.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (plusButton != null) {
            // Turned 45 degrees while open and back to 0 when closed.
            plusButton.setRotation(opened ? 45 : 0);
        }
        // The listener is never called while the list is empty, so setMenuButton on its own
        // reports nothing; clear calls onHide itself.
        if (showcaseListener != null && !buttons.isEmpty()) {
            if (shown) {
                showcaseListener.onShow();
            } else {
                showcaseListener.onHide();
            }
        }
    }
}
