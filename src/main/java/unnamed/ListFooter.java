/*
 * Wraps an inflated footer view for a paged list and switches its look by State. Loading shows
 * only the progress bar, TheEnd shows only the text fading in over 100 ms, and Idle hides the
 * whole footer. The state starts as Idle, and setState ignores a repeat of the current state, so
 * the footer keeps its inflated visibility until the first change.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberen.smartcall.R;

public class ListFooter {
    public enum State {
        Idle,
        TheEnd,
        Loading
    }

    public ListFooter(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.listfooter_loading, null);
        // An empty listener makes the footer clickable, so a tap on it does nothing.
        footerView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


            }
        });

        progressBar = ((ProgressBar) footerView.findViewById(R.id.progress_loading));
        loadingText = ((TextView) footerView.findViewById(R.id.text_loading));
    }

    public View getView() {
        return footerView;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Returning early keeps a repeated TheEnd from restarting the fade and a repeated Loading
        // from re-showing views.
        if (this.state == state) {
            return;
        }
        this.state = state;
        // Made visible first so that Loading and TheEnd show after Idle has hidden it; the Idle
        // case then hides it again.
        footerView.setVisibility(View.VISIBLE);
        switch (state) {

            case Loading:
                progressBar.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                break;

            case TheEnd:
                loadingText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);


                loadingText.startAnimation(createFadeAnimation(null, 100));
                break;

            case Idle:
                footerView.setVisibility(View.GONE);
                break;

        }

    }

    protected View footerView;

    protected ProgressBar progressBar;
    protected State state = State.Idle;
    protected TextView loadingText;

    /**
     * Alpha runs from 0 to 1 over durationMillis. The listener may be null.
     */
    public static Animation createFadeAnimation(Animation.AnimationListener listener, long durationMillis) {
        AlphaAnimation fadeAnimation = new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(durationMillis);
        fadeAnimation.setAnimationListener(listener);
        return fadeAnimation;
    }

}
