/*
 * A hold-to-repeat image button. After a press is held for half a second, it calls performClick,
 * then calls it again every repeatInterval milliseconds until the finger lifts or the touch is
 * cancelled. Releasing sets clickPending. The next performClick sees that flag and, 50 ms later,
 * clears it and notifies the RepeatTouchFinishedListener.
 */
package com.draviria.remode.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.draviria.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class RepeatImageButton extends ImageButton {

    /**
     * Milliseconds between repeated clicks, parsed in init from a string resource.
     */
    private int repeatInterval;

    /**
     * Milliseconds before the first repeat, so a press shorter than this gives no repeat clicks.
     */
    private final long repeatDelay = 500;

    /**
     * Set on release and cleared on the next press, so only a click that follows a release reports
     * the touch as finished.
     */
    private final AtomicBoolean clickPending = new AtomicBoolean(false);

    private RepeatTouchFinishedListener finishedListener;

    public RepeatImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public RepeatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RepeatImageButton(final Context context) {
        super(context);

        init(context);
    }

    private void init(final Context context) {
        // Integer.valueOf throws NumberFormatException if the string resource is not a plain
        // integer.
        repeatInterval = Integer.valueOf(context.getString(R.string.repeat_button_timeout));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    // A release that no click followed (a cancelled touch) marks nothing for this
                    // press.
                    clickPending.set(false);
                    removeCallbacks(repeatRunnable);
                    refreshDrawableState();
                    // Holding for one second with an interval of 100 repeats at about 500, 600,
                    // 700, 800 and 900 ms.
                    postDelayed(repeatRunnable, repeatDelay);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_OUTSIDE) {
                    removeCallbacks(repeatRunnable);
                    refreshDrawableState();
                    clickPending.set(true);
                }

                // Returning false lets the ImageButton's own touch handling still run, including
                // its normal click on release.
                return false;
            }
        });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();

        // Repeat clicks during a hold find the flag false, so the listener fires only for the
        // click after release.
        if (clickPending.get()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickPending.set(false);
                    if (finishedListener != null)
                        finishedListener.onRepeatTouchFinished();
                }
            }, 50);
        }
        return handled;
    }

    public void setOnRepeatTouchFinishedListener(RepeatTouchFinishedListener listener) {
        this.finishedListener = listener;
    }

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            performClick();
            postDelayed(repeatRunnable, repeatInterval);
        }
    };

}
