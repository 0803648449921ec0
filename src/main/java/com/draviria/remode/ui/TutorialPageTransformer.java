/*
 * Animates tutorial pages as the pager scrolls: for each page and its scroll position it fades the
 * whole page and moves, fades and lifts its parts by amounts scaled from that position. Each
 * page's child views are looked up once and kept in its tag, so later frames skip the lookups. A
 * page between -1 and 0 is off to the left or has just reached the centre, one between 0 and 1 is
 * on the right, and pages further out are hidden.
 */
package com.draviria.remode.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.draviria.remode.phone.R;

public class TutorialPageTransformer implements ViewPager.PageTransformer {

    /**
     * Holds a page's child views so transformPage looks them up once per page rather than on every
     * frame.
     */
    private static class TutorialViews {
        private View title;
        private View text;
        private View startMainImage;
        private View midMainImage;
        private View endMainImage;
        private View listOne;
        private View listTwo;
        private View listThree;
        private View listFour;
        private View startPhoneImage;
        private View midPhoneImage;
        private View endPhoneImage;
        private View channelImage;
        private View button;
    }

    @Override
    public void transformPage(View view, float position) {
        // The tag is empty on the first call for a page; the views are found then and stored, and
        // every later call reuses them.
        TutorialViews views = (TutorialViews) view.getTag();
        if (views == null) {
            views = new TutorialViews();
            views.title = view.findViewById(R.id.tutorial_title);
            views.text = view.findViewById(R.id.tutorial_text);
            views.startMainImage = view.findViewById(R.id.tutorial_start_main_image);
            views.midMainImage = view.findViewById(R.id.tutorial_mid_main_image);
            views.endMainImage = view.findViewById(R.id.tutorial_end_main_image);
            views.listOne = view.findViewById(R.id.tutorial_list_one);
            views.listTwo = view.findViewById(R.id.tutorial_list_two);
            views.listThree = view.findViewById(R.id.tutorial_list_three);
            views.listFour = view.findViewById(R.id.tutorial_list_four);
            views.startPhoneImage = view.findViewById(R.id.tutorial_start_phone_image);
            views.midPhoneImage = view.findViewById(R.id.tutorial_mid_phone_image);
            views.endPhoneImage = view.findViewById(R.id.tutorial_end_phone_image);
            views.channelImage = view.findViewById(R.id.tutorial_channel_image);
            views.button = view.findViewById(R.id.tutorial_button);
            view.setTag(views);
        }

        int width = view.getWidth();
        int height = view.getHeight();

        // Pages more than one width to the left are out of sight and are only made transparent.
        if (position < -1.0f) {
            view.setAlpha(0.0f);
        } else if (position <= 0.0f) {
            view.setAlpha(1.0f);
            // The page's parts fade four times faster than the page moves: position -0.1 gives
            // alpha 0.6, and from -0.25 onward the max clamps it to 0.
            float alpha = Math.max(0.0f, 1.0f + (position * 4));
            views.title.setAlpha(alpha);
            // The pager shifts a page by position times its width, so adding -position * width
            // holds the title in place on screen while it fades; at -0.5 with width 1000 it gets
            // +500.
            views.title.setTranslationX(-position * width);
            views.title.setTranslationY(position * height / 2.0f);
            views.button.setAlpha(alpha);
            views.button.setTranslationX(-position * width);
            views.button.setTranslationY(-position * height * 2.0f);
            views.text.setAlpha(alpha);

            views.startMainImage.setTranslationX(-position * width);
            views.midMainImage.setTranslationX(-position * width);
            views.endMainImage.setAlpha(alpha);
            // Twice the page offset to the left on top of the page's own move, so this image
            // leaves faster than the page: at -0.5 with width 1000 it moves -1000.
            views.endMainImage.setTranslationX(width * position * 2.0f);

            // Falls ten times as fast as the position: -0.05 gives 0.5, and -0.1 or beyond gives
            // 0.
            float phoneAlpha = Math.max(0.0f, 1.0f + (position * 10));
            views.startPhoneImage.setTranslationX(-position * width);
            views.midPhoneImage.setTranslationX(-position * width);
            views.endPhoneImage.setAlpha(phoneAlpha);
            views.endPhoneImage.setTranslationX(-position * width);
            views.endPhoneImage.setTranslationY(-position * height / 2.0f);

            views.channelImage.setTranslationX(-position * width);

            // Only the right-hand case fades or lifts these; they rest here, so a page that
            // arrives from the right ends centered with them in place.
            views.startMainImage.setAlpha(1.0f);
            views.startPhoneImage.setAlpha(1.0f);
            views.startPhoneImage.setTranslationY(0.0f);
            views.channelImage.setAlpha(1.0f);
            views.channelImage.setTranslationY(0.0f);

            views.listOne.setAlpha(alpha);
            views.listTwo.setAlpha(alpha);
            views.listThree.setAlpha(alpha);
            views.listFour.setAlpha(alpha);
            // Each list row moves a larger multiple of the offset, two to five times, so the rows
            // fan out and leave one after another.
            views.listOne.setTranslationX(width * position * 2.0f);
            views.listTwo.setTranslationX(width * position * 3.0f);
            views.listThree.setTranslationX(width * position * 4.0f);
            views.listFour.setTranslationX(width * position * 5.0f);
        } else if (position <= 1.0f) {
            view.setAlpha(1.0f);
            float alpha = Math.max(0.0f, 1.0f - (position * 4));
            views.title.setAlpha(alpha);
            views.title.setTranslationX(-position * width);
            views.title.setTranslationY(-position * height / 2.0f);
            views.button.setAlpha(alpha);
            views.button.setTranslationX(-position * width);
            views.button.setTranslationY(position * height * 2.0f);
            views.text.setAlpha(alpha);

            views.startMainImage.setAlpha(alpha);
            views.startMainImage.setTranslationX(width * position * 2.0f);
            views.midMainImage.setTranslationX(-position * width);
            views.endMainImage.setTranslationX(-position * width);

            float phoneAlpha = Math.max(0.0f, 1.0f - (position * 10));
            views.startPhoneImage.setAlpha(phoneAlpha);
            views.startPhoneImage.setTranslationX(-position * width);
            views.startPhoneImage.setTranslationY(position * height / 2.0f);
            views.midPhoneImage.setTranslationX(-position * width);
            views.endPhoneImage.setTranslationX(-position * width);

            // Same curve as phoneAlpha, so from position 0.1 the channel image is fully
            // transparent while it drops by half the page height times the position.
            float channelAlpha = Math.max(0.0f, 1.0f - (position * 10));
            views.channelImage.setAlpha(channelAlpha);
            views.channelImage.setTranslationX(-position * width);
            views.channelImage.setTranslationY(position * height / 2.0f);

            views.listOne.setAlpha(alpha);
            views.listTwo.setAlpha(alpha);
            views.listThree.setAlpha(alpha);
            views.listFour.setAlpha(alpha);
            views.listOne.setTranslationX(width * position * 2.0f);
            views.listTwo.setTranslationX(width * position * 3.0f);
            views.listThree.setTranslationX(width * position * 4.0f);
            views.listFour.setTranslationX(width * position * 5.0f);
        } else {
            view.setAlpha(0.0f);
        }
    }
}
