package com.draviria.remode.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.phone.R;
import com.draviria.remode.policy.PrivacyPolicy;
import com.draviria.remode.ui.screens.TutorialFragment;
import com.draviria.remode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Implements the tutorial screen displayed to new users at first app launches.
 *
 */
public class TutorialActivity extends FragmentActivity implements View.OnClickListener
{
    /** Preference key telling whether the tutorial screen should be shown. */
    private static final String KEY_SHOW_TUTORIAL = "key_show_tutorial";

    /** {@link ViewPager} used in the tutorial for screens selection. */
    private ViewPager viewPager;

    /** Used to cycle through the tutorial pages. */
    private PagerAdapter pagerAdapter;

    /**
     * Determines if the tutorial screen should be shown.
     *
     * @param context The context of the current application.
     * @return Specifies if the tutorial screen will be shown or not.
     */
    public static boolean shouldShowTutorial(Context context)
    {
        // The preference defaults to true, so the tutorial shows on first launch until
        // markTutorialShown stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_TUTORIAL, true);
    }

    /**
     * Loads an interstitial once the cookie banner is accepted.
     *
    */
    private void loadInterstitial()
    {  
        // Only loads the ad. It is shown from onDestroy, so loading here gives it the whole
        // tutorial to finish.
        AdManager.loadInterstitial(this, R.string.tutorial_interstitial, AdPlacement.TUTORIAL_INTERSTITIAL);
    }

    /**
     * Hides the cookie panel and shows the tutorial panel.
    */
    private void showTutorialPanel()
    {
        // The cookie panel and the tutorial panel take turns. Only one of them is visible at a
        // time.
        findViewById(R.id.cookie_panel).setVisibility(android.view.View.GONE);
        findViewById(R.id.tutorial_panel).setVisibility(android.view.View.VISIBLE);  
    }

