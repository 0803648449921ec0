package com.draviria.remode.ui;

import static com.draviria.remode.Host.*;
import static com.draviria.remode.ui.UiHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.phone.R;
import com.draviria.remode.util.ChannelStorage;
import com.draviria.standin.tv.StandInTv;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The settings opened from the main screen: timeouts and channel info, deleting all channels, import and
 * export, remove ads and the watch sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Stays null in tests that never connect, which is why tearDown checks it before stopping.
     */
    private StandInTv tv;
    /**
     * The main screen the settings were opened from; each test delivers the settings' result back
     * to it.
     */
    private TVRemoteActivity remote;
    /**
     * One-slot holder that open fills with the intent that started the settings, so receiveResult
     * can answer that same request later.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        // The reset comes first and the tutorial is then marked as done, so the launcher intent
        // reaches the remote directly instead of the tutorial a first start shows.
        freshProcess();
        pastTutorial();
    }

    @After
    public void tearDown() {
        if (tv != null) {
            tv.stop();
        }
    }

    /**
     * Opens settings through the option button, as a user does, and keeps the remote in the field
     * for the result round trip.
     */
    private SettingsActivity openSettings() {
        remote = launch(launcher());
        remote.findViewById(R.id.main_control_panel_option_button).performClick();
        return open(remote, SettingsActivity.class, started);
    }

    /**
     * Acts on whichever dialog is newest, so it must directly follow the click that opened that
     * dialog, with no other dialog in between.
     */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
    }

    @Test
    public void timeoutsAndChannelInfoReachTheRemote() throws Exception {
        addChannel("ZDF", "12", 0);
        SettingsActivity settings = openSettings();
        // Below the minimum: the default (300 ms) is stored.
        clickPreference(settings, R.string.settings_key_command_timeout);
        // Three is under the minimum, so the assertion below expects the 300 ms default rather
        // than 3.
        confirm("3");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Read back as an int from the default shared preferences; the fallback of 0 makes a
        // missing value fail the check.
        assertEquals(300, prefs.getInt(settings.getString(R.string.settings_key_command_timeout), 0));
        clickPreference(settings, R.string.settings_key_command_timeout);
        confirm("900");
        assertEquals(900, prefs.getInt(settings.getString(R.string.settings_key_command_timeout), 0));
        // The info timeout is off while channel info is off; the switch turns both on.
        Dialog before = ShadowDialog.getLatestDialog();
        clickPreference(settings, R.string.settings_key_switch_channel_timeout);
        // The latest dialog is unchanged, which proves the click on the info timeout opened
        // nothing while channel info was off.
        assertSame(before, ShadowDialog.getLatestDialog());
        clickPreference(settings, R.string.settings_key_switch_chanel);
        assertTrue(prefs.getBoolean(settings.getString(R.string.settings_key_switch_chanel), false));
        clickPreference(settings, R.string.settings_key_switch_channel_timeout);
        // A different dialog now, the info timeout's, which is given 2000 below.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        confirm("2000");
        // Answers the settings request as cancelled, as the closing screen would, so the remote
        // picks up the new values; idle then runs the main looper's pending work.
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        idle();

        tv = connectTv(TV_ADDRESS);
        GridView grid = (GridView) remote.findViewById(R.id.channel_grid);
        // The grid fills asynchronously, so it is polled for up to eight seconds.
        assertTrue(await(() -> grid.getAdapter().getCount() == 1, 8000));
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertTrue(tv.awaitKeys(1, 5000));
        // Taken only after the first key is seen, so the measured gap is a little shorter than the
        // real one; 800 ms leaves that slack under the 900 ms command timeout stored above.
        long first = System.currentTimeMillis();
        assertTrue(tv.awaitKeys(2, 5000));
        assertTrue(System.currentTimeMillis() - first >= 800);
        // Channel info on: the info key follows the switch.
        assertTrue(tv.awaitKeys(4, 8000));
        // Channel 12 gives its two digits and enter, and with channel info on the info key comes
        // last.
        assertEquals(asList("KEY_1", "KEY_2", "KEY_ENTER", "KEY_INFO"), tv.keys());
    }

    @Test
    public void deleteAllAsksFirstAndEmptiesTheGrid() throws Exception {
        addChannel("Arte", "7", 0);
        addChannel("ZDF", "12", 1);
        SettingsActivity settings = openSettings();
        clickPreference(settings, R.string.settings_key_delete_all_channels);
        // Cancel must leave both channels in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        assertEquals(2, channels().size());
        clickPreference(settings, R.string.settings_key_delete_all_channels);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(0, channels().size());
        // Back on the remote, the grid must drop the deleted channels as well, again polled
        // because it updates asynchronously.
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        GridView grid = (GridView) remote.findViewById(R.id.channel_grid);
        assertTrue(await(() -> grid.getAdapter().getCount() == 0, 8000));
    }

    @Test
    public void importsAFileOpenedWithTheAppAndExports() throws Exception {
        // The export below writes into this directory and the test reads it back, so it must exist
        // first.
        File channelDir = new File(ChannelStorage.CHANNEL_DIR);
        channelDir.mkdirs();
        // A temp file name deleted and recreated as a directory gives a fresh folder for the file
        // to import.
        File download = File.createTempFile("download", "");
        download.delete();
        download.mkdirs();
        File file = new File(download, "my-channels.xml");
        FileWriter writer = new FileWriter(file);
        writer.write("<SmartTVChannels><channel channel_id=\"Arte\" channel_list_number=\"7\"/>"
                + "<channel channel_id=\"3sat\" channel_list_number=\"8\"/></SmartTVChannels>");
        writer.close();
        // Opens the XML file with the app: a view intent aimed at the remote, which is expected to
        // open settings with the import dialog showing the file's name.
        remote = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClassName(app(), TVRemoteActivity.class.getName()));
        SettingsActivity settings = open(remote, SettingsActivity.class, started);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView importName = (TextView) dialog.findViewById(R.id.import_export_fragment_import_filename_edittext);
        assertEquals("my-channels.xml", importName.getText().toString());
        // No file name: nothing is imported.
        importName.setText("");
        dialog.findViewById(R.id.import_export_fragment_import_button).performClick();
        // Still enabled means no import started for the empty name; the awaits below wait for the
        // buttons to be enabled again as the sign that an import or export has ended.
        assertTrue(dialog.findViewById(R.id.import_export_fragment_import_button).isEnabled());
        importName.setText("my-channels.xml");
        dialog.findViewById(R.id.import_export_fragment_import_button).performClick();
        assertTrue(await(() -> dialog.findViewById(R.id.import_export_fragment_import_button).isEnabled(), 8000));
        // The file holds two channels, Arte on 7 and 3sat on 8.
        assertEquals(2, channels().size());

        ((TextView) dialog.findViewById(R.id.import_export_fragment_export_filename_edittext)).setText("backup");
        dialog.findViewById(R.id.import_export_fragment_export_button).performClick();
        assertTrue(await(() -> dialog.findViewById(R.id.import_export_fragment_export_button).isEnabled(), 8000));
        // The export name gets .xml appended, and the file is read as UTF-8.
        String exported = new String(Files.readAllBytes(new File(channelDir, "backup.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("Arte") && exported.contains("3sat"));
        // Exporting leaves the settings open.
        assertFalse(settings.isFinishing());

        // Closed while the updates of a second import are still on their way to the screen.
        dialog.findViewById(R.id.import_export_fragment_import_button).performClick();
        // Imports the same file again, so the count reaches 2 + 2 = 4; the loop waits up to eight
        // seconds for both the count and the end of the background tasks before the dialog is
        // closed.
        long end = System.currentTimeMillis() + 8000;
        while ((channels().size() < 4 || tasks() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Dismissing before idle leaves the screen updates queued on the main looper to run
        // against a closed dialog, which is the case under test.
        dialog.dismiss();
        idle();
        assertEquals(4, channels().size());
    }

    @Test
    public void removeAdsEndsUnpaidAndTheBannersStay() {
        SettingsActivity settings = openSettings();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(settings);
        // Events logged before the click are skipped, so only those from the purchase are
        // compared.
        int before = analytics.getLoggedEvents().size();
        clickPreference(settings, R.string.settings_key_remove_ads);
        List<String> events = analytics.getLoggedEvents();
        // The purchase flow ran (it logs its start), and the stand-in store's refusal leaves the user unpaid.
        assertEquals(asList("InAppBilling"), events.subList(before, events.size()));
        assertFalse(BillingManager.getInstance(settings).isPremium());
        // Unpaid, the banner stays shown on the settings and, after the return, on the remote too.
        assertTrue(settings.findViewById(R.id.adView).isShown());
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(remote.findViewById(R.id.adView).isShown());
    }

    @Test
    public void syncWatchSendsTheChannelList() throws Exception {
        addChannel("Arte", "7", 0);
        SettingsActivity settings = openSettings();
        // Counted beforehand so the new item can be told apart from any earlier ones.
        final int before = Wearable.DataApi.getDataItems().size();
        clickPreference(settings, R.string.settings_key_sync_watch);
        // The sync closes the settings at once.
        assertTrue(settings.isFinishing());
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        assertTrue(await(() -> Wearable.DataApi.getDataItems().size() > before, 8000));
        List<PutDataRequest> items = Wearable.DataApi.getDataItems();
        // The newest item is the one the sync put.
        PutDataRequest item = items.get(items.size() - 1);
        assertEquals("/channels", item.getUri().getPath());
        // The channel list travels as an asset and is decoded here as UTF-8 text.
        String list = new String(item.getDataMap().getAsset("channel_file").getData(), StandardCharsets.UTF_8);
        assertTrue(list, list.contains("Arte"));
    }
}
