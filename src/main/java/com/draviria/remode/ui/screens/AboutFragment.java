/*
 * Builds the about screen. It shows the app version in the title and renders HTML about text with
 * clickable links. It binds an analytics opt-in checkbox and sends clicks on three buttons to a
 * feedback email, the privacy policy URL, or an open-source licenses screen pushed onto the back
 * stack. The context field comes from the one-argument constructor or from onAttach, and
 * onCreateView falls back to getActivity. An interstitial is loaded when the view is created, and
 * AdManager is asked to show it in onDestroy.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.phone.R;
import com.draviria.remode.policy.PrivacyPolicy;
import com.draviria.remode.util.AppUtils;

/**
 * This class represents the screen which lets the users
 * check the version of application, send some feedback,
 * check the privacy policy and open source licenses.
 */
public class AboutFragment extends BannerAdFragment implements View.OnClickListener {
    /**
     * Used by onClick, onCreateView and onDestroy; onAttach replaces whatever the one-argument
     * constructor stored with the attaching activity.
     */
    private Context context;

    public AboutFragment() {
    }

    /**
     * When the system re-creates the fragment it uses the empty constructor, so in that case
     * context is filled only by onAttach.
     */
    public AboutFragment(Context ctx) {
        context = ctx;
    }

    /**
     * Replaces the content of fragment_container with a new OpenSourceFragment. Adding the
     * transaction to the back stack under "OpenSourceFragment" lets Back return to this screen.
     */
    private void showOpenSourceLicenses() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        OpenSourceFragment openSourceFragment = new OpenSourceFragment();
        ft.replace(R.id.fragment_container, openSourceFragment);
        ft.addToBackStack("OpenSourceFragment");
        ft.commit();
    }

    /**
     * Uses the deprecated Activity overload; the activity becomes the context used by the rest of
     * the fragment.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onClick(View buttonView) {
        // Ids other than the three handled buttons fall through and do nothing.
        switch (buttonView.getId()) {
            case R.id.about_dialog_button:
                // Subject and type come from string resources and the address is read through the
                // stored context; the last argument is passed as null.
                AppUtils.sendFeedbackEmail(context, getString(R.string.contact_subject_phone), getString(R.string.about_email_type), context.getString(R.string.about_email_address), null);
                break;
            case R.id.private_policy_button:
                // The policy URL is resolved for the current activity and then opened.
                AppUtils.openUrl(getActivity(), PrivacyPolicy.getPolicyUrl(getActivity()));
                break;
            case R.id.open_source_button:
                showOpenSourceLicenses();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, null);

        TextView aboutTitle = (TextView) view.findViewById(R.id.about_title);
        // The about_title resource is a format string; the app version name fills its argument.
        String title = getString(R.string.about_title, AppUtils.getAppVersionName(context));
        aboutTitle.setText(title);

        Spanned aboutSpanned = Html.fromHtml(getString(R.string.about_text));
        TextView aboutText = (TextView) view.findViewById(R.id.about_text);
        aboutText.setText(aboutSpanned);
        // Without LinkMovementMethod the anchors produced by Html.fromHtml would show but not
        // react to taps.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        aboutText.setLinksClickable(true);
        // CHECKSTYLE IGNORE LineLength FOR NEXT 2 LINES
        final CheckBox analyticsCheckBox = (CheckBox) view.findViewById(R.id.about_analytics_checkbox);
        // Makes sure the checkbox, billing and ad calls below get a context even if the field was
        // never set.
        if (context == null) {
            context = getActivity();
        }
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not call AnalyticsTracker.setEnabled.
        analyticsCheckBox.setChecked(AnalyticsTracker.isTrackingEnabled(context));
        analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsTracker.setEnabled(context, isChecked);
            }
        });

        view.findViewById(R.id.about_dialog_button).setOnClickListener(this);
        view.findViewById(R.id.private_policy_button).setOnClickListener(this);
        view.findViewById(R.id.open_source_button).setOnClickListener(this);

        loadBanner(view, AdPlacement.ABOUT_SCREEN_BANNER);

        // Only premium users get the pro indicator made visible; otherwise it keeps the visibility
        // from the layout.
        if (BillingManager.getInstance(context).isPremium()) {
            view.findViewById(R.id.pro_indicator).setVisibility(View.VISIBLE);
        }

        // The interstitial is preloaded here so it is ready when onDestroy asks for it.
        AdManager.loadInterstitial(context, R.string.about_contact_button_interstitial,
                AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen, which destroys the fragment, is what triggers the interstitial
        // loaded in onCreateView.
        AdManager.showInterstitial(context, AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);
    }

}
