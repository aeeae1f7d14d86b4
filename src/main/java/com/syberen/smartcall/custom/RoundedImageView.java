/*
 * Clips drawing to a centred circle unless the origin flag is set. Only setImageDrawableOrigin
 * sets the flag, and every other image setter clears it, so the next ordinary image is cut to a
 * circle again.
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its picture cut to a circle (contact photos). A drawable that is round
 * already, such as an initials avatar, is shown as it is through setImageDrawableOrigin.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clip = new Path();
    /**
     * True only while the current image came from setImageDrawableOrigin.
     */
    private boolean origin;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the drawable without cutting it to a circle.
     */
    public void setImageDrawableOrigin(Drawable drawable) {
        origin = true;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        origin = false;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        origin = false;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        origin = false;
        super.setImageURI(uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no size yet, drawing is left to super without building a clip.
        if (origin || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        clip.reset();
        // The radius is half the shorter side, so a 120x80 view gets a circle centred at (60,40)
        // with radius 40 and crops the wide edges.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int count = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restoring the saved state removes the clip, so later drawing on this canvas is not cut.
        canvas.restoreToCount(count);
    }
}
