/*
 * Lets the user assign remote keys for the IR remote. It builds a sectioned list of key bindings,
 * shows it with the assignments saved in the shared CachedIrStore, and marks which of the four
 * device types are enabled. Reset restores the store's key map and reloads the adapter from it.
 * Confirm writes the adapter's assignments back to the store and pops the back stack. The store is
 * looked up in onCreateView through the application context, which onAttach must have set first.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.KeyBindings;
import com.draviria.remode.device.KeyBindings.KeyBinding;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.KeySetupAdapter;

import java.util.ArrayList;

public class IrKeySetupFragment extends BannerAdFragment implements View.OnClickListener {

    private Context context;
    private CachedIrStore irStore;
    private KeySetupAdapter keyAdapter;

    /**
     * The store is reset first and the adapter is then reloaded from it, so any unsaved edits in
     * the list are dropped.
     */
    private void resetKeys() {
        irStore.resetKeyMap(context);
        keyAdapter.setAssignments(irStore.getKeyMap(context));
    }

    /**
     * Uses onResId only when the store has a profile for the type and that profile is enabled. A
     * missing profile shows the off image. A null view or provider leaves the image unchanged.
     */
    private void updateDeviceLabel(ImageView view, CachedIrStore provider, DeviceType type, int onResId, int offResId) {
        if (view == null || provider == null) return;
        final DeviceProfile store = provider.getStore(type);
        if (store != null && store.isEnabled()) {
            view.setImageResource(onResId);
        } else {
            view.setImageResource(offResId);
        }
    }

    private void saveAssignments() {
        // Assignments are stored only here, on confirm. Leaving the screen with back keeps the
        // previously stored map.
        irStore.setKeyMap(context, keyAdapter.getAssignments());
    }

    // returns to the previous screen
    private void closeSetup() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other id are ignored.
        switch (v.getId()) {
            case R.id.ir_key_setup_reset_button:
                resetKeys();
                break;
            case R.id.ir_key_setup_confirm_button:
                saveAssignments();
                closeSetup();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.ir_key_setup_fragment, container, false);
        loadBanner(contentView, AdPlacement.IR_KEY_SETUP_BANNER);
        contentView.findViewById(R.id.ir_key_setup_reset_button).setOnClickListener(this);
        contentView.findViewById(R.id.ir_key_setup_confirm_button).setOnClickListener(this);

        final ArrayList<KeyBinding> items = new ArrayList<KeyBinding>();
        // A KeyBinding with a null key and a string resource is added before each group. The order
        // of these adds is the on-screen order: channels, navigation, volume, media, then TV keys.
        items.add(KeyBinding.create(null, R.string.ir_key_section_channels));
        items.addAll(KeyBindings.channelKeys());
        items.add(KeyBinding.create(null, R.string.ir_key_section_smart));
        items.addAll(KeyBindings.navigationKeys());
        items.add(KeyBinding.create(null, R.string.ir_key_section_audio));
        items.addAll(KeyBindings.volumeKeys());
        items.add(KeyBinding.create(null, R.string.ir_key_section_media));
        items.addAll(KeyBindings.mediaKeys());
        items.add(KeyBinding.create(null, R.string.ir_key_section_tv));
        items.addAll(KeyBindings.tvKeys());

        // The context is the application context from onAttach, and the cast requires the app's
        // Application class to be RemoteApplication.
        final RemoteApplication application = (RemoteApplication) context.getApplicationContext();
        final IrController irController = application.getIrController();
        // The provider must be a CachedIrStore, or this cast throws a ClassCastException.
        irStore = (CachedIrStore) irController.getProvider();
        // The list starts from the key map saved in the store.
        keyAdapter = new KeySetupAdapter(context, 0, items, irStore.getKeyMap(context));
        final ListView listView = (ListView) contentView.findViewById(R.id.key_setup_list);
        listView.setAdapter(keyAdapter);

        final ImageView tv = (ImageView) contentView.findViewById(R.id.lable_tv);
        final ImageView cable = (ImageView) contentView.findViewById(R.id.lable_cable);
        final ImageView hifi = (ImageView) contentView.findViewById(R.id.lable_hifi);
        final ImageView media = (ImageView) contentView.findViewById(R.id.lable_media);
        updateDeviceLabel(tv, irStore, DeviceType.TV, R.drawable.device_tv_active, R.drawable.device_tv_inactive);
        updateDeviceLabel(cable, irStore, DeviceType.CABLE_BOX, R.drawable.device_cable_active, R.drawable.device_cable_inactive);
        updateDeviceLabel(hifi, irStore, DeviceType.HIFI, R.drawable.device_hifi_active, R.drawable.device_hifi_inactive);
        updateDeviceLabel(media, irStore, DeviceType.MEDIA, R.drawable.device_media_active, R.drawable.device_media_inactive);

        return contentView;
    }
}
