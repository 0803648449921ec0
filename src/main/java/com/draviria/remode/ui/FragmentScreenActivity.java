/*
 * Hosts one screen chosen by the launching intent: onCreate reads the string extra
 * "extra_fragment", optionally dims the window behind, and hands the tag to dispatchFragment,
 * which calls the matching show method or finishes the activity. Each show method creates a new
 * fragment, attaches it to R.id.fragment_container in its own transaction and commits it. Three of
 * them also pass the intent's "extra_fragment_args" Bundle as fragment arguments. Back presses go
 * through a shared flag that a caller can set to swallow them while it is locked.
 */
package com.draviria.remode.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.draviria.remode.phone.R;
import com.draviria.remode.ui.screens.AboutFragment;
import com.draviria.remode.ui.screens.AppListFragment;
import com.draviria.remode.ui.screens.AssistantRegisterFragment;
import com.draviria.remode.ui.screens.ChannelZapFragment;
import com.draviria.remode.ui.screens.ConnectionFragment;
import com.draviria.remode.ui.screens.FaqFragment;
import com.draviria.remode.ui.screens.HelpFragment;
import com.draviria.remode.ui.screens.MoreAppsFragment;
import com.draviria.remode.ui.screens.NewChannelFragment;
import com.draviria.remode.ui.screens.NewsFragment;
import com.draviria.remode.ui.screens.RateAppDialogFragment;
import com.draviria.remode.ui.screens.RegisterUserFragment;
import com.draviria.remode.ui.screens.SourceFragment;
import com.draviria.remode.ui.screens.TvConnectionFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class FragmentScreenActivity extends BaseRemoteActivity {
    
    /**
     * While true, onBackPressed does nothing, so the user cannot leave the screen with the back
     * key. It starts false, so back works normally until setBackPressLocked(true). AtomicBoolean
     * makes a set done on another thread visible to the UI thread's read.
     */
    private AtomicBoolean backPressLocked = new AtomicBoolean(false);

    /**
     * Passes the caller's Bundle straight to the fragment; if the intent had no
     * "extra_fragment_args" extra, the bundle is null and the fragment gets no arguments. The
     * transaction uses add without addToBackStack, so a back press closes the activity instead of
     * popping the fragment.
     */
    private void showAppListFragment(Bundle bundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new AppListFragment();
        myFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    } 
    
    /**
     * Maps a tag to a show method by exact, case-sensitive comparison, so launching code must put
     * the same spelling in "extra_fragment", for example "FAQFragment" but "AboutFragment". Only
     * the channel, channel-zap and app-list screens read the argument Bundle. Any unknown tag
     * closes the activity, so it never stays open with an empty container.
     */
    private void dispatchFragment(String fragmentTag) {
        if ("SourceFragment".equals(fragmentTag)) {
            showSourceFragment();
        } else if ("TVDiscoveryFragment".equals(fragmentTag)) {
            showTvDiscoveryFragment();
        } else if ("ChannelFragment".equals(fragmentTag)) {
            showChannelFragment(getIntent().getBundleExtra("extra_fragment_args"));
        } else if ("ChannelZapFragment".equals(fragmentTag)) {
            showChannelZapFragment(getIntent().getBundleExtra("extra_fragment_args"));
        } else if ("MoreAppsFragment".equals(fragmentTag)) {
            showMoreAppsFragment();
        } else if ("HelpFragment".equals(fragmentTag)) {
            showHelpFragment();
        } else if ("NewsFragment".equals(fragmentTag)) {
            showNewsFragment();
        } else if ("FAQFragment".equals(fragmentTag)) {
            showFaqFragment();
        } else if ("AboutFragment".equals(fragmentTag)) {
            showAboutFragment();
        } else if ("TVConnectionModeSelectionFragment".equals(fragmentTag)) {
            showTvConnectionModeFragment();
        } else if ("RateAppFragment".equals(fragmentTag)) {
            showRateAppFragment();
        } else  if ("AppListFragment".equals(fragmentTag)) {
            showAppListFragment(getIntent().getBundleExtra("extra_fragment_args"));
        } else if ("AssistantRegisterDeviceFragment".equals(fragmentTag)) {
            showAssistantDeviceFragment();
        } else if ("AssistantRegisterUserFragment".equals(fragmentTag)) {
            showAssistantUserFragment();
        } else {
            finish(); //exit immediately
        }
    }

    /**
     * Same pattern as showAppListFragment, except that the activity is also handed to the
     * fragment's constructor; the intent's argument Bundle, possibly null, becomes the fragment's
     * arguments.
     */
    private void showChannelZapFragment(Bundle bundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new ChannelZapFragment(this);
        myFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showChannelFragment(Bundle bundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new NewChannelFragment(this);
        myFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showRateAppFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new RateAppDialogFragment();
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showTvConnectionModeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new TvConnectionFragment();
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }
    
    private void showAssistantDeviceFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new AssistantRegisterFragment();
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showAssistantUserFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new RegisterUserFragment();
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showAboutFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new AboutFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showHelpFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new HelpFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showNewsFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new NewsFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showMoreAppsFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new MoreAppsFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showFaqFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new FaqFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }

    private void showTvDiscoveryFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new ConnectionFragment();
        fragmentTransaction.add(R.id.fragment_container, myFragment);
        fragmentTransaction.commit();
    }
    
    /**
     * The only screen added with a tag, "SourceFragment", so it can later be found through the
     * fragment manager by that name.
     */
    private void showSourceFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment myFragment = new SourceFragment(this);
        fragmentTransaction.add(R.id.fragment_container, myFragment, "SourceFragment");
        fragmentTransaction.commit();
    }
    
    /**
     * Pass true to block the back key and false to restore normal back handling; the change takes
     * effect on the next back press.
     */
    public void setBackPressLocked(boolean lock) {
        backPressLocked.set(lock);
    }

    @Override
	protected void onOverlayShown() {
		// intentionally does nothing
	}

	/**
	 * When unlocked, the default handling runs, which finishes the activity because no fragment
	 * was put on the back stack.
	 */
	@Override
	public void onBackPressed() {
		if (!backPressLocked.get()) {
			super.onBackPressed();
		}
	}
    
    /**
     * If the intent is null, only the layout is set. Otherwise a missing or empty tag finishes the
     * activity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_container);
        
        Intent startingIntent = getIntent();        
        if (startingIntent != null) {
            String fragmentTag = startingIntent.getStringExtra("extra_fragment");
            // Dimming is opt-in and off by default; every open method in SettingsActivity turns it
            // on.
            boolean dimBackground = startingIntent.getBooleanExtra("extra_dim_background", false);
            if (dimBackground) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // 0.9 leaves the content behind this window almost fully darkened, and
                // FLAG_DIM_BEHIND is what makes the dimAmount take effect.
                params.dimAmount = 0.9f;
                getWindow().setAttributes(params);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            
                
            if (!TextUtils.isEmpty(fragmentTag)) {
                // After a recreate the fragment manager restores the screen itself.
                if (bundle == null) dispatchFragment(fragmentTag);
            } else {
                finish();
            }
        }   
    }

}
