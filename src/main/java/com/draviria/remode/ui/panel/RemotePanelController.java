/*
 * Runs the remote-control panel used on tablets. bind looks up the panel's views and wires the
 * channel, media and navigation keys to listeners built on the application context. It also
 * attaches itself to the text send and clear buttons, so it must run before the other methods.
 * showPage slides the left and right movepads out in opposite directions and showMenu slides them
 * back; scroll hiding is not offered, as getScrollListener gives null and isSlideEnabled false.
 */
package com.draviria.remode.ui.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.remote.ChannelKeyListener;
import com.draviria.remode.ui.remote.MediaKeyListener;
import com.draviria.remode.ui.remote.RemoteButtonListener;
import com.draviria.remode.ui.views.RepeatImageButton;

class RemotePanelController extends PanelController implements View.OnClickListener {

    private View movepadLeft;
    private View movepadRight;
    private View shadowRight;

    private View actionBar;

    private View sendButton;
    private View clearButton;
    private EditText editText;

    /**
     * Taken from the application in bind; it sends typed text and reports the current device.
     */
    private RemoteController remoteService;

    /**
     * Cached slide length in pixels; 0 means not yet computed.
     */
    private int slideDistance;

    private RemotePanelController() {
    }

    static PanelController create() {
        return new RemotePanelController();
    }

