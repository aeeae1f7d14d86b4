/*
 * Touch listener that lets a view be pinch-zoomed and dragged by feeding every event to a scale
 * detector and a gesture detector. Scaling multiplies the view's current scaleX by each step's
 * factor and writes the result to both axes. Dragging sets the translation so the point touched on
 * down follows the finger in screen coordinates.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomDragTouchListener implements View.OnTouchListener {

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private View target;

    public ZoomDragTouchListener(View target) {
        // Field initializers run before the constructor body, so both listener fields are already
        // assigned here. target is set afterwards, but the listeners read it only when events
        // arrive.
        gestureDetector = new GestureDetector(target.getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(target.getContext(), scaleListener);

        this.target = target;
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {

                float startX = 0;
                float startY = 0;
                
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    
                    // Both axes are derived from scaleX, so scaleY follows it. Example: scaleX 2.0
                    // and a step factor of 1.1 give 2.2 on both axes.
                    float scaleFactor = target.getScaleX() * detector.getScaleFactor();
                    target.setScaleX(scaleFactor);
                    target.setScaleY(scaleFactor);
                    
                    // Returning true consumes the event, so getScaleFactor is relative to the
                    // previous event and is applied to the current scale: a new pinch goes on
                    // from the scale the last one left.
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            };
    
    private GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                private float downX;
                private float downY;

                @Override
                public boolean onDown(MotionEvent e) {
                    // Stores the finger position minus the current translation so that a new drag
                    // continues from where the last one left the view. Example: translation 50 and
                    // a touch at raw x 300 give downX 250.
                    downX = e.getRawX() - target.getTranslationX();
                    downY = e.getRawY() - target.getTranslationY();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Raw screen coordinates are used because view-local ones would shift as the
                    // view itself moves. Continuing the example, a finger at raw x 320 sets the
                    // translation to 70.
                    target.setTranslationX(e2.getRawX() - downX);
                    target.setTranslationY(e2.getRawY() - downY);
                    return true;
                }
            };


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector's result is ignored. The return value comes from the gesture
        // detector, which reports true from down onward because onDown returns true, so the view
        // keeps receiving the gesture.
        scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }
}
