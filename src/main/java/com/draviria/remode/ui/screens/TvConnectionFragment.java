package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.config.IrType;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.config.payload.ReadyListener;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.ui.views.TwoLineButton;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment that shows the current TV connection state and lets the user pick a way to connect.
 *
 */
public class TvConnectionFragment extends BannerAdFragment implements OnClickListener,
    ReadyListener, TvEventListener {

    /**
     * Keeps track if an interstitial ad should be shown as this fragment closes.
     */
    private AtomicBoolean showInterstitial = new AtomicBoolean(true);

    /**
     * The context in which the fragment lives.
     */
    private Context context;
    /**
     * Reference to the service that controls the TV.
     */
    private RemoteController remoteService;
    /**
     * Reference to the service managing the connection to the external devices.
     */
    private IrController connectionManager;

    /**
     * Assigned in onCreateView. refreshConnectionState writes to the two text views, so it needs
     * the view to exist. The listeners that call it are registered in that same method.
     */
    private TextView stateText;
    private TextView typeText;
    private LinearLayout buttonPanel;

    /**
     * Creates a button for the provided {@link RemoteDeviceManager}.
     *
     * @param deviceManger
     *            the device manager that should be added
     * @return the new view for the button, or null if no manager was provided
     */
    private View createDeviceButton(final RemoteDeviceManager deviceManger) {
        // A null manager gives a null view, and populateDeviceButtons skips null buttons.
        TwoLineButton result = null;
        if (deviceManger != null) {
            // Inflate the button
            result = (TwoLineButton) LayoutInflater.from(this.context).inflate(
                R.layout.connection_button, null);
            result.setTitle(deviceManger.getType().getNameRes());
            result.setDescription(deviceManger.getType().getDescriptionRes());
            // Remember the type for the click handler
            result.setTag(deviceManger.getType());
            result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
            result.setOnClickListener(this);
        }
        return result;
    }

    /**
     * Shows the IR button when available and opens the {@link IrSetupFragment} when clicked.
     *
     * @param layout
     *            the layout that contains the button;
     */
    private void setupInfraRedButton(final View layout) {
        final View infrared = layout.findViewById(R.id.dialog_selection_infrared_button);
        if (infrared != null) {
            // The infrared button is shown only while the IR controller has a built-in emitter.
            // This is checked once, when the view is created, and is not updated afterwards.
            final boolean enabled = ((RemoteApplication) this.context.getApplicationContext()).getIrController().hasInternalDevice();
            if (enabled) {
                infrared.setVisibility(View.VISIBLE);
                infrared.setOnClickListener(this);
            } else {
                infrared.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts up an {@link ExternalDeviceConfigFragment} to configure the {@link RemoteDeviceManager}
     * with the provided name.
     *
     * @param managerName the name of the manager to be configured
     */
    private void openDeviceManager(final String managerName) {
        final FragmentTransaction transaction = getFragmentManager()
            .beginTransaction();
        final ExternalDeviceConfigFragment deviceConfig = new ExternalDeviceConfigFragment();
        // Add the parameters to the new fragment
        final Bundle args = new Bundle();
        // The config fragment reads the manager name under this key. The value is the IrType enum
        // name passed in from onClick.
        args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", managerName);
        deviceConfig.setArguments(args);
        // Replace the current fragment
        transaction.replace(R.id.fragment_container, deviceConfig);
        transaction.commit();
    }

    /**
     * Updates the interface to show the current connection state.
     */
    private void refreshConnectionState() {
        if (isAdded()) {
            String state = null;
            final RemoteDevice device = this.remoteService.getDevice();
            // The colour defaults to connected, and only the not-connected branches override it.
            int stateColor = R.color.tv_connection_device_connected;
            if (device != null) {
                if (device.isInfraRedDevice()) {
                    // Show the infrared device data
                    final IrType irType = this.connectionManager.getType();
                    // With no IR type chosen yet, the type text is left empty rather than shown as
                    // "-".
                    if (irType != null) {
                        this.typeText.setText(getString(irType.getNameRes()));
                    } else {
                        this.typeText.setText("");
                    }
                    // Infrared counts as connected only when a blaster exists and the provider is
                    // ready. If either is missing, the not-connected text and colour are shown.
                    if (this.connectionManager.hasBlaster() && this.connectionManager.isProviderReady()) {
                        state = getString(R.string.tv_connection_fragment_state_connected);
                    } else {
                        state = getString(R.string.tv_connection_fragment_state_not_connected);
                        stateColor = R.color.tv_connection_device_not_connected;
                    }
                } else {
                    // Show that a network device is used
                    final String host = device.getHostName();
                    // A network device is reported as connected whenever one is present, with no
                    // further check.
                    this.typeText.setText(host);
                    state = getString(R.string.tv_connection_fragment_state_connected);
                }
            } else {
                // No device is connected
                state = getString(R.string.tv_connection_fragment_state_not_connected);
                // "-" tells the user no device is set, as distinct from the empty text shown for
                // an infrared device without a type.
                this.typeText.setText("-");
                stateColor = R.color.tv_connection_device_not_connected;
            }
            this.stateText.setTextColor(getResources().getColor(stateColor));
            this.stateText.setText(state);
        }
    }

    /**
     * Adds a button for each available device manager to the button panel.
     */
    private void populateDeviceButtons() {
        final List<RemoteDeviceManager> available = RemoteDeviceManager.getAvailableManagers(this.context);
        // A null or empty list leaves the panel exactly as it was inflated.
        if (available != null && !available.isEmpty()) {
            Iterator<RemoteDeviceManager> irIter = available.iterator();
            RemoteDeviceManager manger;
            View button;
            float margin;
            LayoutParams layoutParams;
            while (irIter.hasNext()) {
                manger = irIter.next();
                button = createDeviceButton(manger);
                if (button != null) {
                    // Converts a 5 dp gap to pixels for this screen's density, e.g. 10 px at
                    // density 2.0. It is rounded because setMargins takes ints.
                    margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                            getResources().getDisplayMetrics());
                    // These params replace the ones set in createDeviceButton and add the top
                    // margin.
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, Math.round(margin), 0, 0);
                    this.buttonPanel.addView(button, layoutParams);
                }
            }
        }
    }

    private void openInfraRedFragment() {
        this.getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new IrSetupFragment())
                .commit();
    }

    private void openNetworkFragment() {
        final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new ConnectionFragment());
        transaction.commit();
    }

    @Override
    public void onDeviceConnected(final RemoteDevice connectedDevice) {
        this.refreshConnectionState();
    }

    /**
     * Found devices are not listed here; the state only changes once one connects.
     */
    @Override
    public void onDevicesFound(final List<RemoteDevice> devices) {
    }

    @Override
    public void onSearchStarted() {
        this.refreshConnectionState();
    }

    @Override
    public void onDisconnected() {
        this.refreshConnectionState();
    }

    @Override
    public void onReady() {
        this.refreshConnectionState();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Remember the context for later
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onClick(final View view) {
        // Check if a device button was clicked
        final Object data = view.getTag();
        // Device buttons carry an IrType tag. The fixed network and infrared buttons have none, so
        // they are dispatched by id.
        if (data != null) {
            // Every navigation away from this fragment clears the flag, so the interstitial is not
            // shown when it closes.
            this.showInterstitial.set(false);
            this.openDeviceManager(((IrType) data)
                .name());
        } else {
            switch (view.getId()) {
            case R.id.dialog_selection_network_button:
                openNetworkFragment();
                this.showInterstitial.set(false);
                break;
            case R.id.dialog_selection_infrared_button:
                openInfraRedFragment();
                this.showInterstitial.set(false);
                break;
            default:
                // Ignore
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both listeners are registered here and removed in onDestroyView, giving one removal for
        // each view creation.
        this.remoteService = ((RemoteApplication) this.context.getApplicationContext()).getRemoteController();
        this.remoteService.addListener(this);
        this.connectionManager = ((RemoteApplication) this.context.getApplicationContext()).getIrController();
        this.connectionManager.addReadyListener(this);
        // attachToRoot is false because the container adds the returned view itself.
        final View result = inflater.inflate(R.layout.selection_dialog_layout, container, false);
        // Set up the network button
        View button = result.findViewById(R.id.dialog_selection_network_button);
        button.setOnClickListener(this);
        this.stateText = (TextView) result.findViewById(R.id.tv_connection_current_state);
        this.typeText = (TextView) result.findViewById(R.id.tv_connection_current_type);
        this.buttonPanel = (LinearLayout) result.findViewById(R.id.ir_sender_button_panel);
        final TextView title = (TextView) result.findViewById(R.id.dialog_title);
        title.setText(R.string.tv_connection_fragment_state_title);
        this.setupInfraRedButton(result);
        this.populateDeviceButtons();
        // Shows the current state straight away instead of waiting for the first callback.
        this.refreshConnectionState();
        this.loadBanner(result, AdPlacement.CONNECTION_BANNER);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so that later callbacks cannot reach views that have been destroyed.
        this.remoteService.removeListener(this);
        this.connectionManager.removeReadyListener(this);
        // The interstitial appears only if the user did not choose a connection option before the
        // view was destroyed.
        if (this.showInterstitial.get()) {
            AdManager.showInterstitial(this.context, AdPlacement.CONNECTION_INTERSTITIAL);
        }
    }
}
