/*
 * Navigation pad that sends the app's shared RemoteController the smart, tools, menu, guide, exit,
 * return and enter commands, the four cursor directions and the four color keys. The controller
 * and context are set by the one-argument constructor or by onAttach. onCreateView inflates the
 * pad and wires each button to onClick, which maps the view id to one controller call. When a call
 * throws, the exception is dropped and the controller is looked up again from the application, so
 * later taps use the new one.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.ColorKey;
import com.draviria.remode.service.CursorDirection;
import com.draviria.remode.service.RemoteController;

public class SmartControlFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared controller from RemoteApplication. It is reassigned in onAttach and after a failed
     * command.
     */
    private RemoteController remote;
    private Context context;

    // empty constructor needed, do not delete!
    public SmartControlFragment() {
        super();
    }

    /**
     * Sets context and remote at once. With the no-argument one, onAttach sets both.
     */
    public SmartControlFragment(Context context) {
        this.context = context;
        remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Also sets both for a pad that the system re-creates through the empty constructor.
        context = activity.getApplicationContext();
        remote = ((RemoteApplication) context).getRemoteController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_control_pad, container, false);
        bindButtons(view);
        return view;
    }

    /**
     * Fifteen buttons get this fragment as listener. A button added to the layout also needs a
     * case in onClick, or taps on it do nothing.
     */
    private void bindButtons(View view) {
        view.findViewById(R.id.button_smart).setOnClickListener(this);
        view.findViewById(R.id.button_tools).setOnClickListener(this);
        view.findViewById(R.id.button_return).setOnClickListener(this);
        view.findViewById(R.id.button_exit).setOnClickListener(this);
        view.findViewById(R.id.button_enter).setOnClickListener(this);
        view.findViewById(R.id.channel_key_menu).setOnClickListener(this);
        view.findViewById(R.id.channel_key_guide).setOnClickListener(this);
        view.findViewById(R.id.arrow_up).setOnClickListener(this);
        view.findViewById(R.id.arrow_right).setOnClickListener(this);
        view.findViewById(R.id.arrow_down).setOnClickListener(this);
        view.findViewById(R.id.arrow_left).setOnClickListener(this);
        view.findViewById(R.id.button_red).setOnClickListener(this);
        view.findViewById(R.id.button_green).setOnClickListener(this);
        view.findViewById(R.id.button_yellow).setOnClickListener(this);
        view.findViewById(R.id.button_blue).setOnClickListener(this);
    }

    /**
     * The smart button calls sendRss. Arrows and color buttons pass an enum value, so arrow_left
     * sends CursorDirection.LEFT. A throw from the controller, including one caused by a null
     * remote, lands in the catch. The re-fetch needs context, which is null only if neither the
     * one-argument constructor nor onAttach has run.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.button_smart:
                    remote.sendRss();
                    break;
                case R.id.button_tools:
                    remote.sendTools();
                    break;
                case R.id.channel_key_guide:
                    remote.sendGuide();
                    break;
                case R.id.channel_key_menu:
                    remote.sendMenu();
                    break;
                case R.id.button_exit:
                    remote.sendExit();
                    break;
                case R.id.button_return:
                    remote.sendReturn();
                    break;
                case R.id.button_enter:
                    remote.sendEnter();
                    break;
                case R.id.arrow_up:
                    remote.sendDirection(CursorDirection.UP);
                    break;
                case R.id.arrow_right:
                    remote.sendDirection(CursorDirection.RIGHT);
                    break;
                case R.id.arrow_down:
                    remote.sendDirection(CursorDirection.DOWN);
                    break;
                case R.id.arrow_left:
                    remote.sendDirection(CursorDirection.LEFT);
                    break;
                case R.id.button_red:
                    remote.sendColorKey(ColorKey.RED);
                    break;
                case R.id.button_green:
                    remote.sendColorKey(ColorKey.GREEN);
                    break;
                case R.id.button_yellow:
                    remote.sendColorKey(ColorKey.YELLOW);
                    break;
                case R.id.button_blue:
                    remote.sendColorKey(ColorKey.BLUE);
                    break;
            }
        } catch (Exception e) {
            if(context != null) {
                remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
            }
        }
    }
}
