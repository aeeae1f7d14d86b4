/*
 * Launches an activity that finishes in its own onCreate without setting a layout; start adds
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when the caller is not an activity.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syberen.smartcall.core.BaseActivity;

public class KeepServiceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, KeepServiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
