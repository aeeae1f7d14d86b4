/*
 * Animates a view's layout height linearly with interpolated time: going from 100 to 300 px, a
 * time of 0.5 sets the height to 200.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ResizeAnimation extends Animation {
    protected final View view;
    protected final int startHeight;
    protected float heightChange;

    public ResizeAnimation(View view, int startHeight, int endHeight) {
        this.view = view;
        this.startHeight = startHeight;
        this.heightChange = endHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast truncates, so 100 plus 33.7 gives 133; requestLayout applies each new height.
        view.getLayoutParams().height = (int) (startHeight + heightChange * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // true tells the framework that the view's bounds change during the animation.
        return true;
    }
}
