/*
 * Exercises the network connection screen and the connection-mode screen, each opened in a
 * FragmentScreenActivity through ScreenTestSupport. Local StandInTv instances answer discovery and
 * accept connections, and tvD and tvM hold them so the @After method can stop them. Because UI
 * work is posted to the paused main looper, each step is a click followed by draining that looper.
 * Results that come from background network threads are polled with Host.await. confirmSeries
 * completes the series dialog that a connect attempt opens. Two tests recreate the activity
 * mid-flow to check that the restored dialog or fragment still works.
 */
package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.remode.ConsumerIrHost;
import com.draviria.remode.Host;
import com.draviria.remode.config.IrType;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The connection screen and the connection-mode screen, opened as TVRemoteActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreenTest {

    private StandInTv tvD;
    private StandInTv tvM;

    /**
     * Not every test starts both TVs, so each one is stopped only if it was created.
     */
    @After
    public void stopTvs() {
        if (tvD != null) tvD.stop();
        if (tvM != null) tvM.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The connection dialog: picks the series at index and confirms. */
    private static void confirmSeries(FragmentScreenActivity screen, Integer index) {
        // The dialog is looked up in the activity's fragment manager by its tag; when it is
        // restored after a recreate, it is found the same way.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG");
        Spinner spinner = (Spinner) dialog.getDialog().findViewById(R.id.tv_model_spinner);
        // A null index leaves the spinner on the series the dialog preselected.
        if (index != null) spinner.setSelection(index);
        dialog.getDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoverConnectDisconnectAndManualEntry() throws Exception {
        tvD = new StandInTv('D', "127.0.7.1").start();
        // tvM is given tvD's address as its ssdpHost before it starts; that same address is stored
        // as the discovery address below, and the search is expected to list both TVs.
        tvM = new StandInTv('M', "127.0.7.2");
        tvM.ssdpHost = "127.0.7.1";
        tvM.start();
        Host.connectWifi();
        final FragmentScreenActivity app = ScreenTestSupport.open("TVDiscoveryFragment", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_key_discovery_address), "127.0.7.1").commit();
        final View root = app.findViewById(R.id.fragment_container);
        final View function = root.findViewById(R.id.tv_connection_function_button);
        assertEquals(app.getString(R.string.tv_connection_fragment_state_not_connected),
                text(root, R.id.tv_connection_current_state));

        // Automatic tab: the search lists both TVs, told apart by their model names.
        function.performClick();
        // The function button stays disabled while a search runs.
        assertTrue(!function.isEnabled());
        // The real sleep gives discovery replies time to arrive on background threads. idleFor
        // then advances the main looper's clock by eleven seconds, so delayed tasks due in that
        // span run, such as the end of the search.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        final ListView list = (ListView) root.findViewById(R.id.tv_connection_device_list);
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        // The await result is not asserted; this check reports -1 when no adapter was set, which
        // tells a missing adapter apart from a wrong count.
        assertEquals(2, list.getAdapter() == null ? -1 : list.getAdapter().getCount());
        assertTrue(function.isEnabled());
        // The order of list entries is not fixed, so the D-series row is found by its address and
        // each entry's key-mapping type is checked against its TV.
        int d = -1;
        for (int i = 0; i < 2; i++) {
            RemoteDevice device = (RemoteDevice) list.getAdapter().getItem(i);
            if (device.getIpAddress().getHostAddress().equals("127.0.7.1")) {
                d = i;
                assertEquals(RemoteDevice.DeviceType.D_SERIES, device.getKeyMappingType());
            } else {
                assertEquals(RemoteDevice.DeviceType.M_SERIES, device.getKeyMappingType());
            }
        }
        // The row view is built directly from the adapter to check the model name and the "address
        // / ..." text the list displays.
        View row = list.getAdapter().getView(d, null, list);
        assertTrue(((TextView) row.findViewById(R.id.device_list_host_name)).getText().toString().contains("UE46D6500"));
        assertTrue(text(row, R.id.device_list_host_address).startsWith("127.0.7.1 / "));

        // Picking the D TV opens the series dialog preset to D; confirming connects.
        list.performItemClick(null, d, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // null keeps the dialog's preset, which is D for a TV discovered as D series.
        confirmSeries(app, null);
        final String connected = app.getString(R.string.tv_connection_fragment_state_connected_with_device, "UE46D6500");
        assertTrue(Host.await(() -> connected.equals(text(root, R.id.tv_connection_current_state)), 5000));
        assertEquals(app.getString(R.string.tv_connection_fragment_function_button_disconnect), text(root, R.id.tv_connection_function_button));
        // Exactly one socket is open on tvD, so the connect created no duplicate connection.
        assertEquals(1, tvD.openConnections());

        // The connection-mode screen shows the network TV as connected.
        FragmentScreenActivity mode = ScreenTestSupport.open("TVConnectionModeSelectionFragment", null);
        // This separately opened screen reports the connection the first screen made, with the
        // model name as its type.
        assertEquals(app.getString(R.string.tv_connection_fragment_state_connected), text(mode.getWindow().getDecorView(), R.id.tv_connection_current_state));
        assertEquals("UE46D6500", text(mode.getWindow().getDecorView(), R.id.tv_connection_current_type));

        // Disconnect.
        function.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tv_connection_fragment_state_not_connected), text(root, R.id.tv_connection_current_state));
        // The screen shows not-connected right after the click, but the TV sees the socket close
        // asynchronously, so that is polled.
        assertTrue(Host.await(() -> tvD.openConnections() == 0, 3000));

        // Manual tab: a malformed address is refused with the error dialog, no connect.
        ((TabLayout) root.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        EditText ip = (EditText) root.findViewById(R.id.tv_connection_manual_serach_ip_edit_text);
        // "127.0.7" has only three parts, so it must be refused before any series dialog appears.
        ip.setText("127.0.7");
        function.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment connection = app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The error dialog belongs to the connection fragment's child fragment manager, not to the
        // activity's.
        assertNotNull(connection.getChildFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG") == null
                || !app.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG").isAdded());

        // A typed address with the M series picked connects over the WebSocket channel.
        ip.setText("127.0.7.2");
        function.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner index is looked up in getNetworkDeviceTypes, so it follows that list's order
        // rather than a fixed position.
        confirmSeries(app, RemoteDevice.getNetworkDeviceTypes().indexOf(RemoteDevice.DeviceType.M_SERIES));
        // startsWith is used because the connected text can carry the model name after the common
        // prefix.
        assertTrue(Host.await(() -> tvM.openConnections() == 1
                && text(root, R.id.tv_connection_current_state).startsWith(app.getString(R.string.tv_connection_fragment_state_connected)), 5000));
        assertEquals(RemoteDevice.DeviceType.M_SERIES, Host.app().getRemoteController().getDevice().getKeyMappingType());
    }

    @Test
    public void seriesDialogThatTheSystemRecreatesConnects() throws Exception {
        tvD = Host.startTv("127.0.7.3");
        Host.connectWifi();
        ActivityController<FragmentScreenActivity> rotated = ScreenTestSupport.start("TVDiscoveryFragment", null);
        View root = rotated.get().findViewById(R.id.fragment_container);
        ((TabLayout) root.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) root.findViewById(R.id.tv_connection_manual_serach_ip_edit_text)).setText("127.0.7.3");
        root.findViewById(R.id.tv_connection_function_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreate happens after the click opened the series dialog, so the confirm acts on
        // the restored dialog in the new activity.
        rotated.recreate();
        confirmSeries(rotated.get(), RemoteDevice.getNetworkDeviceTypes().indexOf(RemoteDevice.DeviceType.D_SERIES));
        assertTrue(Host.await(() -> tvD.openConnections() == 1, 5000));
    }

    @Test
    public void connectionModeWithoutEmitter() {
        // Without the ConsumerIrHost shadow the device has no IR emitter, which is why the
        // infrared button is expected to be gone.
        FragmentScreenActivity screen = ScreenTestSupport.open("TVConnectionModeSelectionFragment", null);
        // Turned, the screen comes back once, not a second time on top of the restored one.
        assertEquals(1, Robolectric.buildActivity(FragmentScreenActivity.class, screen.getIntent()).setup().recreate()
                .get().getSupportFragmentManager().getFragments().size());
        View root = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.tv_connection_fragment_state_not_connected), text(root, R.id.tv_connection_current_state));
        // With no connection the type field shows "-".
        assertEquals("-", text(root, R.id.tv_connection_current_type));
        assertEquals(View.GONE, root.findViewById(R.id.dialog_selection_infrared_button).getVisibility());
        // One button per external blaster type; each opens its configuration screen.
        LinearLayout panel = (LinearLayout) root.findViewById(R.id.ir_sender_button_panel);
        // One button per external blaster type, tagged with its IrType in the order ANYMOTE, then
        // ZMOTE.
        assertEquals(2, panel.getChildCount());
        assertEquals(IrType.EXTERNAL_ANYMOTE, panel.getChildAt(0).getTag());
        assertEquals(IrType.EXTERNAL_ZMOTE, panel.getChildAt(1).getTag());
        panel.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ExternalDeviceConfigFragment);

        // A fresh screen is opened because the first one now shows the configuration fragment.
        screen = ScreenTestSupport.open("TVConnectionModeSelectionFragment", null);
        screen.findViewById(R.id.dialog_selection_network_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectionFragment);
    }

    @Test
    @Config(shadows = ConsumerIrHost.class)
    public void connectionModeWithEmitterOffersInfrared() {
        // The ConsumerIrHost shadow makes an emitter available, so the infrared option appears and
        // leads to IrSetupFragment.
        FragmentScreenActivity screen = ScreenTestSupport.open("TVConnectionModeSelectionFragment", null);
        View infrared = screen.findViewById(R.id.dialog_selection_infrared_button);
        assertEquals(View.VISIBLE, infrared.getVisibility());
        infrared.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IrSetupFragment);
    }
}
