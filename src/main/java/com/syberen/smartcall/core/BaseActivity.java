/*
 * Base activity that logs each lifecycle, key, menu and window callback with the concrete subclass
 * name before passing it on to AppCompatActivity. It also replaces getResources so that formatted
 * getString calls whose arguments do not match a conversion still return a string instead of
 * throwing.
 */
package com.syberen.smartcall.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import java.util.IllegalFormatConversionException;

import unnamed.AppUtils;

/**
 * Subclasses inherit the logging only if their own overrides call super.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Logs before super so the entry shows up even if super.onCreate throws.
		AppUtils.logError("smartcall activity", "onCreate : " + this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		AppUtils.logError("smartcall activity", "onActivityResult : " + this.getClass().getSimpleName());
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		AppUtils.logError("smartcall activity", "onNewIntent : " + this.getClass().getSimpleName());
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {

		AppUtils.logError("smartcall activity", "onDestroy : " + this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		AppUtils.logError("smartcall activity", "onPause : " + this.getClass().getSimpleName());
		super.onPause();
	}

	@Override
	protected void onRestart() {

		AppUtils.logError("smartcall activity", "onRestart : " + this.getClass().getSimpleName());
		super.onRestart();
	}

	@Override
	protected void onResume() {

		AppUtils.logError("smartcall activity", "onResume : " + this.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	protected void onStart() {

		AppUtils.logError("smartcall activity", "onStart : " + this.getClass().getSimpleName());
		super.onStart();
	}

	@Override
	protected void onStop() {

		AppUtils.logError("smartcall activity", "onStop : " + this.getClass().getSimpleName());
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {

		AppUtils.logError("smartcall activity", "onUserLeaveHint : " + this.getClass().getSimpleName());
		super.onUserLeaveHint();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		AppUtils.logError("smartcall activity", "onCreateOptionsMenu : " + this.getClass().getSimpleName());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		AppUtils.logError("smartcall activity", "onKeyDown : " + this.getClass().getSimpleName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		AppUtils.logError("smartcall activity", "onKeyUp : " + this.getClass().getSimpleName());
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Both onCreateView overrides only delegate and log nothing, since they run once per inflated
	 * view.
	 */
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		return super.onCreateView(name, context, attrs);
	}

	@Override
	public void onAttachedToWindow() {

		AppUtils.logError("smartcall activity", "onAttachedToWindow : " + this.getClass().getSimpleName());

		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {

		AppUtils.logError("smartcall activity", "onDetachedFromWindow : " + this.getClass().getSimpleName());
		super.onDetachedFromWindow();
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {

		AppUtils.logError("smartcall activity", "onTitleChanged : " + this.getClass().getSimpleName());
		super.onTitleChanged(title, color);
	}

	@Override
	public Resources getResources() {
		// Each call builds a new wrapper around the current resources, so every caller goes
		// through the getString fallback.
		return wrapResources(super.getResources());
	}

	/**
	 * Wraps the resources so that getString falls back to "%s"
	 * when a format argument does not match its conversion
	 * ("IllegalFormatConversionException")
	 */
	public Resources wrapResources(final Resources resources) {

		// The wrapper shares the assets, display metrics and configuration of the original, so
		// lookups resolve to the same values.
		return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {

			@Override
			public String getString(int id, Object... formatArgs) throws NotFoundException {

				try {
					// Only IllegalFormatConversionException is caught; a missing resource or any
					// other format error still reaches the caller.
					return super.getString(id, formatArgs);

				} catch (IllegalFormatConversionException e) {

					//Fix the resource
					Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);

					// Loads the raw template without formatting so its conversion can be
					// rewritten.
					String template = super.getString(id);
					// Example: template "%d items" with argument "3" throws with conversion 'd';
					// replacing "%d" by "%s" gives "%s items", which formats to "3 items". Every
					// use of that conversion letter becomes "%s", which accepts any argument type.
					template = template.replaceAll("%" + e.getConversion(), "%s");
					// Formats with the configuration's locale, so numbers follow the same locale
					// as the rest of the resources.
					return String.format(getConfiguration().locale, template, formatArgs);
				}
			}
		};
	}
}
