/*
 * Draws the button's progress fill: a drawable stretched from the left edge across a share of the
 * width equal to progress over maximum, at full height.
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dd.processbutton.ProcessButton;

public class SubmitProcessButton extends ProcessButton {

    public SubmitProcessButton(Context context) {
        super(context);
    }

    public SubmitProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubmitProcessButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawProgress(Canvas canvas) {
        // Casting before dividing keeps the fraction: progress 50 of 100 on a 200-pixel button
        // gives a fill 100 pixels wide.
        float progress = (float) getProgress() / getMaxProgress() * getMeasuredWidth();
        getProgressDrawable().setBounds(0, 0, (int) progress, getMeasuredHeight());
        getProgressDrawable().draw(canvas);
    }
}
