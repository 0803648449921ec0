/*
 * Runs the phone panel, which switches between a quick menu and a control pager. bind builds the
 * pager from number pad, smart control and media control fragments and opens it on the middle one;
 * showPage shows the pager and hides the menu, and showMenu does the reverse. A list scroll
 * listener slides the menu off to the right during touch scrolling and back once scrolling stops,
 * through one delayed runnable posted to a handler.
 */
package com.draviria.remode.ui.panel;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.draviria.remode.phone.R;
import com.draviria.remode.ui.SmartPadPagerAdapter;
import com.draviria.remode.ui.screens.MediaControlFragment;
import com.draviria.remode.ui.screens.NumberPadFragment;
import com.draviria.remode.ui.screens.SmartControlFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

class SmartPanelController extends PanelController {

    private View topShadow;
    private View leftShadow;
    private View titlesPanel;

    private LinearLayout quickMenuPanel;
    private ViewPager viewPager;

    private NumberPadFragment numberPadFragment;

    /**
     * Whether the quick menu is in or sliding in; SlideRunnable compares it with its target to
     * skip slides that would change nothing.
     */
    private boolean panelShown = true;

    /**
     * One runnable is reused for both directions, so removeCallbacks on it cancels whichever slide
     * is pending.
     */
    private final SlideRunnable slideRunnable = new SlideRunnable();
    /**
     * Created on the constructing thread's looper, so the slides run on that thread.
     */
    private final Handler handler = new Handler();

    private SmartPanelController() {
    }

    static PanelController create() {
        return new SmartPanelController();
    }

    @Override
    public void showPage(int page) {
        // A slide of the quick menu still pending from a list scroll is dropped with the menu.
        handler.removeCallbacks(slideRunnable);
        // A negative page keeps the pager on its current page.
        if (page >= 0) {
            viewPager.setCurrentItem(page);
        }
        leftShadow.setVisibility(View.INVISIBLE);
        topShadow.setVisibility(View.INVISIBLE);
        quickMenuPanel.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        titlesPanel.setVisibility(View.VISIBLE);
        // Null until bind has run.
        if (numberPadFragment != null) {
            numberPadFragment.refreshEnabledState();
        }
    }

    @Override
    public void bind(FragmentActivity activity) {
        View parentView = activity.findViewById(android.R.id.content);

        topShadow = parentView.findViewById(R.id.shadow_top);
        leftShadow = parentView.findViewById(R.id.shadow_left);

        quickMenuPanel = (LinearLayout) parentView.findViewById(R.id.quick_menu_panel);

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // Added first, so the number pad is page 0, smart control page 1 and media control page 2;
        // the reference is kept so showPage can refresh it.
        numberPadFragment = new NumberPadFragment(activity.getApplicationContext());
        fragments.add(numberPadFragment);
        fragments.add(new SmartControlFragment(activity.getApplicationContext()));
        fragments.add(new MediaControlFragment(activity.getApplicationContext()));

        SmartPadPagerAdapter adapter = new SmartPadPagerAdapter(activity.getSupportFragmentManager(), fragments, activity.getApplicationContext());
        viewPager = (ViewPager) parentView.findViewById(R.id.smart_view_pager);
        viewPager.setAdapter(adapter);

        // Opens on page 1, the smart control page.
        viewPager.setCurrentItem(1);

        TitlePageIndicator indicator = (TitlePageIndicator) parentView.findViewById(R.id.titles);
        indicator.setViewPager(viewPager);
        titlesPanel = parentView.findViewById(R.id.titles_panel);
    }

    @Override
    public void showMenu() {
        // The menu is back in place, as a finished slide-in leaves it.
        panelShown = true;
        leftShadow.setVisibility(View.VISIBLE);
        topShadow.setVisibility(View.VISIBLE);
        quickMenuPanel.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        titlesPanel.setVisibility(View.GONE);
    }

    // Hides the quick menu panel while the list is touch-scrolled and shows it again once scrolling stops.
    @Override
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A touch scroll schedules a hide 200 ms later and going idle schedules a show 700
                // ms later, each cancelling the other. A scroll that goes idle 150 ms after the
                // touch cancels the hide, and the show then finds the menu already in place and
                // does nothing.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        handler.removeCallbacks(slideRunnable);
                        slideRunnable.setShown(false);
                        handler.postDelayed(slideRunnable, 200);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        handler.removeCallbacks(slideRunnable);
                        slideRunnable.setShown(true);
                        handler.postDelayed(slideRunnable, 700);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        };
    }

    @Override
    public boolean isSlideEnabled() {
        return true;
    }

    private class SlideRunnable implements Runnable {

        private boolean shown;

        void setShown(boolean shown) {
            this.shown = shown;
        }

        @Override
        public void run() {
            // Skips the slide when panelShown already matches the target.
            if (panelShown != shown) {
                TranslateAnimation animation;
                if (shown) {
                    // Made visible before it slides in from one panel width to the right to its
                    // laid-out place.
                    quickMenuPanel.setVisibility(View.VISIBLE);
                    animation = new TranslateAnimation(quickMenuPanel.getWidth(), 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(0, quickMenuPanel.getWidth(), 0, 0);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A TranslateAnimation moves only the drawing and, without fill-after,
                            // the panel would reappear in place once it ends, so it is hidden at
                            // that moment.
                            quickMenuPanel.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // Recorded when the slide starts, not when it ends, so a later run compares
                // against this slide's target.
                panelShown = shown;
                animation.setDuration(300);
                animation.setInterpolator(new AccelerateInterpolator(1.0f));
                quickMenuPanel.startAnimation(animation);
            }
        }
    }

}
