/*
 * Spinner with a fixed drawable. The two-argument constructor is the one layout inflation uses,
 * and the one-argument constructor chains to it with no attributes.
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syberen.smartcall.R;

/**
 * The round indeterminate spinner the list screens show while they load: a turning ring
 * (drawable/progress_circular).
 */
public class ProgressBarCircular extends ProgressBar {

    public ProgressBarCircular(Context context) {
        this(context, null);
    }

    public ProgressBarCircular(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Set in code after super, so this drawable replaces any indeterminate drawable given by
        // style or XML.
        setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progress_circular));
        setIndeterminate(true);
    }
}
