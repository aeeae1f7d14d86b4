/*
 * Runs a five-page intro in a ViewPager with a SmartTabLayout indicator and Skip and Next buttons.
 * Next moves forward one page, and on the last page it finishes. Finishing stores a completion
 * flag in the "chat_pref" preferences. If start() has stored a follow-up activity class in the
 * static nextActivity field, finishing also launches it and then clears the field. Because that
 * field is static, all instances share it, and it must be set before the screen opens.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.syberen.smartcall.R;

import unnamed.BaseFragment;
import unnamed.OnboardingScreen1Fragment;
import unnamed.OnboardingScreen2Fragment;
import unnamed.OnboardingScreen3Fragment;
import unnamed.OnboardingScreen4Fragment;
import unnamed.OnboardingScreen5Fragment;

public class OnBoardingActivity extends FragmentActivity {

    private ViewPager pager;
    private SmartTabLayout tabLayout;
    private Button skipButton;
    private Button nextButton;
    /**
     * getItem only has cases 0 to 4, so this count and the switch must change together. Any other
     * position returns a null fragment.
     */
    private int pageCount = 5;

    /**
     * Static so that the value set in start() before the activity exists can be read in onCreate's
     * listener and in finishOnboarding. Null means the screen just closes when done.
     */
    private static Class nextActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_onboarding);

        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (SmartTabLayout) findViewById(R.id.indicator);
        skipButton = (Button) findViewById(R.id.skip);
        nextButton = (Button) findViewById(R.id.next);

        // FragmentPagerAdapter calls getItem only when a position has no fragment yet, so each
        // screen class is instantiated on demand rather than up front.
        FragmentPagerAdapter adaper = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public BaseFragment getItem(int position) {
                BaseFragment fragment = null;

                switch (position) {
                    case 0:
                        fragment = new OnboardingScreen1Fragment();
                        break;
                    case 1:
                        fragment = new OnboardingScreen2Fragment();
                        break;
                    case 2:
                        fragment = new OnboardingScreen3Fragment();
                        break;
                    case 3:
                        fragment = new OnboardingScreen4Fragment();
                        break;
                    case 4:
                        fragment = new OnboardingScreen5Fragment();
                        break;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        };

        pager.setAdapter(adaper);
        // Bound after the adapter is set, because the indicator builds its tabs from the pager's
        // adapter.
        tabLayout.setViewPager(pager);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnboarding();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last index is pageCount - 1 = 4. From page 2, Next smooth-scrolls to page 3.
                // Only from page 4 does it finish.
                if (pager.getCurrentItem() == pageCount - 1) {
                    finishOnboarding();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });

        // Registered on the tab layout rather than the pager, so the tab layout passes on the page
        // changes of the pager it was bound to.
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // On the last page, Skip is hidden and the label depends on whether a follow-up
                // activity is queued. Leaving the last page restores Skip and the "next" label.
                if (position == pageCount - 1) {
                    skipButton.setVisibility(View.GONE);
                    if (nextActivity == null)
                        nextButton.setText(R.string.onboarding_done);
                    else
                        nextButton.setText(R.string.onboarding_get_started);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.onboarding_next);
                }
            }
        });
    }

    public static void setNextActivity(Class activityClass) {
        nextActivity = activityClass;
    }

    /**
     * The flag is written with apply(), which saves in the background. The static class is cleared
     * after launching, so a later onboarding opened without start() does not reuse it.
     */
    private void finishOnboarding() {
        SharedPreferences preferences = this.getSharedPreferences("chat_pref", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("onboarding_complete", true).apply();

        if (nextActivity != null) {
            startActivity(new Intent(this, nextActivity));
            nextActivity = null;
        }

        finish();
    }

    public static void start(Context context, Class activityClass) {
        // The static field must be set before the activity starts, because onCreate and
        // finishOnboarding read it rather than an intent extra.
        setNextActivity(activityClass);
        Intent intent = new Intent(context, OnBoardingActivity.class);
        context.startActivity(intent);
    }
}
