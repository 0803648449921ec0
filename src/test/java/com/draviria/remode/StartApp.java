package com.draviria.remode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.UiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start in its host, not part of the normal test run:
 * {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}. Robolectric creates
 * RemoteApplication from the manifest; this launches TVRemoteActivity as the launcher does, follows
 * the screen it opens first (the tutorial on a first run), prints what that screen shows and writes
 * target/start-screen.png. Options: -Dstart.pastTutorial=true (a user who has done the tutorial),
 * -Dstart.tablet=true (a large landscape screen), -Dstart.qualifiers=... (any Robolectric qualifiers),
 * -Dstart.pref.KEY=VALUE (a string setting of the app, e.g. settings_key_discovery_address).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers",
                Boolean.getBoolean("start.tablet") ? "sw600dp-w960dp-h600dp-land-mdpi" : "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        if (Boolean.getBoolean("start.pastTutorial")) {
            UiHost.pastTutorial();
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("start.pref.")) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString(name.substring("start.pref.".length()), System.getProperty(name)).commit();
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TVRemoteActivity.class.getName());
        Activity shown = Robolectric.buildActivity(TVRemoteActivity.class, launcher).setup().get();
        idle();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // The remote opened another screen of the app first (the tutorial): that one is on top.
            shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName(), true, StartApp.class.getClassLoader())
                            .asSubclass(Activity.class), next).setup().get();
            idle();
        }
        View decor = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName() + " ==");
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("== screenshot " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line per shown view that carries a text or a description, or is a button. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text == null || text.length() == 0) {
            text = view.getContentDescription();
        }
        if (text != null && text.length() > 0 || view.isClickable() && view.getId() > 0x7f000000) {
            String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                    ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println(view.getClass().getSimpleName() + " " + id + (text != null ? ": " + text : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
