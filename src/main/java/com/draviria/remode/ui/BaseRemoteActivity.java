/*
 * Base activity for remote screens that dims the UI behind a blurred overlay, forwards volume keys
 * to a connected remote and routes permission results. It takes the remote controller, smart bar
 * and blur helper from the application in onCreate. A dim request starts a BlurTask, which sets
 * the blurred image or a flat color as the overlay background and then fades the overlay in, after
 * which subclasses get onOverlayShown. The dimmed flag is shared by the request, the fade
 * callbacks and hideOverlay, so one dim cycle runs at a time and a cancel during the fade is
 * honored.
 */
package com.draviria.remode.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.permission.PermissionManager;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.smartbar.SmartBarControl;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.BlurHelper;
import com.draviria.remode.phone.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRemoteActivity extends FragmentActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback
{
    protected RemoteController remoteService;
    protected SmartBarControl smartBar;
    
    /**
     * True from the moment a dim is requested until hideOverlay runs; getAndSet in dimBackground
     * lets only one blur start per cycle.
     */
    private AtomicBoolean dimmed = new AtomicBoolean();

    protected View overlayView;
    protected View contentView;
    protected BlurHelper imageProcessor;

    private void animateOverlay(int duration)
    {
        // Skips the fade if hideOverlay already ran while the blur was being computed.
        if(dimmed.get())
        {
            // fade overlay to opaque
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            fade.setDuration(duration);
            overlayView.setVisibility(View.VISIBLE);
            overlayView.startAnimation(fade);

            // handle duration and notify after overlay has been completely loaded
            fade.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    if(!dimmed.get())
                    {
                        // end animation if dimming has been cancelled
                        animation.cancel();
                        hideOverlay();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The flag is checked again because the overlay may have been cancelled during
                    // the fade.
                    if (dimmed.get())
                    {
                        // remove content if it has been blurred
                        if (imageProcessor.isAvailable())
                            contentView.setVisibility(View.GONE);

                        onOverlayShown();
                    }
                    else
                    {
                        hideOverlay();
                    }
                }
            });
        }
    }

    /**
     * Called once the overlay has fully faded in and the dim is still active.
     */
    protected abstract void onOverlayShown();

    /**
     * A null bitmap makes BlurTask capture contentView instead; a repeat call while already dimmed
     * is ignored.
     */
    protected void dimBackground(Bitmap bitmap)
    {
        if(!dimmed.getAndSet(true))
        {
            new BlurTask(bitmap).execute();
        }
    }

    protected void dimBackgroundDefault()
    {
        dimBackground(null);
    }
    
    /**
     * Clearing the background with 0 drops the blurred drawable so the bitmap is no longer held by
     * the overlay.
     */
    protected void hideOverlay()
    {
        if(dimmed.get())
        {
            dimmed.set(false);
            overlayView.setBackgroundResource(0);
            overlayView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blurs either a caller-supplied bitmap or a capture of contentView, then installs the result
     * as the overlay background and starts the fade.
     */
    private class BlurTask extends BackgroundTask<Void, Void, Bitmap>
    {
        private Bitmap sourceBitmap;
        private boolean hasSource;
        
        public BlurTask(Bitmap sourceBitmap)
        {
            this.sourceBitmap = sourceBitmap;
            // Recorded before onPreExecute can fill sourceBitmap from the drawing cache, so it
            // still tells a supplied bitmap apart from a captured one.
            this.hasSource = (this.sourceBitmap != null);
        }
        
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Bitmap result;
            if(hasSource)
            {
                result = imageProcessor.blur(sourceBitmap);
            }
            else
            {
                // Capture path: blurView receives the drawing cache taken in onPreExecute along
                // with contentView; the reference is then cleared so the task stops holding it.
                result = imageProcessor.blurView(BaseRemoteActivity.this, sourceBitmap, contentView);
                sourceBitmap = null;
            }
            return result;
        }

        @Override
        protected void onPreExecute()
        {
            // show system background while blurring is in progress
            contentView.setBackgroundResource(R.drawable.background);
            // preemptively get cache of current content view for blurring it if no source has been set
            if(sourceBitmap == null)
                sourceBitmap = contentView.getDrawingCache();
        }

        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(Bitmap result)
        {
            if(result != null)
            {
                int sdk = AppUtils.getSdkVersion();
                // setBackground only exists from API level 16; older levels use the deprecated
                // setBackgroundDrawable.
                if(sdk >= 16)
                {
                    overlayView.setBackground(new BitmapDrawable(getResources(), result));
                }
                else
                {
                    overlayView.setBackgroundDrawable(new BitmapDrawable(
                            getResources(), result));
                }
            }
            else
            {
                // A null blur result falls back to a plain dim color, so the overlay is still
                // shown.
                overlayView.setBackgroundColor(
                        getResources().getColor(R.color.dim_background_color));
            }
            
            // remove system background
            contentView.setBackgroundResource(0);

            // fade content to dimmed overlay
            int duration = hasSource ? 10 : 500;
            // A supplied bitmap fades in over 10 ms; a captured and blurred view fades over 500
            // ms.
            animateOverlay(duration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.enforceOrientation(this);
        // The application context must be a RemoteApplication or these casts throw.
        remoteService = ((RemoteApplication) getApplicationContext()).getRemoteController();
        smartBar = ((RemoteApplication)getApplicationContext()).getSmartBarController();
        imageProcessor = ((RemoteApplication)getApplicationContext()).getBlurHelper();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = true;
        // Volume keys are consumed only while connected; otherwise they go to the default handling
        // and change the device volume.
        if (remoteService.isConnected())
        {
            int action = event.getAction();
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Both down and up events are swallowed, but a command is sent only on
                    // ACTION_DOWN, so one press sends one step.
                    if (action == KeyEvent.ACTION_DOWN)
                        remoteService.sendVolumeDown();
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN)
                        remoteService.sendVolumeUp();
                    break;
                default:
                    result = super.dispatchKeyEvent(event);
            }
        }
        else
        {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // The permission manager gets the result first and returns true when it handled the
        // request; only unhandled results reach the superclass.
        if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions,
                grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
