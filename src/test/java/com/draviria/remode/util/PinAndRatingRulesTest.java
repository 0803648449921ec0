package com.draviria.remode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J08 child-safety PIN storage and J27 rate-app counter rules. */
@RunWith(RobolectricTestRunner.class)
public class PinAndRatingRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pinIsStoredWithItsEnterFlagsAndAnEmptyPinIsNone() {
        assertFalse(ChildSafety.hasPinCode(context));
        assertFalse(ChildSafety.isPreEnter(context) || ChildSafety.isPostEnter(context));
        ChildSafety.setPinCode(context, "0000");
        ChildSafety.setPreEnter(context, true);
        ChildSafety.setPostEnter(context, false);
        assertTrue(ChildSafety.hasPinCode(context));
        assertEquals("0000", ChildSafety.getPinCode(context));
        assertTrue(ChildSafety.isPreEnter(context));
        assertFalse(ChildSafety.isPostEnter(context));
        ChildSafety.setPinCode(context, "");
        assertFalse(ChildSafety.hasPinCode(context));
    }

    @Test
    public void ratingIsOfferedFromTheBackendThresholdOnUntilResetOrNever() {
        RatingPrompt prompt = RatingPrompt.getInstance();
        int threshold = 10; // RATE_APP_DIALOG_THRESHOLD in the backend's defaults
        for (int i = 1; i < threshold; i++) {
            assertFalse("start " + i, prompt.shouldShowRating(context));
        }
        assertTrue(prompt.shouldShowRating(context));
        assertTrue(prompt.shouldShowRating(context));
        prompt.resetCounter(context); // "later"
        assertFalse(prompt.shouldShowRating(context));
        prompt.setRatingEnabled(context, false); // "never"
        for (int i = 0; i < threshold; i++) {
            assertFalse(prompt.shouldShowRating(context));
        }
    }
}
