package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.colortiger.anymotesdk.a_2;
import com.colortiger.anymotesdk.b_2;
import com.draviria.remode.ConsumerIrHost;
import com.draviria.remode.Host;
import com.draviria.remode.config.IrType;
import com.draviria.remode.device.KeyBindings.KeyBinding;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.DeviceInfo;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.UiHost;
import com.draviria.standin.zmote.ZmoteStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IR setup, key setup and external blasters, reached from the connection-mode screen; the remote's
 * keys through the emitter and the Zmote and AnyMote blasters once confirmed (no text by IR).
 */
@RunWith(RobolectricTestRunner.class)
public class IrScreensTest {

    private ZmoteStandIn zmote;

    @Before
    public void freshProcess() throws Exception {
        Host.freshProcess();
    }

    @After
    public void stopZmote() {
        if (zmote != null) zmote.stop();
    }

    private static FragmentScreenActivity screen;

    private static void openMode() {
        screen = ScreenTestSupport.open("TVConnectionModeSelectionFragment", null);
    }

    private static Object current() {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AbsListView list(int id) {
        return (AbsListView) screen.findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the blaster type's config screen, then its search, and waits for count results. */
    private static AbsListView search(int button, int count) throws Exception {
        openMode();
        ((LinearLayout) screen.findViewById(R.id.ir_sender_button_panel)).getChildAt(button).performClick();
        assertTrue(current() instanceof ExternalDeviceConfigFragment);
        click(R.id.external_ir_device_scan_button);
        assertTrue(current() instanceof ExternalDeviceSearchFragment);
        final AbsListView found = list(R.id.external_ir_device_list);
        assertTrue(Host.await(() -> found.getAdapter().getCount() == count, 5000));
        return found;
    }

    @Test
    public void externalBlastersScanAddRemoveAndConnect() throws Exception {
        Context app = Host.app();
        Host.connectWifi();
        zmote = new ZmoteStandIn("127.0.7.1", 0, ZmoteStandIn.DEFAULT_UUID);
        zmote.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("zmote_discovery_address", "127.0.7.1").commit();

        // AnyMote with Bluetooth off: the state is shown, no scan.
        AbsListView found = search(0, 0);
        assertEquals(app.getString(R.string.external_ir_device_bt_not_available), text(R.id.external_ir_emptyView));
        // With Bluetooth on but location refused, the scan ends with none found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.external_ir_device_scan_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.external_ir_device_no_device_found), text(R.id.external_ir_emptyView));
        // Location allowed: the scan finds the stand-in blaster.
        shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
        click(R.id.external_ir_device_scan_button);
        assertTrue(Host.await(() -> list(R.id.external_ir_device_list).getAdapter().getCount() == 1, 5000));

        // Zmote: the scan lists the stand-in and ends, so a second scan can start; a tap adds it;
        // confirm shows it on the config screen.
        search(1, 1);
        assertTrue(Host.await(() -> screen.findViewById(R.id.external_ir_device_scan_button).isEnabled(), 5000));
        click(R.id.external_ir_device_scan_button);
        found = list(R.id.external_ir_device_list);
        assertTrue(Host.await(() -> list(R.id.external_ir_device_list).getAdapter().getCount() == 1, 5000));
        found.performItemClick(null, 0, 0);
        click(R.id.external_ir_device_confirm_button);
        assertTrue(current() instanceof ExternalDeviceConfigFragment);
        AbsListView grid = list(R.id.external_ir_device_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // A tap toggles it, a long press removes it; confirming with none aborts and closes.
        grid.performItemClick(null, 0, 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(0, grid.getAdapter().getCount());
        click(R.id.external_ir_device_confirm_button);
        assertTrue(screen.isFinishing());

        // Added again and confirmed: connected, on to IR setup, the blaster is the IR sender.
        search(1, 1).performItemClick(null, 0, 0);
        click(R.id.external_ir_device_confirm_button);
        click(R.id.external_ir_device_confirm_button);
        assertTrue(current() instanceof IrSetupFragment);
        assertEquals(IrType.EXTERNAL_ZMOTE, Host.app().getIrController().getType());
        assertEquals("EXTERNAL_ZMOTE", PreferenceManager.getDefaultSharedPreferences(app).getString("ir_device_manager", ""));

        // With the TV's codes, confirm makes IR the active device: the remote's keys go out through the blaster.
        download(R.id.ir_device_tv_setup_button, "alp", "Alpha - A100");
        click(R.id.ir_setup_confirm_button);
        remote().findViewById(R.id.vol_up).performClick();
        assertTrue(Host.await(() -> zmote.getReceived().size() == 1, 5000));
        assertEquals("sendir,1:1,0,38000,1,1," + code("KEY_VOLUP"), zmote.getReceived().get(0));
        // The send ends first: the remote drops a key pressed while another one's send runs.
        assertTrue(Host.await(() -> Host.tasks() == 0, 5000));

        // The AnyMote blaster, added and confirmed in its turn: two of the remote's keys go out through it.
        search(0, 1).performItemClick(null, 0, 0);
        click(R.id.external_ir_device_confirm_button);
        click(R.id.external_ir_device_confirm_button);
        assertTrue(current() instanceof IrSetupFragment);
        assertEquals(IrType.EXTERNAL_ANYMOTE, Host.app().getIrController().getType());
        click(R.id.ir_setup_confirm_button);
        final int before = a_2.getReceived(b_2.ADDRESS).size();
        TVRemoteActivity remote = remote();
        remote.findViewById(R.id.vol_up).performClick();
        assertTrue(Host.await(() -> a_2.getReceived(b_2.ADDRESS).size() == before + 1, 5000));
        assertTrue(Host.await(() -> Host.tasks() == 0, 5000));
        remote.findViewById(R.id.vol_down).performClick();
        assertTrue(Host.await(() -> a_2.getReceived(b_2.ADDRESS).size() == before + 2, 5000));
        List<String> sent = a_2.getReceived(b_2.ADDRESS);
        assertEquals("38000," + code("KEY_VOLUP"), sent.get(before));
        assertEquals("38000," + code("KEY_VOLDOWN"), sent.get(before + 1));
    }

    @Test
    public void zmoteScanListsOnTheUiThreadAndATappedBlasterShowsConnecting() throws Exception {
        Host.connectWifi();
        zmote = new ZmoteStandIn("127.0.7.1", 0, ZmoteStandIn.DEFAULT_UUID);
        zmote.start();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("zmote_discovery_address", "127.0.7.1").commit();

        // The scan reports on its own thread: until the UI thread takes a find in, the list and its adapter count the same.
        AbsListView found = search(1, 0);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(found.getCount(), found.getAdapter().getCount());
        assertTrue(Host.await(() -> found.getAdapter().getCount() == 1, 5000));

        // A blaster slow to answer shows "connecting" once tapped.
        String address = zmote.getAddress();
        zmote.stop();
        try (ServerSocket slow = new ServerSocket()) {
            slow.setReuseAddress(true);
            slow.bind(new InetSocketAddress("127.0.7.1", Integer.parseInt(address.substring(address.indexOf(':') + 1))));
            found.performItemClick(null, 0, 0);
            View row = found.getAdapter().getView(0, null, found);
            assertEquals(screen.getString(R.string.zmote_state_connecting),
                    ((TextView) row.findViewById(R.id.external_device_connection_state_text)).getText().toString());
        }
    }

    /** Counts of the catalogue's Alpha TV code for key, "342,171,...". */
    private static String code(String key) throws Exception {
        String profile = new String(Files.readAllBytes(Paths.get("stubs/storage/ir/tv_alpha_a100.xml")), StandardCharsets.UTF_8);
        Matcher frame = Pattern.compile("key=\"" + key + "\"[^>]*>\\[([^\\]]*)\\]").matcher(profile);
        assertTrue(frame.find());
        return frame.group(1);
    }

    /** The remote, as a user past the tutorial opens it, once IR is the connected device. */
    private static TVRemoteActivity remote() throws Exception {
        assertTrue(Host.await(() -> Host.app().getRemoteController().isConnected()
                && Host.app().getRemoteController().getDevice().isInfraRedDevice(), 3000));
        UiHost.pastTutorial();
        return UiHost.launch(UiHost.launcher());
    }

    /** From IR setup, picks the slot's model through the filtered catalogue; waits for its label. */
    private static void download(int setupButton, String filter, final String label) throws Exception {
        click(setupButton);
        assertTrue(current() instanceof IrDeviceSelectionFragment);
        AbsListView models = list(R.id.configuration_list);
        ((EditText) screen.findViewById(R.id.search_ir_device)).setText(filter);
        assertEquals(1, models.getAdapter().getCount());
        models.performItemClick(null, 0, 0);
        assertTrue(current() instanceof IrSetupFragment);
        Host.await(() -> label.equals(text(setupButton)), 5000);
        assertEquals(label, text(setupButton));
    }

    private static int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = ConsumerIrHost.class)
    public void irSetupDownloadsTestsDeletesKeySetupAndConfirm() throws Exception {
        openMode();
        click(R.id.dialog_selection_infrared_button);
        assertEquals(screen.getString(R.string.ir_device_no_selection), text(R.id.ir_device_tv_setup_button));

        // The catalogue for TV: active TV models only; a filter that matches none shows none.
        click(R.id.ir_device_tv_setup_button);
        AbsListView models = list(R.id.configuration_list);
        assertTrue(Host.await(() -> models.getAdapter() != null && models.getAdapter().getCount() == 2, 3000));
        for (int i = 0; i < 2; i++) {
            assertTrue(((DeviceInfo) models.getAdapter().getItem(i)).isTVType());
        }
        ((EditText) screen.findViewById(R.id.search_ir_device)).setText("zzz");
        assertEquals(0, models.getAdapter().getCount());
        screen.getSupportFragmentManager().popBackStack();
        assertTrue(current() instanceof IrSetupFragment);

        // Downloads into the TV and cable slots; the counter shows the model's downloads.
        download(R.id.ir_device_tv_setup_button, "alp", "Alpha - A100");
        assertTrue(Host.await(() -> screen.findViewById(R.id.configuration_download_counter).getVisibility() == View.VISIBLE, 3000));
        assertTrue(Integer.parseInt(text(R.id.configuration_download_counter)) > 12);
        download(R.id.ir_device_cable_box_setup_button, "gam", "Gamma - G5");

        // Power: a long press sends the TV's power code, a tap disables/enables the slot.
        assertEquals(R.drawable.shutdown_online, icon(R.id.ir_device_tv_power));
        assertTrue(screen.findViewById(R.id.ir_device_tv_power).performLongClick());
        ConsumerIrHost ir = Shadow.extract(screen.getSystemService(Context.CONSUMER_IR_SERVICE));
        assertEquals(1, ir.getTransmitted().size());
        click(R.id.ir_device_tv_power);
        assertEquals(R.drawable.shutdown_offline, icon(R.id.ir_device_tv_power));
        click(R.id.ir_device_tv_power);
        assertEquals(R.drawable.shutdown_online, icon(R.id.ir_device_tv_power));

        // Key setup: channel up, the cable box's by default, goes to the TV; reset returns it.
        click(R.id.ir_setup_configure_button);
        assertTrue(current() instanceof IrKeySetupFragment);
        AbsListView keys = list(R.id.key_setup_list);
        int chUp = 0;
        while (((KeyBinding) keys.getAdapter().getItem(chUp)).key != RemoteKey.KEY_CHUP) chUp++;
        View row = keys.getAdapter().getView(chUp, null, keys);
        assertTrue(((RadioButton) row.findViewById(R.id.radio_cable)).isChecked());
        row.findViewById(R.id.radio_tv).performClick();
        click(R.id.ir_key_setup_confirm_button);
        assertTrue(current() instanceof IrSetupFragment);
        click(R.id.ir_setup_configure_button);
        keys = list(R.id.key_setup_list);
        assertTrue(((RadioButton) keys.getAdapter().getView(chUp, null, keys).findViewById(R.id.radio_tv)).isChecked());
        click(R.id.ir_key_setup_reset_button);
        assertTrue(((RadioButton) keys.getAdapter().getView(chUp, null, keys).findViewById(R.id.radio_cable)).isChecked());
        click(R.id.ir_key_setup_confirm_button);

        // Delete the cable box; confirm makes IR the active device and closes.
        click(R.id.ir_device_cable_box_delete);
        assertEquals(screen.getString(R.string.ir_device_no_selection), text(R.id.ir_device_cable_box_setup_button));
        click(R.id.ir_setup_confirm_button);
        assertTrue(screen.isFinishing());

        // The remote's keys go out through the phone's emitter (a count at 38 kHz is 26 µs).
        TVRemoteActivity remote = remote();
        remote.findViewById(R.id.vol_up).performClick();
        assertTrue(Host.await(() -> ir.getTransmitted().size() == 2, 5000));
        StringBuilder micros = new StringBuilder("38000:[");
        for (String count : code("KEY_VOLUP").split(",")) {
            micros.append(micros.length() > 7 ? ", " : "").append(26 * Integer.parseInt(count));
        }
        assertEquals(micros + "]", ir.getTransmitted().get(1));

        // The phone's pads, opened the first time: the text field, Send and Clear are off for IR.
        remote.findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(remote.findViewById(R.id.smart_edit_text).isEnabled());
        assertFalse(remote.findViewById(R.id.button_send_text).isEnabled());
        assertFalse(remote.findViewById(R.id.button_clear_text).isEnabled());
    }
}
