/*
 * Restricts autocomplete to the text after the last '@', so suggestions match only the tag being
 * typed. For example, in "hello @fi" the filter sees "@fi", and choosing "@fire@" gives "hello
 * @fire@".
 */
package com.syberen.smartcall.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The chat input. Its suggestions are the "@tag@" alert tags: they are filtered by the text from
 * the last '@' on, and a chosen tag replaces only that part, so the message typed before it stays.
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text.subSequence(tagStart(text), text.length()), keyCode);
    }

    @Override
    protected void replaceText(CharSequence text) {
        CharSequence typed = getText();
        // Ends any IME composition first, so the keyboard does not re-insert its composing text
        // over the new value.
        clearComposingText();
        setText(typed.subSequence(0, tagStart(typed)) + text.toString());
        setSelection(getText().length());
    }

    private static int tagStart(CharSequence text) {
        int at = text.toString().lastIndexOf('@');
        // With no '@', the whole text is used for filtering and the whole text is replaced.
        return at < 0 ? 0 : at;
    }
}
