/*
 * Base fragment that holds at most one banner AdView, loaded by subclasses through loadBanner from
 * onCreateView, and forwards the fragment's pause, resume and destroy to it.
 */
package com.draviria.remode.ui.screens;

import android.support.v4.app.Fragment;
import android.view.View;

import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.phone.R;
import com.google.android.gms.ads.AdView;

public class BannerAdFragment extends Fragment {

    private AdView adView;

    /**
     * Does nothing when the layout has no adView or that view is not an AdView, so layouts without
     * a banner work.
     */
    protected void loadBanner(View v, AdPlacement placement) {
        View viewAd = v.findViewById(R.id.adView);
        if (viewAd != null && viewAd instanceof AdView) {
            // A view made again (back from the back stack) brings a new AdView, so the old one is
            // destroyed.
            if (adView != null) {
                adView.destroy();
            }
            adView = (AdView) viewAd;
            AdManager.loadBanner(getActivity(), adView, placement);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
