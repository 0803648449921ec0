/*
 * Shows a list of IR device configurations that the user can search by text and filter by device
 * type, and hands the chosen entry back to the IrSetupFragment that opened it. onAttach takes the
 * RemoteDataSource from the application. onCreateView sets the four type toggles from boolean
 * arguments keyed by DeviceType names, then starts an asynchronous load with this fragment as the
 * ListCallback. onLoaded keeps the full list, and every later text edit or toggle change builds a
 * new ConfigurationAdapter from filterDevices over that kept list. A tap reads the requested type
 * from the arguments, passes the configuration to the target fragment and pops the back stack.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.data.ListCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.model.DeviceInfo;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.ConfigurationAdapter;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class IrDeviceSelectionFragment extends BannerAdFragment implements TextWatcher,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, ListCallback<DeviceInfo> {

    private Context context;
    private ConfigurationAdapter adapter;
    private List<DeviceInfo> deviceInfos;
    private EditText searchField;
    private ListView listView;
    private ProgressBar progressBar;
    private RemoteDataSource dataSource;
    private ToggleButton tvToggle;
    private ToggleButton cableToggle;
    private ToggleButton hifiToggle;
    private ToggleButton mediaToggle;

    /**
     * Keeps a device only if AppUtils.containsIgnoreCase accepts its manufacturer for the search
     * text and matchesFilters accepts its type. Before onLoaded has run, deviceInfos is null and
     * the result is an empty list, so early text or toggle events show nothing instead of failing.
     */
    private ArrayList<DeviceInfo> filterDevices(String text) {
        final ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
        if (deviceInfos == null) return result;
        for (final DeviceInfo config : deviceInfos) {
            if (AppUtils.containsIgnoreCase(config.getManufacturer(), text)) {
                if (matchesFilters(config)) {
                    result.add(config);
                }
            }
        }
        return result;
    }

    /**
     * Combines the checked toggles with OR. With only TV checked, a TV device is kept and a cable
     * box is dropped. A device is kept if any one of its type flags has its toggle checked. With
     * no toggle checked, nothing matches and the list is empty.
     */
    private boolean matchesFilters(DeviceInfo config) {
        boolean result = false;
        result |= tvToggle.isChecked() && config.isTVType();
        result |= cableToggle.isChecked() && config.isCableType();
        result |= hifiToggle.isChecked() && config.isHifiType();
        result |= mediaToggle.isChecked() && config.isMediaType();
        return result;
    }

    /**
     * The progress bar stays visible until the data source calls onLoaded or onEmpty on this
     * callback.
     */
    private void loadDevices() {
        showProgress();
        dataSource.loadIrConfigs(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    // returns to the previous screen
    private void closeSelection() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onEmpty() {
        hideProgress();
    }

    @Override
    public void onLoaded(List<DeviceInfo> items) {
        hideProgress();
        // The unfiltered list is kept so that later searches and toggle changes can filter again
        // without a new request.
        deviceInfos = items;
        // Applies the current search text, because the user may have typed while the load was
        // still running.
        adapter = new ConfigurationAdapter(context, 0, filterDevices(searchField.getText()
                .toString()));
        listView.setAdapter(adapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit replaces the adapter with a freshly filtered one instead of changing the
        // existing adapter.
        adapter = new ConfigurationAdapter(context, 0, filterDevices(s.toString()));
        listView.setAdapter(adapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore silently
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity and is what the adapters are built with.
        this.context = activity.getApplicationContext();
        final RemoteApplication application = (RemoteApplication) activity.getApplication();
        // The cast requires the app's Application class to be RemoteApplication.
        this.dataSource = application.getRemoteDataSource();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle change filters again with the current search text, so text and type filters
        // always apply together.
        adapter = new ConfigurationAdapter(context, 0, filterDevices(searchField.getText()
                .toString()));
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.ir_device_selection_fragment, container, false);
        loadBanner(contentView, AdPlacement.IR_DEVICE_SELECTION_BANNER);
        listView = (ListView) contentView.findViewById(R.id.configuration_list);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);
        searchField = (EditText) contentView.findViewById(R.id.search_ir_device);
        searchField.addTextChangedListener(this);
        // The arguments must be set, or the getBoolean calls below throw. A missing key reads as
        // false. IrSetupFragment puts true only under the requested type's name, so only that
        // toggle starts checked.
        final Bundle bundle = getArguments();
        tvToggle = (ToggleButton) contentView.findViewById(R.id.device_tv_button);
        tvToggle.setChecked(bundle.getBoolean(DeviceType.TV.name()));
        tvToggle.setOnCheckedChangeListener(this);
        cableToggle = (ToggleButton) contentView.findViewById(R.id.device_cable_button);
        cableToggle.setChecked(bundle.getBoolean(DeviceType.CABLE_BOX.name()));
        cableToggle.setOnCheckedChangeListener(this);
        hifiToggle = (ToggleButton) contentView.findViewById(R.id.device_hifi_button);
        hifiToggle.setChecked(bundle.getBoolean(DeviceType.HIFI.name()));
        hifiToggle.setOnCheckedChangeListener(this);
        mediaToggle = (ToggleButton) contentView.findViewById(R.id.device_media_button);
        mediaToggle.setChecked(bundle.getBoolean(DeviceType.MEDIA.name()));
        mediaToggle.setOnCheckedChangeListener(this);
        // The load starts last, so the toggles and search field that onLoaded and filterDevices
        // use already exist.
        loadDevices();
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getConfiguration can return null here. In that case nothing is handed back, but the
        // screen still closes.
        final DeviceInfo config = adapter.getConfiguration(position);
        if (config != null) {
            final Bundle bundle = getArguments();
            // The value is a DeviceType constant name that IrSetupFragment put under this key.
            final String deviceType = bundle.getString("request_device_type");
            // The target fragment must be an IrSetupFragment, or this cast throws.
            final IrSetupFragment setupFragment = (IrSetupFragment) getTargetFragment();
            setupFragment.onDeviceSelected(deviceType, config);
        }
        closeSelection();
    }

    @Override
    public void onStart() {
        // Back press is unlocked here because IrSetupFragment locks it in its own onStart.
        super.onStart();
        ((FragmentScreenActivity) getActivity()).setBackPressLocked(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignore silently
    }
}
