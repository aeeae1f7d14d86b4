package com.portsip.sipsample.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.syberen.smartcall.R;

/**
 * A preference with a seek bar under its title and summary. It keeps an int, persisted under its
 * key; the range is 0 to android:max (100 when not given), the first value android:defaultValue.
 * A change made on the bar is offered to the OnPreferenceChangeListener as an Integer when the
 * finger is lifted, and kept only if the listener accepts it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int progress;
    private int max;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        max = a.getInt(0, 100);
        a.recycle();
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            progress = getPersistedInt(progress);
        } else {
            setProgress((Integer) defaultValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.preference_seekbar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Keeps and persists the value (clamped to 0..max) without asking the change listener.
     */
    public void setProgress(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > max) {
            value = max;
        }
        if (value != progress || getPersistedInt(-1) != value) {
            progress = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value = seekBar.getProgress();
        if (value == progress) {
            return;
        }
        if (callChangeListener(value)) {
            setProgress(value);
        } else {
            seekBar.setProgress(progress);
        }
    }
}
