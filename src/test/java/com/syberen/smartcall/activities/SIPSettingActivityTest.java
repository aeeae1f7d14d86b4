/*
 * Exercises the SIP settings screen's media preferences. Changes made in MediaSettingFragment must
 * be pushed into sdk when the activity pauses. The screen must also survive being edited and torn
 * down before its service has bound.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.SeekBar;

import com.portsip.sipsample.myview.SeekBarPreference;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import unnamed.MediaSettingFragment;

public class SIPSettingActivityTest extends SipTest {

    @Test
    public void mediaSettingsReachTheEngineWhenTheScreenIsLeft() throws Exception {
        registered();
        ActivityController<SIPSettingActivity> screen = Robolectric.buildActivity(SIPSettingActivity.class,
                new Intent(app, SIPSettingActivity.class)).setup();
        // Settings reach the engine through the bound service, so nothing is edited until it is
        // available.
        waitFor(() -> screen.get().getService() != null);
        MediaSettingFragment media = (MediaSettingFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(MediaSettingFragment.FRAGMENT_TAG);

        ((CheckBoxPreference) media.findPreference(app.getString(R.string.MEDIA_G722))).setChecked(true);
        ((CheckBoxPreference) media.findPreference(app.getString(R.string.MEDIA_PCMA))).setChecked(false);
        ((CheckBoxPreference) media.findPreference(app.getString(R.string.MEDIA_VAD))).setChecked(false);
        ((CheckBoxPreference) media.findPreference(app.getString(R.string.MEDIA_VP8))).setChecked(true);
        // Pausing is the step that applies the media settings, so all assertions come after it.
        screen.pause();

        // G.722, G.729, PCMU and the DTMF payload; H.264 and VP8
        assertEquals(Arrays.asList(9, 18, 0, 101), sdk.getAudioCodecs());
        assertEquals(Arrays.asList(125, 120), sdk.getVideoCodecs());
        assertFalse(sdk.isVadEnabled());
        screen.stop().destroy();
    }

    @Test
    public void theScreenChangedAndLeftBeforeTheServiceConnectsKeepsRunning() throws Exception {
        registered();
        ActivityController<SIPSettingActivity> screen = Robolectric.buildActivity(SIPSettingActivity.class,
                new Intent(app, SIPSettingActivity.class)).create().start().resume();
        MediaSettingFragment media = (MediaSettingFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(MediaSettingFragment.FRAGMENT_TAG);
        // The bitrate bar is dragged to 512 and let go.
        SeekBarPreference bitrate = (SeekBarPreference) media.findPreference(app.getString(R.string.str_bitrate));
        // A detached SeekBar is enough, because onStopTrackingTouch takes the bar's progress, here
        // 512 of a 2000 maximum, as the preference's new value.
        SeekBar bar = new SeekBar(app);
        bar.setMax(2000);
        bar.setProgress(512);
        bitrate.onStopTrackingTouch(bar);
        assertEquals(512, bitrate.getProgress());
        // The test passes if this teardown completes without throwing.
        screen.pause().stop().destroy();
    }
}