    /**
     * Indicates that the user has been shown the tutorial screen.
     */
    private void markTutorialShown()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_TUTORIAL, false);
        // commit() writes to disk synchronously, so the flag is stored before the activity
        // finishes. A relaunch therefore won't show the tutorial again.
        editor.commit();
    }

    /**
     * Closes the tutorial screen.
     */
    private void closeTutorial()
    {
        // Make sure the system knows the user has already been shown the tutorial.
        markTutorialShown();

        // The result must be set before finish() for the calling activity to receive RESULT_OK.
        setResult(Activity.RESULT_OK);

        finish();
        // Called right after finish() so this exit uses a fade-out instead of the default
        // transition.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Creates all tutorial screens and adds them into a single collection.
     *
     * @return List of tutorial screens.
     */
    private List<Fragment> createPages()
    {
        // Pages appear in the pager, and as indicator dots, in the order they are added here. A
        // cancel is logged by its zero-based position.
        List<Fragment> pages = new ArrayList<Fragment>();

        pages.add(createWelcomePage());
        pages.add(createIntroPage());
        pages.add(createPowerButtonPage());
        pages.add(createConnectionModesPage());
        pages.add(createSummaryPage());

        return pages;
    }

    /**
     * Creates the first tutorial screen which displays a welcome message.
     *
     * @return Welcome tutorial screen.
     */
    private Fragment createWelcomePage()
    {
        TutorialFragment fragment = TutorialFragment.newInstance();

        fragment.setTitle(getString(R.string.tutorial_welcome_title));
        fragment.setText(getString(R.string.tutorial_welcome_text));

        return fragment;
    }

    /**
     * Creates the second tutorial screen which makes
     * an introduction of the remote application.
     *
     * @return Introduction tutorial screen.
     */
    private Fragment createIntroPage()
    {
        TutorialFragment fragment = TutorialFragment.newInstance();

        fragment.setText(getString(R.string.tutorial_intro_text));
        fragment.setStartImage(R.drawable.tutorial_tv);
        fragment.setStartPhoneImage(R.drawable.tutorial_device);

        return fragment;
    }

    /**
     * Creates the third tutorial fragment which presents the function
     * performed by the power button.
     *
     * @return Power button tutorial screen.
     */
    private Fragment createPowerButtonPage()
    {
        TutorialFragment fragment = TutorialFragment.newInstance();

        fragment.setText(getString(R.string.tutorial_power_button_red_text));
        fragment.setMidImage(R.drawable.tutorial_connected_tv);
        fragment.setMidPhoneImage(R.drawable.tutorial_device_connected);
        fragment.setChannelImage(R.drawable.tutorial_channels);

        return fragment;
    }

    /**
     * Creates the fourth tutorial fragment which shows the
     * available connection modes.
     *
     * @return Connection modes tutorial screen.
     */
    private Fragment createConnectionModesPage()
    {
        TutorialFragment fragment = TutorialFragment.newInstance();

        fragment.setText(getString(R.string.tutorial_connection_modes_text));
        fragment.setEndImage(R.drawable.tutorial_connected_tv_blur);
        fragment.setEndPhoneImage(R.drawable.tutorial_device_connected_blur);
        fragment.setListOneImage(R.drawable.wifi_banner);
        fragment.setListTwoImage(R.drawable.infrared_banner);
        fragment.setListThreeImage(R.drawable.anymote_banner);
        fragment.setListFourImage(R.drawable.zmote_banner);

        return fragment;
    }

    /**
     * Creates the tutorial summary fragment.
     *
     * @return Summary tutorial screen.
     */
    private Fragment createSummaryPage()
    {
        TutorialFragment fragment = TutorialFragment.newInstance();

        fragment.setTitle(getString(R.string.tutorial_summary_title));
        fragment.setText(getString(R.string.tutorial_summary_text));
        fragment.setButtonLabel(getString(R.string.tutorial_done_button));

        return fragment;
    }

    @Override
    public void onClick(View v)
    {
        // Every button registered in onCreate leads here. Ids not listed are ignored.
        switch (v.getId())
        {
            case R.id.cookie_detail_button:
            {
                AppUtils.openUrl(this, PrivacyPolicy.getPolicyUrl(this));
                break;
            }

            case R.id.cookie_accept_button:
            {
                // Notify analytics that tutorial started
                AnalyticsTracker.logTutorialStarted();
                // Records the acceptance so later launches skip the cookie panel (see onCreate).
                AppUtils.setCookiePolicyShown(this);
                // Accepting the cookies is what starts loading the tutorial interstitial.
                this.loadInterstitial();
                showTutorialPanel();
                break;
            }

            case R.id.tutorial_button:
            {
                // Notify analytics that the tutorial finished
                AnalyticsTracker.logTutorialFinished();

                closeTutorial();
                break;
            }

            case R.id.tutorial_close_button:
            {
                // Notify analytics that the tutorial was cancelled
                AnalyticsTracker.logTutorialCancelled(viewPager.getCurrentItem());

                closeTutorial();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tutorial_screen);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);

        viewPager = (ViewPager) findViewById(R.id.tutorial_pager);

        // The adapter and the indicator must be in place before the pager is attached to the
        // indicator below.
        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), createPages());
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);

        // Keeps the indicator's dot count in step if the adapter's data changes.
        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

        // false keeps the normal drawing order of the pages while the transformer animates them.
        viewPager.setPageTransformer(false, new TutorialPageTransformer());

        findViewById(R.id.tutorial_close_button).setOnClickListener(this);

        // Add listener for cookie button
        findViewById(R.id.cookie_detail_button).setOnClickListener(this);
        findViewById(R.id.cookie_accept_button).setOnClickListener(this);

        // If the policy was shown, show tutorial
        if (AppUtils.isCookiePolicyShown(this))
        {
            this.loadInterstitial();
            showTutorialPanel();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Shows the interstitial loaded earlier once the tutorial has been closed. This runs
        // after super.onDestroy(); a rotation or other recreation shows nothing.
        if (isFinishing())
        {
            AdManager.showInterstitial(this, AdPlacement.TUTORIAL_INTERSTITIAL);
        }
    }
}