    /**
     * All media keys share one listener instance built on the application context rather than the
     * activity.
     */
    private void bindMediaKeys(FragmentActivity activity, View parent) {
        MediaKeyListener listener = new MediaKeyListener(activity.getApplicationContext());
        parent.findViewById(R.id.vol_up).setOnClickListener(listener);
        parent.findViewById(R.id.vol_down).setOnClickListener(listener);
        parent.findViewById(R.id.vol_mute).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_social).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_search).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_3d).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_emanual).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_psize).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_ad_subt).setOnClickListener(listener);

        View backImage = parent.findViewById(R.id.media_key_rew);
        backImage.setOnClickListener(listener);
        // MediaKeyListener also takes long clicks. Only rewind and
        // forward take long presses.
        backImage.setOnLongClickListener(listener);

        parent.findViewById(R.id.media_key_pause).setOnClickListener(listener);

        View fwdImage = parent.findViewById(R.id.media_key_fwd);
        fwdImage.setOnClickListener(listener);
        fwdImage.setOnLongClickListener(listener);

        parent.findViewById(R.id.media_key_rec).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_play).setOnClickListener(listener);
        parent.findViewById(R.id.media_key_stop).setOnClickListener(listener);
    }

    /**
     * Smart, tools, return, exit and enter, the arrows, the colour keys, and the channel list,
     * menu and guide keys share one RemoteButtonListener.
     */
    private void bindNavKeys(FragmentActivity activity, View parent) {
        RemoteButtonListener listener = new RemoteButtonListener(activity.getApplicationContext());
        parent.findViewById(R.id.button_smart).setOnClickListener(listener);
        parent.findViewById(R.id.button_tools).setOnClickListener(listener);
        parent.findViewById(R.id.button_return).setOnClickListener(listener);
        parent.findViewById(R.id.button_exit).setOnClickListener(listener);
        parent.findViewById(R.id.button_enter).setOnClickListener(listener);

        parent.findViewById(R.id.arrow_up).setOnClickListener(listener);
        parent.findViewById(R.id.arrow_right).setOnClickListener(listener);
        parent.findViewById(R.id.arrow_down).setOnClickListener(listener);
        parent.findViewById(R.id.arrow_left).setOnClickListener(listener);

        parent.findViewById(R.id.button_red).setOnClickListener(listener);
        parent.findViewById(R.id.button_green).setOnClickListener(listener);
        parent.findViewById(R.id.button_yellow).setOnClickListener(listener);
        parent.findViewById(R.id.button_blue).setOnClickListener(listener);

        parent.findViewById(R.id.channel_key_ch_list).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key_menu).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key_guide).setOnClickListener(listener);
    }

    /**
     * Digits 0 to 9 and the previous-channel, text and info keys share one ChannelKeyListener with
     * the channel up and down buttons.
     */
    private void bindChannelKeys(FragmentActivity activity, View parent) {
        ChannelKeyListener listener = new ChannelKeyListener(activity.getApplicationContext());
        parent.findViewById(R.id.channel_key0).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key1).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key2).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key3).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key4).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key5).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key6).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key7).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key8).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key9).setOnClickListener(listener);

        parent.findViewById(R.id.channel_key_pre_ch).setOnClickListener(listener);
        parent.findViewById(R.id.channel_key_txt).setOnClickListener(listener);
        parent.findViewById(R.id.channel_info).setOnClickListener(listener);

        RepeatImageButton btn = (RepeatImageButton) parent.findViewById(R.id.channel_up);
        btn.setOnClickListener(listener);
        // ChannelKeyListener is also a RepeatTouchFinishedListener. Only
        // channel up and down get this listener.
        btn.setOnRepeatTouchFinishedListener(listener);

        btn = (RepeatImageButton) parent.findViewById(R.id.channel_down);
        btn.setOnClickListener(listener);
        btn.setOnRepeatTouchFinishedListener(listener);
    }

    /**
     * Clears any typed text and refreshes which text controls are enabled, then slides the left
     * pad right by the slide distance over 400 ms; the anticipate curve pulls it back slightly
     * before it moves.
     */
    private void animateLeftOut() {
        editText.setText("");
        updateEnabledState();
        // The pad is drawn on a hardware layer only while it animates; the end listener returns it
        // to no layer.
        movepadLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // ObjectAnimator sets translationX through setTranslationX, so the pad's layout position
        // stays the same and only its drawing moves.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movepadLeft, "translationX", 0, getSlideDistance()).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movepadLeft.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new AnticipateInterpolator());
        animator.start();
    }

    /**
     * Width of the left pad minus the action bar and right shadow, for example 800 - 100 - 20
     * gives 680. It is computed on first use and then kept, so the views must already be measured
     * by then; a result of 0 is computed again next time.
     */
    private float getSlideDistance() {
        if (slideDistance == 0) {
            slideDistance = movepadLeft.getMeasuredWidth()
                    - actionBar.getMeasuredWidth()
                    - shadowRight.getMeasuredWidth();
        }
        return slideDistance;
    }

    /**
     * Reverse of animateLeftOut, from the slide distance back to 0; the overshoot curve runs past
     * 0 and settles back.
     */
    private void animateLeftIn() {
        movepadLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofFloat(movepadLeft, "translationX", getSlideDistance(), 0).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movepadLeft.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    /**
     * Drops focus from the text field, then slides the right pad left by the same distance the
     * left pad moves right.
     */
    private void animateRightOut() {
        editText.clearFocus();
        movepadRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofFloat(movepadRight, "translationX", 0, -getSlideDistance()).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movepadRight.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new AnticipateInterpolator());
        animator.start();
    }

    /**
     * Brings the right pad back from minus the slide distance to 0 with the same overshoot as the
     * left pad.
     */
    private void animateRightIn() {
        movepadRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofFloat(movepadRight, "translationX", -getSlideDistance(), 0).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movepadRight.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    /**
     * Sets the text field and both buttons enabled exactly when text input is available; each view
     * is skipped while it is still null.
     */
    private void updateEnabledState() {
        if (editText != null) editText.setEnabled(isTextInputAvailable());
        if (sendButton != null) sendButton.setEnabled(isTextInputAvailable());
        if (clearButton != null) clearButton.setEnabled(isTextInputAvailable());
    }

    // Text input is not available for infrared devices.
    private boolean isTextInputAvailable() {
        // A null device also counts as available.
        RemoteDevice device = remoteService.getDevice();
        if (device == null || !device.isInfraRedDevice()) {
            return true;
        }
        return false;
    }

    private void clearText() {
        editText.setText("");
    }

    /**
     * Empty text is not sent, and the field keeps its text after sending.
     */
    private void sendText() {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            remoteService.sendText(text);
        }
    }

    /**
     * The page number is ignored; any page hides both pads.
     */
    @Override
    public void showPage(int page) {
        animateLeftOut();
        animateRightOut();
    }

    @Override
    public void bind(FragmentActivity activity) {
        // The cast requires the application object to be a RemoteApplication.
        remoteService = ((RemoteApplication) activity.getApplicationContext()).getRemoteController();

        // Views are searched from the activity's content root, so the activity's layout must be
        // set before bind.
        View parentView = activity.findViewById(android.R.id.content);

        movepadLeft = parentView.findViewById(R.id.movepad_left);
        movepadRight = parentView.findViewById(R.id.movepad_right);
        shadowRight = parentView.findViewById(R.id.shadow_right);

        actionBar = parentView.findViewById(R.id.smart_action_bar);

        editText = (EditText) parentView.findViewById(R.id.smart_edit_text);
        sendButton = parentView.findViewById(R.id.button_send_text);
        sendButton.setOnClickListener(this);
        clearButton = parentView.findViewById(R.id.button_clear_text);
        clearButton.setOnClickListener(this);

        bindChannelKeys(activity, parentView);
        bindMediaKeys(activity, parentView);
        bindNavKeys(activity, parentView);
    }

    @Override
    public void showMenu() {
        animateLeftIn();
        animateRightIn();
    }

    @Override
    public AbsListView.OnScrollListener getScrollListener() {
        return null;
    }

    @Override
    public boolean isSlideEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the send and clear buttons are registered with this listener; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.button_send_text:
                sendText();
                break;
            case R.id.button_clear_text:
                clearText();
                break;
        }
    }

}
