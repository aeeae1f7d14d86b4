/*
 * Plain FrameLayout with the three standard view constructors, so it can be inflated from XML and
 * its child views can be toggled as one unit.
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout wrapper around the code field of the e-mail verification screen, so the field and its
 * label are shown or hidden together.
 */
public class FloatLabeledEditText extends FrameLayout {

    public FloatLabeledEditText(Context context) {
        super(context);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
