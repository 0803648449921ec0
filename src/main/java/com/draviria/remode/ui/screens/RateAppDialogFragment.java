/*
 * Rate-the-app prompt shown as a fragment inside an activity. Creating its view logs an open
 * event. Each of its three buttons logs its own event, updates the RatingPrompt singleton and
 * finishes the hosting activity. Confirm opens the Play Store and turns prompting off. Postpone
 * resets the prompt's counter. Reject only turns prompting off.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.phone.R;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.RatingPrompt;

public class RateAppDialogFragment extends Fragment implements View.OnClickListener {


    /**
     * Set in onAttach, which runs before the view exists, so it is set before any click can reach
     * onClick.
     */
    private Context appContext;

    // empty constructor needed, do not delete!
    public RateAppDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.appContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_app_dialog_layout, container, false);

        view.findViewById(R.id.rate_app_confirm_button).setOnClickListener(this);
        view.findViewById(R.id.rate_app_postpone_button).setOnClickListener(this);
        view.findViewById(R.id.rate_app_reject_button).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.rate_app_header);

        // Logged on each view creation, so a re-created view logs another open.
        AnalyticsTracker.logRateAppOpened();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_app_confirm_button:
                AnalyticsTracker.logRateAppRated();
                AppUtils.openPlayStore(appContext);
                // Confirm and reject make the same setRatingEnabled(false) call. Postpone leaves
                // prompting on and only resets the counter.
                RatingPrompt.getInstance().setRatingEnabled(appContext, false);
                finishActivity();
                break;
            case R.id.rate_app_postpone_button:
                AnalyticsTracker.logRateAppSkipped();
                RatingPrompt.getInstance().resetCounter(appContext);
                finishActivity();
                break;
            case R.id.rate_app_reject_button:
                AnalyticsTracker.logRateAppDisabled();
                RatingPrompt.getInstance().setRatingEnabled(appContext, false);
                finishActivity();
                break;
        }
    }

    private void finishActivity() {
        getActivity().finish();
    }
}
