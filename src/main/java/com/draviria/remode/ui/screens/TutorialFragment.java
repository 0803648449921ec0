/*
 * One page of the tutorial slider. The host sets the title, text, button label and drawable
 * resource ids through setters, and onCreateView pushes them into fixed views. The values live in
 * plain fields, not in arguments, so they must be set before the view is created. An instance
 * re-created through the empty constructor has them at 0 or null. The button appears only with a
 * non-empty label, and its click is passed on to the hosting activity when that activity is a
 * View.OnClickListener.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remode.phone.R;

/**
 * Every setter only stores a value; nothing reaches the screen until onCreateView reads the
 * fields.
 */
public class TutorialFragment extends Fragment implements View.OnClickListener {
    /**
     * The int fields are drawable resource ids and stay 0 when their setter is never called.
     */
    private int startImage;
    private int midImage;
    private int endImage;
    private String title;
    private String text;
    private int startPhoneImage;
    private int midPhoneImage;
    private int endPhoneImage;
    private int listOneImage;
    private int listTwoImage;
    private int listThreeImage;
    private int listFourImage;
    private int channelImage;

    /**
     * Decides whether the page shows a button at all; null or empty hides it.
     */
    private String buttonLabel;

    public TutorialFragment() {
    }

    /**
     * Creates a TutorialFragment instance
     *
     * @return the new instance
     */
    public static TutorialFragment newInstance() {
        // Creates a bare instance with no arguments; the caller is expected to use the setters
        // next.
        return new TutorialFragment();
    }

    /**
     * Takes effect only if called before onCreateView, which is the one place the fields are read.
     */
    public void setStartImage(int startImage) {
        this.startImage = startImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMidImage(int midImage) {
        this.midImage = midImage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEndImage(int endImage) {
        this.endImage = endImage;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public void setStartPhoneImage(int startPhoneImage) {
        this.startPhoneImage = startPhoneImage;
    }

    public void setMidPhoneImage(int midPhoneImage) {
        this.midPhoneImage = midPhoneImage;
    }

    public void setEndPhoneImage(int endPhoneImage) {
        this.endPhoneImage = endPhoneImage;
    }

    public void setListOneImage(int listOneImage) {
        this.listOneImage = listOneImage;
    }

    public void setListTwoImage(int listTwoImage) {
        this.listTwoImage = listTwoImage;
    }

    public void setListThreeImage(int listThreeImage) {
        this.listThreeImage = listThreeImage;
    }

    public void setListFourImage(int listFourImage) {
        this.listFourImage = listFourImage;
    }

    public void setChannelImage(int channelImage) {
        this.channelImage = channelImage;
    }

    @Override
    public void onClick(View buttonView) {
        switch (buttonView.getId()) {
            case R.id.tutorial_button:
                FragmentActivity activity = getActivity();
                // The activity gets the same view, so it can recognise tutorial_button by id. An
                // activity that is not a listener makes the click do nothing.
                if (activity instanceof View.OnClickListener) {
                    ((View.OnClickListener) activity).onClick(buttonView);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is cast to ViewGroup; every view below is looked up by id inside it.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tutorial_slider_fragment, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.tutorial_title);
        titleText.setText(title);

        TextView textView = (TextView) view.findViewById(R.id.tutorial_text);
        textView.setText(text);

        ImageView mainImage = (ImageView) view.findViewById(R.id.tutorial_start_main_image);
        mainImage.setImageResource(startImage);

        ImageView midImageView = (ImageView) view.findViewById(R.id.tutorial_mid_main_image);
        midImageView.setImageResource(midImage);

        ImageView endImageView = (ImageView) view.findViewById(R.id.tutorial_end_main_image);
        endImageView.setImageResource(endImage);

        ImageView listOneImageView = (ImageView) view.findViewById(R.id.tutorial_list_one);
        listOneImageView.setImageResource(listOneImage);

        ImageView listTwoImageView = (ImageView) view.findViewById(R.id.tutorial_list_two);
        listTwoImageView.setImageResource(listTwoImage);

        ImageView listThreeImageView = (ImageView) view.findViewById(R.id.tutorial_list_three);
        listThreeImageView.setImageResource(listThreeImage);

        ImageView listFourImageView = (ImageView) view.findViewById(R.id.tutorial_list_four);
        listFourImageView.setImageResource(listFourImage);

        ImageView startPhoneImageView = (ImageView) view.findViewById(R.id.tutorial_start_phone_image);
        startPhoneImageView.setImageResource(startPhoneImage);

        ImageView midPhoneImageView = (ImageView) view.findViewById(R.id.tutorial_mid_phone_image);
        midPhoneImageView.setImageResource(midPhoneImage);

        ImageView endPhoneImageView = (ImageView) view.findViewById(R.id.tutorial_end_phone_image);
        endPhoneImageView.setImageResource(endPhoneImage);

        ImageView channelImageView = (ImageView) view.findViewById(R.id.tutorial_channel_image);
        channelImageView.setImageResource(channelImage);

        Button button = (Button) view.findViewById(R.id.tutorial_button);
        // TextUtils.isEmpty treats null and "" alike. GONE also frees the button's space, and no
        // click listener is set in that case.
        if (TextUtils.isEmpty(buttonLabel)) {
            button.setVisibility(View.GONE);
        } else {
            // Visibility is set explicitly in both branches instead of relying on the layout
            // default.
            button.setVisibility(View.VISIBLE);
            button.setText(buttonLabel);
            button.setOnClickListener(this);
        }

        return view;
    }
}
