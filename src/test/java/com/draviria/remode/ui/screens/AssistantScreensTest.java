/*
 * Drives the two voice-assistant registration screens, each opened in a FragmentScreenActivity
 * through ScreenTestSupport, by clicking their function button. The test then plays the
 * assistant's side by writing under the app's id in the database, or reads back what the screen
 * stored there. status reads the visible child of the status TextSwitcher. shows wraps a formatted
 * string resource in a Callable, so a test can check it once with call() or poll it with
 * Host.await. node picks the top-level database child for a DataType. The FrameworkViewAnimator
 * shadow set on the class is what lets status see the newly set text.
 */
package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.draviria.remode.Host;
import com.draviria.remode.model.BaseItem.DataType;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.AccountUtils;
import com.draviria.remode.util.AppUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.Callable;

/** The voice-assistant screens, opened as SettingsActivity opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistantScreensTest.FrameworkViewAnimator.class)
public class AssistantScreensTest {

    /**
     * Robolectric's ShadowViewAnimator keeps its own current child, which TextSwitcher.setText
     * (getNextView) does not read, so the text lands on the hidden child (robolectric#3319). This
     * shadow leaves ViewAnimator to the framework's own code.
     */
    @Implements(ViewAnimator.class)
    public static class FrameworkViewAnimator extends ShadowViewGroup {
    }

    /**
     * getCurrentView is the shown child; with the framework's ViewAnimator code in place,
     * TextSwitcher.setText writes to the child that becomes current, so this returns the latest
     * status.
     */
    private static String status(FragmentScreenActivity screen) {
        TextSwitcher switcher = (TextSwitcher) screen.findViewById(R.id.status_text);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    /**
     * The formatted resource goes through Html.fromHtml and toString, so any markup in the string
     * is dropped before it is compared with the plain text of the status view.
     */
    private static Callable<Boolean> shows(final FragmentScreenActivity screen, final int res, final Object... args) {
        return () -> Html.fromHtml(screen.getString(res, args)).toString().equals(status(screen));
    }

    /**
     * Writes through this reference stand in for the assistant backend; the screens are expected
     * to react through their database listeners.
     */
    private static DatabaseReference node(DataType type) {
        return FirebaseDatabase.getInstance().getReference().child(type.getDataName());
    }

    @Test
    public void deviceGetsPairingCodeIsRegisteredAndUnregisters() throws Exception {
        FragmentScreenActivity screen = ScreenTestSupport.open("AssistantRegisterDeviceFragment", null);
        // This id keys the user node that the screen writes, as the reads under
        // AssistantUser/appId below show.
        String appId = AppUtils.getOrCreateAppId(screen);
        Button function = (Button) screen.findViewById(R.id.function_button);
        assertTrue(shows(screen, R.string.assistant_status_text_device_not_registered).call());
        assertEquals(screen.getString(R.string.assistant_register_button), function.getText().toString());

        // Register: a four-digit code is claimed for this app and shown as the pairing code.
        function.performClick();
        final DatabaseReference user = node(DataType.TYPE_ASSISTANT_USER).child(appId);
        // The wait is for any change away from the not-registered text, because the pairing code
        // is not known until it is read from the database afterwards.
        assertTrue(Host.await(() -> !status(screen).equals(
                Html.fromHtml(screen.getString(R.string.assistant_status_text_device_not_registered)).toString()), 5000));
        String code = (String) Host.read("AssistantUser/" + appId + "/phrase");
        // The claimed phrase must be exactly four digits, for example "0427"; the hint text is
        // then expected to contain that same code.
        assertTrue(code.matches("\\d{4}"));
        assertTrue(shows(screen, R.string.assistant_status_text_register_device_hint, code).call());
        assertEquals(screen.getString(R.string.assistant_cancel_button),
                ((Button) screen.findViewById(R.id.confirm_button)).getText().toString());

        // The assistant's backend links the code: registered.
        user.child("assistantID").setValue("assistant-1");
        // The current status is the failure message, so a timeout shows what the screen displayed
        // instead.
        assertTrue(status(screen), Host.await(shows(screen, R.string.assistant_status_text_registered), 2000));
        assertEquals(screen.getString(R.string.assistant_unregister_button), function.getText().toString());

        // Unregister.
        function.performClick();
        // After unregistering, the button must be enabled again so that a new registration can
        // start.
        assertTrue(Host.await(shows(screen, R.string.assistant_status_text_device_not_registered), 2000));
        assertTrue(function.isEnabled());
    }

    @Test
    public void userRegistersByEmailAndUnregisters() throws Exception {
        FragmentScreenActivity screen = ScreenTestSupport.open("AssistantRegisterUserFragment", null);
        String appId = AppUtils.getOrCreateAppId(screen);
        Button function = (Button) screen.findViewById(R.id.function_button);
        EditText email = (EditText) screen.findViewById(R.id.register_user_email);
        assertTrue(shows(screen, R.string.assistant_status_text_user_not_registered).call());

        // An empty e-mail: the button stays off, and a press sends nothing.
        assertFalse(function.isEnabled());
        // The click on the disabled button is followed by draining the main looper, so any posted
        // work runs before the checks that nothing changed.
        function.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(email.isEnabled());
        assertTrue(shows(screen, R.string.assistant_status_text_user_not_registered).call());

        // The e-mail is matched by its hash, case and spaces aside.
        email.setText(" User@Example.com ");
        assertTrue(function.isEnabled());
        function.performClick();
        // The field is locked at once on click, before the asynchronous write completes.
        assertFalse(email.isEnabled());
        assertTrue(Host.await(shows(screen, R.string.assistant_status_text_register_user_hint), 5000));
        String hash = AccountUtils.md5Hex("user@example.com");
        assertEquals(appId, Host.read("AssistantMatch/" + hash));

        // The smart-home skill links the user: registered, the e-mail field hidden.
        node(DataType.TYPE_ASSISTANT_USER).child(appId).child("userID").setValue("user-1");
        assertTrue(status(screen), Host.await(shows(screen, R.string.assistant_status_text_registered), 2000));
        assertEquals(View.INVISIBLE, email.getVisibility());

        // Unregister.
        function.performClick();
        assertTrue(Host.await(shows(screen, R.string.assistant_status_text_user_not_registered), 2000));
        assertEquals(View.VISIBLE, email.getVisibility());
        // The match entry is removed explicitly, so it does not remain in the database after this
        // test.
        node(DataType.TYPE_ASSISTANT_MATCH).child(hash).removeValue();
    }
}
