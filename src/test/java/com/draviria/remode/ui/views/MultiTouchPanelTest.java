package com.draviria.remode.ui.views;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.remote.ScreenBrightnessController;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** J10: the multi-touch pad of the remote's layout, with the remote's listener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiTouchPanelTest {
    /** Four fingers down the middle, top to bottom: channel +, channel -, volume +, volume -. */
    private static final float[][] FINGERS = {{160, 60}, {160, 160}, {160, 260}, {160, 360}};

    private StandInTv tv;
    private MultiTouchPanel panel;

    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void fourFingersOpenOrbitPointsThatSendChannelAndVolumeKeys() throws Exception {
        tv = Host.startTv("127.0.5.1");
        Host.connect(tv);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.remote_main);
        panel = activity.findViewById(R.id.multitouch_panel);
        // As the remote joins them (TVRemoteActivity) and shows the pad in multi-touch mode.
        panel.addListener(new ScreenBrightnessController(activity, app().getBackendService()));
        panel.setVisibility(View.VISIBLE);
        panel.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 320, 420);
        panel.draw(new Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888)));

        // Three fingers are not enough: nothing opens, a tap sends nothing.
        for (int i = 0; i < 3; i++) {
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, i + 1);
        }
        touch(MotionEvent.ACTION_UP, 0, 1);
        assertEquals(emptyList(), press(tv, () -> tap(FINGERS[0])));

        // Four fingers: the orbit points open where the fingers are, the screen at full brightness.
        for (int i = 0; i < 4; i++) {
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, i + 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        for (int i = 3; i > 0; i--) {
            touch(MotionEvent.ACTION_POINTER_UP, i, i + 1);
        }
        touch(MotionEvent.ACTION_UP, 0, 1);

        // While open, a tap on a point sends its key; a tap beside them sends nothing.
        assertEquals(asList("KEY_CHUP"), press(tv, () -> tap(FINGERS[0])));
        assertEquals(asList("KEY_VOLUP"), press(tv, () -> tap(FINGERS[2])));
        assertEquals(emptyList(), press(tv, () -> tap(new float[] {300, 400})));
        assertEquals(asList("KEY_VOLDOWN"), press(tv, () -> tap(FINGERS[3])));
        assertEquals(asList("KEY_CHDOWN"), press(tv, () -> tap(FINGERS[1])));
    }

    private void tap(float[] at) {
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        panel.onTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0);
        panel.onTouchEvent(up);
    }

    /** A touch event with the first count fingers down, index being the one that acts. */
    private void touch(int action, int index, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = FINGERS[i][0];
            coords[i].y = FINGERS[i][1];
        }
        int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        panel.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), masked, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
