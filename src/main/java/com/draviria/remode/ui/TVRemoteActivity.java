/*
 * Runs the main remote-control screen. It wires the layout's buttons, channel grid, quick-launch
 * app slots and multi-touch pad to the remote service, and registers billing, IR-ready and TV
 * event listeners in onCreate, which onDestroy removes. Channels come from a cursor loader over
 * the channel provider sorted by channel_order; the loader callbacks swap that cursor into the
 * grid adapter, and grid taps read the row at the tapped position. Secondary screens start for
 * result with request codes 123, 234, 345 or 456, and onActivityResult uses the code to choose
 * what to refresh before it clears the dim overlay. Two flags, panelShown and multiTouchActive,
 * record which layer is open, and onBackPressed and onClick consult them to decide what to close
 * first.
 */
package com.draviria.remode.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.apps.AppRepository;
import com.draviria.remode.config.IrType;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.config.payload.ReadyListener;
import com.draviria.remode.data.FetchCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.BaseItem.DataType;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.billing.BillingListener;
import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.ui.panel.PanelController;
import com.draviria.remode.ui.remote.ScreenBrightnessController;
import com.draviria.remode.ui.remote.VolumeChannelListener;
import com.draviria.remode.ui.views.MultiTouchPanel;
import com.draviria.remode.ui.views.RepeatImageButton;
import com.draviria.remode.ui.wear.WearDataSync;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.BitmapLruCache;
import com.draviria.remode.util.ChildSafety;
import com.draviria.remode.util.RatingPrompt;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class TVRemoteActivity extends BaseRemoteActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, View.OnLongClickListener, FetchCallback, BillingListener, ReadyListener, TvEventListener {
    /**
     * Records whether the slide panel is open. openPanel and hidePanel call the panel controller
     * only when this flag changes, so every open and close must go through them to keep the flag
     * in sync.
     */
    private boolean panelShown = false;
    /**
     * Grid adapter whose cursor the loader callbacks replace. updateChannelInfo casts it to
     * ChannelCursorAdapter, so it must stay that type.
     */
    private CursorAdapter channelAdapter;
    /**
     * Latest cursor from the loader. It is null before the first load and after a reset. The grid
     * click handlers move it to the tapped position, so cursor rows and grid positions share one
     * order.
     */
    private Cursor cursor;
    private GridView channelGrid;
    private ImageButton lockButton;
    private ImageButton powerButton;
    private ImageButton smartBarButton;
    private ImageButton quickAppButtonOne;
    private ImageButton quickAppButtonTwo;
    private ImageButton quickAppButtonThree;
    private ImageButton quickAppButtonFour;
    private View settingsButton;
    private View multiTouchBackground;
    /**
     * True while the multi-touch pad is showing. enterMultiTouch and exitMultiTouch each act only
     * on the opposite value, so repeated calls do nothing.
     */
    private boolean multiTouchActive = false;
    private AppRepository appRepository;
    private RemoteDataSource remoteDataSource;
    private IrController irController;
    private MultiTouchPanel multiTouchPanel;
    private AdView adView;

    /**
     * Request code 345 makes onActivityResult handle a pending import when the tutorial returns
     * RESULT_OK, and finish this activity on any other result.
     */
    private void showTutorial() {
        hidePanel(false);
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivityForResult(intent, 345);
        dimBackground(BitmapFactory.decodeResource(this.getResources(), R.drawable.tutorial_background));
    }

    /**
     * Request code 234 gets no special handling in onActivityResult; on return it only hides the
     * overlay.
     */
    private void showConnectionModeFragment() {
        hidePanel(false);
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "TVConnectionModeSelectionFragment");
        startActivityForResult(intent, 234);
    }

    private void showDiscoveryFragment() {
        hidePanel(false);
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "TVDiscoveryFragment");
        startActivityForResult(intent, 234);
    }

    /**
     * The channel-info switch preference is passed to the zap screen in a nested bundle under
     * "extra_fragment_args".
     */
    private void showChannelZapFragment() {
        hidePanel(false);
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "ChannelZapFragment");
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_show_info_channel", isChannelInfoEnabled());
        intent.putExtra("extra_fragment_args", bundle);
        startActivityForResult(intent, 234);
        dimBackgroundDefault();
    }

    private void activateSmartBar() {
        smartBar.showBar();
    }

    private void deactivateSmartBar() {
        smartBar.hideBar();
    }

    /**
     * Returns false both before the loader has delivered a cursor and when the channel table is
     * empty. The long click on channel info checks this before it opens the zap screen.
     */
    private boolean hasChannels() {
        return cursor != null && cursor.getCount() > 0;
    }

    private void powerOff() {
        remoteService.sendPowerOff();
    }

    /**
     * True if any of the app, news, video or FAQ data types has new data. This is what selects the
     * highlighted settings icon.
     */
    private boolean hasNewSettingsItems() {
        return remoteDataSource.hasNewData(DataType.TYPE_APP) || remoteDataSource.hasNewData(DataType.TYPE_NEWS) ||
           remoteDataSource.hasNewData(DataType.TYPE_VIDEO) || remoteDataSource.hasNewData(DataType.TYPE_FAQ);
    }

    /**
     * The settings control may be an ImageButton or a Button, depending on the layout. Any other
     * view type keeps its current icon.
     */
    private void updateSettingsIcon() {
        int id = hasNewSettingsItems() ? R.drawable.settings_highlighted :  R.drawable.settings;
        if (settingsButton instanceof ImageButton) {
            ((ImageButton)settingsButton).setImageResource(id);
        } else if (settingsButton instanceof Button) {
            ((Button)settingsButton).setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        }
    }

    /**
     * Request code 123 makes onActivityResult refresh the channels, the lock and settings icons,
     * and the channels sent to the wear device. A null extras bundle comes from the new-channel
     * button; a long click on a grid row passes that row's fields.
     */
    private void showChannelFragment(Bundle extras) {
        hidePanel(false);
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "ChannelFragment");
        intent.putExtra("extra_fragment_args", extras);
        startActivityForResult(intent, 123);
        dimBackgroundDefault();
    }

    /**
     * The button's resource entry name, such as quick_lauch_app_one, is the key into the app
     * repository. If no app is stored under that key, the app picker opens for the same key
     * instead of launching anything.
     */
    private void launchQuickApp(View view) {
        String viewName = this.getResources().getResourceEntryName(view.getId());
        if (!TextUtils.isEmpty(viewName)) {
            ApplicationInfo info = appRepository.getSelectedApp(viewName);
            if (info != null) {
                AppUtils.launchApp(this, info);
            } else {
                showAppList(viewName);
            }
        }
    }

    /**
     * A button with no stored app keeps the image it already has.
     */
    private void loadQuickAppIcon(ImageButton button) {
        String viewName = this.getResources().getResourceEntryName(button.getId());
        if (!TextUtils.isEmpty(viewName)) {
            ApplicationInfo info = appRepository.getSelectedApp(viewName);
            if (info != null) {
                button.setImageDrawable(info.loadIcon(getPackageManager()));
            }
        }
    }

    /**
     * The preference key and the data URI are both optional and are added only when present. The
     * overlay is dimmed with the given bitmap before the settings screen starts. Request code 123
     * triggers the channel and icon refresh on return.
     */
    private void showSettings(String actionOpenPreference, Uri data, Bitmap bitmap) {
        hidePanel(false);
        Intent intent = new Intent(this, SettingsActivity.class);
        if (!TextUtils.isEmpty(actionOpenPreference)) {
            intent.putExtra("action_open_preference", actionOpenPreference);
        }
        if (data != null) {
            intent.setData(data);
        }
        dimBackground(bitmap);
        startActivityForResult(intent, 123);
    }

    /**
     * Returns false and leaves the intent unhandled in four cases: while the tutorial or cookie
     * notice is still pending, when the intent is null, when it has no data URI, or when the
     * activity was relaunched from recents, so an old import is not repeated. Otherwise it opens
     * settings at the import/export dialog with the URI and logs the import.
     */
    private boolean handleImportIntent(Intent intent) {
        if (needsTutorial() || intent == null || intent.getData() == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.tutorial_background);
        showSettings("preference_import_export_dialog", intent.getData(), bitmap);
        AnalyticsTracker.logImportChannels();
        return true;
    }

    /**
     * With force false, the panel closes only if the panel controller reports sliding as enabled.
     * The back key and the smart-bar toggle pass true to close it regardless. Nothing happens when
     * the panel is already closed.
     */
    private void hidePanel(boolean force) {
        if (panelShown && (force || PanelController.get(this).isSlideEnabled())) {
            panelShown = false;
            PanelController.get(this).showMenu();
        }
    }

    /**
     * Returns true only when an app was stored for this slot. In that case the slot is cleared,
     * its icon goes back to the add-app image, and the long click is consumed. An empty slot
     * returns false.
     */
    private boolean clearQuickApp(View view) {
        String viewName = this.getResources().getResourceEntryName(view.getId());
        if (!TextUtils.isEmpty(viewName)) {
            ApplicationInfo info = appRepository.getSelectedApp(viewName);
            if (info != null) {
                appRepository.clearSelectedApp(viewName);
                ((ImageButton)view).setImageResource(R.drawable.ic_add_app);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored while the panel is open, so the requested page applies only when the panel goes from
     * closed to open. The source actions pass 1 and the smart-bar toggle passes -1.
     */
    private void openPanel(int initialPage) {
        if (!panelShown) {
            panelShown = true;
            PanelController.get(this).showPage(initialPage);
        }
    }

    /**
     * The discovery-failed interstitial is requested before either screen starts. The
     * mode-selection screen is used when the IR controller supports any IR type; otherwise
     * discovery opens directly. The overlay is dimmed only when the caller asks for it.
     */
    private void showConnectionFlow(boolean showOverlayAfter) {
        AdManager.loadInterstitial(this, R.string.tv_discovery_failed_interstitial, AdPlacement.CONNECTION_INTERSTITIAL);
        if (irController.supports(IrType.ANY)) {
            showConnectionModeFragment();
        } else {
            showDiscoveryFragment();
        }
        if (showOverlayAfter) {
            dimBackgroundDefault();
        }
    }

    /**
     * The slot's entry name travels as "extra_button_id", so the picker can store its choice under
     * the same key that launchQuickApp and loadQuickAppIcon read. Request code 456 reloads the
     * quick-app icons on return. An empty name opens nothing.
     */
    private void showAppList(String buttonName) {
        if (!TextUtils.isEmpty(buttonName)) {
            hidePanel(false);
            Intent intent = new Intent(this, FragmentScreenActivity.class);
            intent.putExtra("extra_fragment", "AppListFragment");
            Bundle args = new Bundle();
            args.putString("extra_button_id", buttonName);
            intent.putExtra("extra_fragment_args", args);
            startActivityForResult(intent, 456);
            dimBackgroundDefault();
        }
    }

    /**
     * The startup checks run only when the orientation helper accepts the current orientation.
     */
    private void checkOrientationStartup() {
        if (AppUtils.isOrientationCorrect(this)) {
            checkStartup();
        }
    }

    /**
     * The order matters. The tutorial comes first, and is skipped if the activity is already
     * finishing. An import intent is handled only once the tutorial is no longer needed. The Play
     * Services error dialog appears only when neither the tutorial nor an import has taken the
     * screen.
     */
    private void checkStartup() {
        if (needsTutorial()) {
            if (!isFinishing()) {
                showTutorial();
            }
        } else if (!handleImportIntent(getIntent())) {
            if (!AppUtils.isPlayServicesAvailable(this)) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                apiAvailability.getErrorDialog(this, apiAvailability.isGooglePlayServicesAvailable(this), 1).show();
            }
        }
    }

    /**
     * The tutorial is needed if its own check asks for it or if the cookie policy has not been
     * shown yet.
     */
    private boolean needsTutorial() {
        return TutorialActivity.shouldShowTutorial(this) || !AppUtils.isCookiePolicyShown(this);
    }

    /**
     * Defaults to false when the switch has never been set.
     */
    private boolean isChannelInfoEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_key_switch_chanel), false);
    }

    private void updateLockIcon() {
        if (ChildSafety.hasPinCode(this)) {
            lockButton.setImageResource(R.drawable.lock_active);
        } else {
            lockButton.setImageResource(R.drawable.lock_inactive);
        }
    }

    /**
     * Cell details show by default (true) when this preference has never been set.
     */
    private void updateChannelInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        ((ChannelCursorAdapter)channelAdapter).setShowDetails(prefs.getBoolean(getString(R.string.settings_key_show_chanel_info), true));
    }

    /**
     * Each slot is updated through loadQuickAppIcon, so only slots with a stored app change their
     * image.
     */
    private void updateQuickApps() {
        loadQuickAppIcon(quickAppButtonOne);
        loadQuickAppIcon(quickAppButtonTwo);
        loadQuickAppIcon(quickAppButtonThree);
        loadQuickAppIcon(quickAppButtonFour);
    }

    /**
     * Three conditions must all hold: the service is connected, the remote data source enables the
     * rate dialog, and the rating prompt agrees for this application. A true result tells
     * onActivityResult to return before hideOverlay, so the dim stays behind the rate screen.
     */
    private boolean showRateAppIfNeeded() {
        if (remoteService.isConnected() && remoteDataSource.isRateDialogEnabled() && RatingPrompt.getInstance().shouldShowRating(this.getApplication())) {
            if (panelShown) {
                hidePanel(false);
            }
            Intent intent = new Intent(this, FragmentScreenActivity.class);
            intent.putExtra("extra_fragment", "RateAppFragment");
            startActivityForResult(intent, 234);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The brightness controller receives the pad's touch events through the listener list.
     */
    private void setupTouchPanel() {
        multiTouchPanel.addListener(new ScreenBrightnessController(this, remoteService));
    }

    /**
     * The active icon is chosen while the smart bar reports itself open.
     */
    private int getSmartButtonIcon() {
        return smartBar.isBarOpen() ? R.drawable.quick_smart_button_active : R.drawable.quick_smart_button;
    }

    /**
     * If the image processor is unavailable, the remote layout's drawing cache is copied into a
     * bitmap that becomes the pad's background; then the layout is hidden and the pad shown. If
     * the processor is available, only the default dim is requested, and onOverlayShown makes the
     * pad visible later.
     */
    @SuppressLint("NewApi")
    private void enterMultiTouch() {
        if (!multiTouchActive) {
            multiTouchActive = true;
            if (!imageProcessor.isAvailable()) {
                AnalyticsTracker.logMultiTouchPad();
                contentView.setDrawingCacheEnabled(true);
                contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                Bitmap backgroundBitmap = Bitmap.createBitmap(contentView.getDrawingCache());
                contentView.buildDrawingCache();
                // View.setBackground exists from API 16, so older versions fall back to the
                // deprecated setBackgroundDrawable.
                if (AppUtils.getSdkVersion() < 16) {
                    multiTouchBackground.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
                } else {
                    multiTouchBackground.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
                }
                contentView.setVisibility(View.GONE);
                multiTouchPanel.setVisibility(View.VISIBLE);
                AnalyticsTracker.logMultiTouchPad();
            } else {
                dimBackgroundDefault();
            }
        }
    }

    /**
     * Undoes whichever branch enterMultiTouch took: it hides the overlay, or releases the drawing
     * cache. In both cases it restores the layout, hides the pad and drops the background bitmap
     * before clearing the flag.
     */
    private void exitMultiTouch() {
        if (multiTouchActive) {
            if (imageProcessor.isAvailable()) {
                hideOverlay();
            } else {
                contentView.destroyDrawingCache();
                contentView.setDrawingCacheEnabled(false);
            }
            contentView.setVisibility(View.VISIBLE);
            multiTouchPanel.setVisibility(View.GONE);
            multiTouchBackground.setBackgroundDrawable(null);
            multiTouchActive = false;
        }
    }

    /**
     * One VolumeChannelListener handles clicks on the channel, volume, mute and info keys. Channel
     * up and down are repeat buttons, so the listener also hears when a held press ends. A long
     * click on the info key comes back to onLongClick here, which may open the zap screen.
     */
    private void setupChannelButtons() {
        VolumeChannelListener listener = new VolumeChannelListener(getApplicationContext());
        View channelUp = findViewById(R.id.channel_up);
        channelUp.setOnClickListener(listener);
        ((RepeatImageButton)channelUp).setOnRepeatTouchFinishedListener(listener);
        View channelDown = findViewById(R.id.channel_down);
        ((RepeatImageButton) channelDown).setOnRepeatTouchFinishedListener(listener);
        channelDown.setOnClickListener(listener);
        findViewById(R.id.vol_up).setOnClickListener(listener);
        findViewById(R.id.vol_down).setOnClickListener(listener);
        findViewById(R.id.vol_mute).setOnClickListener(listener);
        View channelInfo = findViewById(R.id.channel_info);
        channelInfo.setOnClickListener(listener);
        channelInfo.setOnLongClickListener(this);
    }

    /**
     * Reflects the service's connection state. It is refreshed on resume and on the connect,
     * search-started, disconnect and ready callbacks.
     */
    private void updatePowerIcon() {
        if (remoteService.isConnected()) {
            powerButton.setImageResource(R.drawable.shutdown_online);
        } else {
            powerButton.setImageResource(R.drawable.shutdown_offline);
        }
    }

    /**
     * Sends the stored PIN digits together with the stored pre-enter and post-enter flags.
     */
    private void sendChildSafety() {
        String pin = ChildSafety.getPinCode(this);
        boolean preEnter = ChildSafety.isPreEnter(this);
        boolean postEnter = ChildSafety.isPostEnter(this);
        remoteService.sendNumber(pin, preEnter, postEnter);
    }

    private void showSourceFragment() {
        hidePanel(false);
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "SourceFragment");
        startActivityForResult(intent, 234);
        dimBackgroundDefault();
    }

    /**
     * Runs for loader id 1, which onCreate initialises. It queries every column and row of the
     * channel provider, ordered by channel_order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getApplicationContext(), ChannelProvider.contentUri, null, null,
                null, "channel_order");
    }

    /**
     * Called back from the config fetch started in onStart; new data may change the settings icon.
     */
    @Override
    public void onSuccess() {
        updateSettingsIcon();
    }

    /**
     * Drops the reference so that hasChannels reports false once the loader has released its data.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.cursor = null;
        channelAdapter.changeCursor(this.cursor);
    }

    /**
     * CursorAdapter.changeCursor closes the previous cursor, so only the cursor delivered here
     * stays open.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.cursor = cursor;
        channelAdapter.changeCursor(this.cursor);
    }

    @Override
    public void onDeviceConnected(RemoteDevice remoteDevice) {
        updatePowerIcon();
    }

    @Override
    public void onFeatureGranted(String feature) {}

    @Override
    public void onDevicesFound(List<RemoteDevice> remoteDevices) {}

    @Override
    public void onSearchStarted() {
        updatePowerIcon();
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onFeatureRevoked(String feature) {}

    @Override
    public void onDisconnected() {
        updatePowerIcon();
    }

    @Override
    public void onReady() {
        updatePowerIcon();
    }

    /**
     * Only the premium feature matters here: buying it reloads the main-screen banner, and other
     * features are ignored.
     */
    @Override
    public void onFeaturePurchased(String feature) {
        if ("feature_premium_app".equals(feature)) {
            AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
        }
    }

    /**
     * Clearing the premium feature reloads the banner in the same way a purchase does.
     */
    @Override
    public void onFeatureCleared(String feature) {
        if ("feature_premium_app".equals(feature)) {
            AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
        }
    }

    /**
     * Completes the image-processor branch of enterMultiTouch: the pad appears only after the dim
     * overlay is up.
     */
    @Override
    protected void onOverlayShown() {
        if (multiTouchActive) {
            multiTouchPanel.setVisibility(View.VISIBLE);
            AnalyticsTracker.logMultiTouchPad();
        }
    }

    /**
     * Re-reads the detail preference and redraws the existing grid cells without requerying the
     * cursor.
     */
    public void refreshChannels() {
        updateChannelInfo();
        channelGrid.invalidateViews();
    }

    /**
     * Dispatches on the request code set by the launching method, then hides the overlay. The only
     * early exit is when the rate screen was started.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings and channel edits may have changed channels, the PIN or the new-data flags, so
        // all of them are refreshed and the channel list is pushed to the wear device.
        if (requestCode == 123) {
            refreshChannels();
            updateLockIcon();
            updateSettingsIcon();
            WearDataSync.getInstance(this).sendChannels(this);
            if (showRateAppIfNeeded()) {
                return;
            }
        } else if (requestCode == 345) {
            // Any result other than RESULT_OK from the tutorial closes this screen.
            if (resultCode == RESULT_OK) {
                handleImportIntent(getIntent());
            } else {
                this.finish();
            }
        } else if (requestCode == 456) {
            updateQuickApps();
        }
        // Reached for code 234, for unknown codes and after the other branches, so the dim is
        // cleared in every case except the rate-screen return.
        hideOverlay();
    }

    /**
     * Back closes the innermost layer first: multi-touch, then the panel (forced), and only then
     * the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (multiTouchActive) {
            exitMultiTouch();
        } else if (panelShown) {
            hidePanel(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.main_control_panel_option_button:
                showSettings(null, null, null);
                break;
            case R.id.main_control_panel_source_button:
                // A disconnected or non-IR device gets the source picker. A connected IR device
                // sends the source key directly and opens panel page 1.
                if (!remoteService.isConnected() || !remoteService.getDevice().isInfraRedDevice()) {
                    showSourceFragment();
                } else {
                    remoteService.sendSource();
                    openPanel(1);
                }
            break;
            case R.id.main_control_panel_power_button:
                showConnectionFlow(true);
                break;
            case R.id.touch_droid:
                // Toggles the pad. When entering, an open panel is closed first without forcing.
                if (multiTouchActive) {
                    exitMultiTouch();
                } else {
                    if (panelShown) {
                        hidePanel(false);
                    }
                    enterMultiTouch();
                }
                break;
            case R.id.smart_action_bar:
                if (panelShown) {
                    hidePanel(true);
                } else {
                    openPanel(-1);
                }
                break;
            case R.id.child_safety_lock:
                // With a stored PIN, the lock sends it to the TV. Without one, it opens settings
                // at the child-safety dialog.
                if (ChildSafety.hasPinCode(this)) {
                    sendChildSafety();
                } else {
                    showSettings("preference_child_safety_dialog", null, null);
                }
                break;
            case R.id.main_control_panel_new_chanel_button:
                showChannelFragment(null);
                break;
            case R.id.quick_lauch_app_one:
            case R.id.quick_lauch_app_two:
            case R.id.quick_lauch_app_three:
            case R.id.quick_lauch_app_four:
                launchQuickApp(v);
                break;
        }
    }

    /**
     * Listeners and shared objects are set up before the views. The grid adapter starts with no
     * cursor; onLoadFinished supplies it. The startup checks in checkOrientationStartup may launch
     * the tutorial or an import before the quick-app slots are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.remote_main);
        adView = (AdView) findViewById(R.id.adView);
        BillingManager.getInstance(this).addListener(this);
        BillingManager.getInstance(this).init();
        PanelController.get(this).bind(this);
        remoteService.addListener(this);
        appRepository = ((RemoteApplication)getApplicationContext()).getRepository();
        remoteDataSource = ((RemoteApplication)getApplicationContext()).getRemoteDataSource();
        irController =  ((RemoteApplication)getApplicationContext()).getIrController();
        irController.addReadyListener(this);
        contentView = this.findViewById(R.id.main_layout);
        // The drawing cache is enabled up front only when the image processor is available. In the
        // other branch, enterMultiTouch enables it itself.
        if (imageProcessor.isAvailable()) {
            contentView.setDrawingCacheEnabled(true);
            contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        }
        overlayView = findViewById(R.id.blur_image_holder);
        multiTouchBackground = findViewById(R.id.multitouch_background);
        multiTouchPanel = (MultiTouchPanel) findViewById(R.id.multitouch_panel);
        findViewById(R.id.main_control_panel_new_chanel_button).setOnClickListener(this);
        powerButton = (ImageButton)findViewById(R.id.main_control_panel_power_button);
        powerButton.setOnClickListener(this);
        powerButton.setOnLongClickListener(this);
        View sourceButton = findViewById(R.id.main_control_panel_source_button);
        sourceButton.setOnClickListener(this);
        sourceButton.setOnLongClickListener(this);
        smartBarButton = (ImageButton) findViewById(R.id.smart_action_bar);
        smartBarButton.setOnClickListener(this);
        smartBarButton.setOnLongClickListener(this);
        settingsButton = findViewById(R.id.main_control_panel_option_button);
        settingsButton.setOnClickListener(this);
        findViewById(R.id.touch_droid).setOnClickListener(this);
        lockButton = (ImageButton) findViewById(R.id.child_safety_lock);
        lockButton.setOnClickListener(this);
        lockButton.setOnLongClickListener(this);
        this.getSupportLoaderManager().initLoader(1, null, this);
        BitmapLruCache cache = ((RemoteApplication)getApplicationContext()).getMemoryCache();
        channelAdapter = new ChannelCursorAdapter(this, null, cache);
        channelGrid = (GridView) findViewById(R.id.channel_grid);
        channelGrid.setAdapter(channelAdapter);
        channelGrid.setOnScrollListener(PanelController.get(this).getScrollListener());
        // Sends the TV list number stored in the tapped row.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cursor.moveToPosition(position);
                remoteService.sendChannel(TVRemoteActivity.this, cursor.getString(cursor.getColumnIndex("channel_list_number")));
            }
        });
        // Copies the tapped row's id, TV list number, remote order, name and logo blob into extras
        // for the channel edit screen. Returns true to consume the press.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                cursor.moveToPosition(position);
                Bundle extras = new Bundle();
                extras.putInt("channel_id", cursor.getInt(cursor.getColumnIndex("_id")));
                extras.putString("channel_tv_pos", cursor.getString(cursor.getColumnIndex("channel_list_number")));
                extras.putInt("channel_remote_pos", cursor.getInt(cursor.getColumnIndex("channel_order")));
                extras.putString("channel_name", cursor.getString(cursor.getColumnIndex("channel_id")));
                extras.putByteArray("channel_icon", cursor.getBlob(cursor.getColumnIndex("channel_logo")));
                showChannelFragment(extras);
                return true;
            }
        });
        setupTouchPanel();
        setupChannelButtons();
        updateChannelInfo();
        updateLockIcon();
        checkOrientationStartup();
        // A quick-app slot may be missing from the current layout, so each lookup is null-checked
        // before listeners are attached.
        quickAppButtonOne = (ImageButton) findViewById(R.id.quick_lauch_app_one);
        if (quickAppButtonOne != null) {
            quickAppButtonOne.setOnClickListener(this);
            quickAppButtonOne.setOnLongClickListener(this);
        }
        quickAppButtonTwo = (ImageButton) findViewById(R.id.quick_lauch_app_two);
        if (quickAppButtonTwo != null) {
            quickAppButtonTwo.setOnClickListener(this);
            quickAppButtonTwo.setOnLongClickListener(this);
        }
        quickAppButtonThree = (ImageButton) findViewById(R.id.quick_lauch_app_three);
        if (quickAppButtonThree != null) {
            quickAppButtonThree.setOnClickListener(this);
            quickAppButtonThree.setOnLongClickListener(this);
        }
        quickAppButtonFour = (ImageButton) findViewById(R.id.quick_lauch_app_four);
        if (quickAppButtonFour != null) {
            quickAppButtonFour.setOnClickListener(this);
            quickAppButtonFour.setOnLongClickListener(this);
        }
    }

    /**
     * Releases the ad view, unregisters the listeners added in onCreate, disposes billing, clears
     * loaded ads and disconnects wear sync.
     */
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
        remoteService.removeListener(this);
        irController.removeReadyListener(this);
        BillingManager.getInstance(this).removeListener(this);
        BillingManager.getInstance(this).dispose();
        AdManager.clearLoadedAds(this);
        WearDataSync.getInstance(this).disconnect();
    }

    /**
     * Returning false leaves the long press unconsumed, so the normal click handling still
     * applies.
     */
    public boolean onLongClick(View v) {
        switch(v.getId()) {
            case R.id.main_control_panel_power_button:
                // Power-off is sent only when connected. For a device that is not infrared, this
                // activity also finishes after the command is sent.
                if (remoteService.isConnected()) {
                    powerOff();
                    if (!remoteService.getDevice().isInfraRedDevice()) {
                        finish();
                    }
                    return true;
                } else {
                    return false;
                }
            // An open bar is closed and the button icon refreshed. A closed bar is opened and the
            // activity finishes; any exception on that path is caught, and the press counts as
            // consumed either way.
            case R.id.smart_action_bar:
                if (smartBar.isBarOpen()) {
                    deactivateSmartBar();
                    smartBarButton.setImageResource(getSmartButtonIcon());
                    return true;
                } else {
                    try {
                        activateSmartBar();
                        finish();
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }
            // The zap screen opens only when the service is connected and at least one channel is
            // loaded.
            case R.id.channel_info:
                if (remoteService.isConnected() && hasChannels()) {
                    showChannelZapFragment();
                    return true;
                } else {
                    return false;
                }
            case R.id.child_safety_lock:
                showSettings("preference_child_safety_dialog", null, null);
                return true;
            // Unlike the click, a long press sends the source key whenever the service is
            // connected, whatever the device type.
            case R.id.main_control_panel_source_button:
                if (remoteService.isConnected()) {
                    remoteService.sendSource();
                    openPanel(1);
                    return true;
                } else {
                    return false;
                }
            case R.id.quick_lauch_app_one:
            case R.id.quick_lauch_app_two:
            case R.id.quick_lauch_app_three:
            case R.id.quick_lauch_app_four:
                // Consumed only when the slot held an app, as clearQuickApp reports.
                return clearQuickApp(v);
        }
        return false;
    }

    /**
     * setIntent makes getIntent return this new intent, so checkStartup and handleImportIntent can
     * see a newly delivered import URI.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
        checkOrientationStartup();
    }

    /**
     * The ad view is paused before the base class pause and resumed after the base class resume,
     * matching the activity lifecycle.
     */
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // The connection may have changed while the screen was hidden.
        updatePowerIcon();
        adView.resume();
    }

    protected void onStart() {
        super.onStart();
        // The state is refreshed here (the saved TV reconnects) and polling stops in onStop. The
        // smart bar is told whether the remote is in the foreground.
        remoteService.refreshState();
        smartBarButton.setImageResource(getSmartButtonIcon());
        smartBar.setBarOpen(false);
        // On success, the fetch calls back onSuccess, which updates the settings icon.
        remoteDataSource.fetchConfig(this);
        // Only tablets refresh the installed-app list and the quick-app icons here.
        if (AppUtils.isTablet(this)) {
            appRepository.refreshApps();
            updateQuickApps();
        }
    }

    /**
     * The reverse of onStart: polling stops, and the smart-bar flag is set to true while this
     * screen is not visible.
     */
    protected void onStop() {
        super.onStop();
        remoteService.stopPolling();
        smartBar.setBarOpen(true);
    }
}
