/*
 * Turns remote-control requests into key sequences and sends them to a TV through a bound
 * connection service, and connects to the chosen device. The constructor reads timeouts and binds
 * the service. When the service binds, this receiver registers for "connection_lost" broadcasts
 * and, if the start-behavior preference is set, reconnects the device saved in shared preferences.
 * A connect runs ConnectionTask on a single-thread scheduled executor every 10 s until it connects
 * or the device is unsupported, and results reach listeners on the main looper. Key commands check
 * isConnected, then start a background task on BackgroundTask.executor; key tasks share one busy
 * flag, so a request arriving while another sequence is being sent sends nothing.
 */
package com.draviria.remode.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.device.TvDiscoveryTask;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.RemoteDevice.DeviceType;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.DigitKeyMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteController2 extends BroadcastReceiver implements RemoteController {

    // A listener may remove itself from its own callback.
    private final List<TvEventListener> listeners;
    /**
     * Set while one task is sending keys. tryAcquireBusy and releaseBusy change it under this
     * object's lock, so a second task that finds it set skips its keys instead of waiting.
     */
    private final AtomicBoolean busy;
    /**
     * Partial wake lock shared by ConnectionTask, SendChannelTask and SendKeysTask. Each one
     * checks isHeld before acquire or release, so it is acquired at most once and the first
     * release frees it for every user.
     */
    private final PowerManager.WakeLock wakeLock;
    private final Context context;
    /**
     * Millisecond pauses for SendHdmiTask, parsed once from string resources with no fallback
     * value.
     */
    private final int hdmiTimeout;
    private final int preHdmiTimeout;

    /**
     * Runs only the connection poll. stopPolling shuts it down, so schedulePoll and
     * connectSavedDevice build a fresh one when they find it shut down.
     */
    private ScheduledExecutorService executor;
    /**
     * Handle of the current repeating ConnectionTask schedule. It is read and replaced under this
     * object's lock.
     */
    private ScheduledFuture<?> pollTask;
    /**
     * One instance is reused for every connect. setDevice and setDeviceInfo change what its next
     * run connects to.
     */
    private ConnectionTask connectionTask;
    private Handler handler;
    /**
     * Set when the service binds and cleared when it unbinds. While it is null, isConnected
     * returns false and starts a new bind.
     */
    private TvController tvConnection;
    /**
     * Milliseconds to wait before INFO after a channel change, while commandTimeout is the pause
     * after each key. Both can be changed later through their setters.
     */
    private int channelTimeout;
    private int commandTimeout;

    public RemoteController2(Context context) {
        this.context = context;
        hdmiTimeout = Integer.valueOf(context.getString(R.string.hdmi_timeout));
        preHdmiTimeout = Integer.valueOf(context.getString(R.string.pre_hdmi_timeout));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // getInt returns the stored value, or else the integer parsed from the
            // info_command_timeout resource. If that resource is not an integer, the catch sets
            // 400 ms.
            channelTimeout = preferences.getInt(context.getString(R.string.settings_key_switch_channel_timeout),
                    Integer.valueOf(context.getString(R.string.info_command_timeout)));
        } catch (NumberFormatException exc) {
            channelTimeout = 400;
        }
        try {
            commandTimeout = preferences.getInt(context.getString(R.string.settings_key_command_timeout),
                    Integer.valueOf(context.getString(R.string.command_timeout)));
        } catch (NumberFormatException exc) {
            commandTimeout = 400;
        }
        // Iteration walks a snapshot, so adding or removing a listener during a callback neither
        // throws nor changes the current pass.
        listeners = new CopyOnWriteArrayList<TvEventListener>();
        busy = new AtomicBoolean(false);
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.draviria.remode.service.CONNECTION_RETRY_WAKELOG_TAG");
        executor = Executors.newSingleThreadScheduledExecutor();
        connectionTask = new ConnectionTask();
        handler = new Handler(Looper.getMainLooper());
        // Binding comes last, so executor, connectionTask and handler are already set when
        // onServiceConnected calls connectSavedDevice.
        bindService();
    }

    /**
     * Test-and-set under the object lock: it returns true and sets busy only when busy was clear.
     * For example, when two tasks call it together, the first gets true and the second gets false
     * and sends nothing.
     */
    private synchronized boolean tryAcquireBusy() {
        boolean result = true;
        if (busy.get()) {
            result = false;
        }
        if (result) {
            busy.set(true);
        }
        return result;
    }

    /**
     * Every task that got true from tryAcquireBusy calls this on each path, including after IO
     * failures, or all later key tasks would skip their keys.
     */
    private synchronized void releaseBusy() {
        busy.set(false);
    }

    /**
     * Default false. enableStartBehavior sets it after a connect, and it gates the automatic
     * reconnect on bind and in refreshState.
     */
    private boolean isStartBehaviorEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.settings_key_start_behavior), false);
    }

    /**
     * Works only while the service is bound and not connected. An infra-red device is connected
     * directly through setDevice; a network device needs both a saved name and a saved address,
     * otherwise nothing happens.
     */
    private void connectSavedDevice() {
        if (tvConnection != null && !isConnected()) {
            if (executor.isShutdown() || executor.isTerminated()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // SaveDeviceTask stores the type as an ordinal that indexes DeviceType.values(). With
            // nothing stored, the default is C_SERIES.
            DeviceType type = DeviceType.values()[preferences.getInt("connected_tv_device_type", DeviceType.C_SERIES.ordinal())];
            if (DeviceType.INFRA_RED.equals(type)) {
                setDevice(RemoteDevice.getIRDevice());
            } else {
                String name = preferences.getString("connected_tv_device_name", null);
                String address = preferences.getString("connected_tv_device_address", null);
                // The key-mapping type defaults to the device type's own ordinal when none was
                // saved.
                DeviceType mappingType = DeviceType.values()[preferences.getInt("connected_tv_device_key_mapping_type", type.ordinal())];
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)) {
                    connectDevice(name, address, type, mappingType);
                }
            }
        }
    }

    /**
     * Uses commit, so the flag is written synchronously before the method returns.
     */
    private void enableStartBehavior() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.settings_key_start_behavior), true);
        editor.commit();
    }

    /**
     * Starts the poll at once, then repeats it every 10 s until ConnectionTask cancels it or
     * stopPolling runs. Any earlier poll is cancelled, with interrupt, so at most one poll is
     * scheduled. The poll reads pollTask under the same lock, so its first run sees this one.
     */
    private synchronized void schedulePoll(Runnable poll) {
        // Scheduling on a shut-down executor would be rejected, so one is rebuilt here after
        // stopPolling.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        if (pollTask == null) {
            pollTask = executor.scheduleAtFixedRate(poll, 0, 10, TimeUnit.SECONDS);
        } else {
            pollTask.cancel(true);
            pollTask = executor.scheduleAtFixedRate(poll, 0, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends nothing when not connected or when digits is empty. The split gives one string per
     * character, e.g. "105" becomes "1", "0", "5", and "-" stays as its own element.
     */
    private void sendDigits(final String digits, final boolean showInfo, boolean confirmWithEnter, boolean holdWakeLock) {
        if (isConnected()) {
            if (!TextUtils.isEmpty(digits)) {
                // split into single characters
                new SendChannelTask(showInfo, holdWakeLock, confirmWithEnter).executeOn(BackgroundTask.executor, digits.split("(?!^)"));
            }
        }
    }

    /**
     * Returns channel_list_number from the first row whose channel_id contains channelName, or -1
     * when the cursor is null or has no rows. The name is wrapped in %, so "One" matches any id
     * containing "One", and any % or _ in the name also acts as a wildcard.
     */
    private int findChannelNumber(String channelName) {
        Cursor cursor = context.getContentResolver().query(ChannelProvider.contentUri, new String[]{"channel_list_number"}, "channel_id LIKE ?", new String[]{"%" + channelName + "%"}, null, null);
        int channelNumber = -1;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                channelNumber = cursor.getInt(0);
                break;
            }
            cursor.close();
        }
        return channelNumber;
    }

    /**
     * A non-null device also turns on the start behavior and calls onDeviceConnected; null calls
     * onDisconnected. The callbacks are posted to the main looper and run while holding this
     * object's lock.
     */
    private void notifyListeners(final RemoteDevice device) {
        if (device != null) {
            enableStartBehavior();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (RemoteController2.this) {
                    for (TvEventListener listener : listeners) {
                        if (device != null) {
                            listener.onDeviceConnected(device);
                        } else {
                            listener.onDisconnected();
                        }
                    }
                }
            }
        });
    }

    /**
     * Decides whether INFO follows a channel change. A null context gives false.
     */
    private boolean isChannelSwitchEnabled(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean(context.getString(R.string.settings_key_switch_chanel), false);
        }
        return false;
    }

    /**
     * Any value other than 0 to 8, including negatives and 10 or more, maps to KEY_9.
     */
    private RemoteKey keyForDigit(int number) {
        switch (number) {
            case 0:
                return RemoteKey.KEY_0;
            case 1:
                return RemoteKey.KEY_1;
            case 2:
                return RemoteKey.KEY_2;
            case 3:
                return RemoteKey.KEY_3;
            case 4:
                return RemoteKey.KEY_4;
            case 5:
                return RemoteKey.KEY_5;
            case 6:
                return RemoteKey.KEY_6;
            case 7:
                return RemoteKey.KEY_7;
            case 8:
                return RemoteKey.KEY_8;
            default:
                return RemoteKey.KEY_9;
        }
    }

    /**
     * Decides whether ENTER follows the channel digits. It defaults to true, and a null context
     * also gives true.
     */
    private boolean isChannelConfirmEnabled(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean(context.getString(R.string.settings_key_send_channel_confirmation), true);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPictureSize()
     */
    @Override
    public void sendPictureSize() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_PICTURE_SIZE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendSubTitle()
     */
    @Override
    public void sendSubTitle() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_SUB_TITLE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendAd()
     */
    @Override
    public void sendAd() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_AD);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendSubTitleAlt()
     */
    @Override
    public void sendSubTitleAlt() {
        if (isConnected()) {
            // Sends the same KEY_SUB_TITLE as sendSubTitle.
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_SUB_TITLE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendRewind()
     */
    @Override
    public void sendRewind() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_REWIND);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPause()
     */
    @Override
    public void sendPause() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_PAUSE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendFastForward()
     */
    @Override
    public void sendFastForward() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_FF);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendRecord()
     */
    @Override
    public void sendRecord() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_REC);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPlay()
     */
    @Override
    public void sendPlay() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_PLAY);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendStop()
     */
    @Override
    public void sendStop() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_STOP);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendFastForwardHold()
     */
    @Override
    public void sendFastForwardHold() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_FF_);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendRewindHold()
     */
    @Override
    public void sendRewindHold() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_REWIND_);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendSource()
     */
    @Override
    public void sendSource() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_SOURCE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#saveConnectedDevice()
     */
    @Override
    public void saveConnectedDevice() {
        // Saves only while connected, and the preference writes run on the background executor.
        if (isConnected()) {
            new SaveDeviceTask().executeOn(BackgroundTask.executor);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#hasSavedDevice()
     */
    @Override
    public boolean hasSavedDevice() {
        // Saving an infra-red device removes the name and address, so this returns false
        // afterwards even though its type stays stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString("connected_tv_device_name", null);
        String address = preferences.getString("connected_tv_device_address", null);
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(address);
    }

    void bindService() {
        // BIND_AUTO_CREATE creates the service if needed. The result arrives later in
        // serviceConnection, not in this call.
        context.bindService(new Intent(context, TvConnectionServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the service and unregisters the receiver that onServiceConnected registered.
            tvConnection = null;
            context.unregisterReceiver(RemoteController2.this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            tvConnection = ((TvConnectionServiceImpl.LocalBinder) service).getService();
            // Registers on every bind so connection_lost broadcasts reach onReceive.
            context.registerReceiver(RemoteController2.this, new IntentFilter("connection_lost"));
            if (isStartBehaviorEnabled()) {
                connectSavedDevice();
            }
        }
    };

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#getDevice()
     */
    @Override
    public RemoteDevice getDevice() {
        // Returns null while the service is unbound.
        return tvConnection != null ? tvConnection.getDevice() : null;
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#setChannelTimeout(int)
     */
    @Override
    public void setChannelTimeout(int channelTimeout) {
        this.channelTimeout = channelTimeout;
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannelUp(android.content.Context)
     */
    @Override
    public void sendChannelUp(Context context) {
        // Sends CHUP, then INFO if the switch preference is on. InfoDelayTask sleeps
        // channelTimeout before it tries the busy flag; if the flag is still held at that point,
        // INFO is skipped.
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_CHUP);
            if (isChannelSwitchEnabled(context)) {
                sendInfoDelayed();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannel(android.content.Context, java.lang.String)
     */
    @Override
    public void sendChannel(Context context, String number) {
        // Same as the three-argument form with the wake lock not held.
        sendChannel(context, number, false);
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannel(android.content.Context, java.lang.String, boolean)
     */
    @Override
    public void sendChannel(Context context, String number, boolean holdWakeLock) {
        // A null context sends nothing. Otherwise the INFO and ENTER choices come from the two
        // channel preferences.
        if (context != null) {
            sendDigits(number, isChannelSwitchEnabled(context), isChannelConfirmEnabled(context), holdWakeLock);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#setDevice(com.draviria.remode.model.RemoteDevice)
     */
    @Override
    public void setDevice(RemoteDevice device) {
        // A device passed in whole, such as the infra-red device, is used by ConnectionTask as it
        // stands, with no address lookup.
        connectionTask.setDevice(device);
        schedulePoll(connectionTask);
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendDirection(com.draviria.remode.service.CursorDirection)
     */
    @Override
    public void sendDirection(CursorDirection direction) {
        if (isConnected()) {
            RemoteKey key = null;
            switch (direction) {
                case UP:
                    key = RemoteKey.KEY_UP;
                    break;
                case RIGHT:
                    key = RemoteKey.KEY_RIGHT;
                    break;
                case DOWN:
                    key = RemoteKey.KEY_DOWN;
                    break;
                case LEFT:
                    key = RemoteKey.KEY_LEFT;
                    break;
            }
            if (key != null) {
                new SendKeysTask().executeOn(BackgroundTask.executor, key);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendHdmi(com.draviria.remode.service.HdmiPort)
     */
    @Override
    public void sendHdmi(HdmiPort hdmi) {
        if (isConnected()) {
            // The port ordinal plus one is the number of HDMI presses, e.g. the first port gives 1
            // press and the third gives 3.
            int count = hdmi.ordinal() + 1;
            new SendHdmiTask().executeOn(BackgroundTask.executor, count);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendColorKey(com.draviria.remode.service.ColorKey)
     */
    @Override
    public void sendColorKey(ColorKey color) {
        if (isConnected()) {
            RemoteKey key = null;
            switch (color) {
                case RED:
                    key = RemoteKey.KEY_RED;
                    break;
                case GREEN:
                    key = RemoteKey.KEY_GREEN;
                    break;
                case YELLOW:
                    key = RemoteKey.KEY_YELLOW;
                    break;
                case BLUE:
                    // BLUE is sent as KEY_CYAN.
                    key = RemoteKey.KEY_CYAN;
                    break;
            }
            if (key != null) {
                new SendKeysTask().executeOn(BackgroundTask.executor, key);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendInputSource(com.draviria.remode.service.SourceInput)
     */
    @Override
    public void sendInputSource(SourceInput input) {
        // Any input not listed leaves key null, and nothing is sent.
        if (isConnected()) {
            RemoteKey key = null;
            switch (input) {
                case TV:
                    key = RemoteKey.KEY_TV;
                    break;
                case COMPONENT:
                    key = RemoteKey.KEY_COMPONENT1;
                    break;
                case PC:
                    key = RemoteKey.KEY_PCMODE;
                    break;
                case EXT1:
                    key = RemoteKey.KEY_AV1;
                    break;
            }
            if (key != null) {
                new SendKeysTask().executeOn(BackgroundTask.executor, key);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#addListener(com.draviria.remode.service.TvEventListener)
     */
    @Override
    public void addListener(TvEventListener listener) {
        // Duplicates are ignored. The lock is the same one held while listeners are notified.
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendText(java.lang.String)
     */
    @Override
    public void sendText(String text) {
        if (isConnected()) {
            // The whole text goes as one string to the connection's sendText.
            new SendTextTask().executeOn(BackgroundTask.executor, text);
        }
    }

    /**
     * The poll body. If already connected, it cancels the poll and reports its device. Otherwise
     * it builds the device if needed, selects a backend, and stops polling when the device is
     * unsupported. If the device is supported, it connects, saves, reports and stops polling; on
     * any failure it reports a disconnect and leaves the poll to retry 10 s later.
     */
    public class ConnectionTask implements Runnable {

        /**
         * Connection details from setDeviceInfo. They are used only when device is null and must
         * be rebuilt.
         */
        private String address;
        private String hostName;
        private RemoteDevice device;
        private DeviceType deviceType;
        private DeviceType keyMappingType;

        private void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        private void acquireWakeLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        public void setDevice(RemoteDevice device) {
            this.device = device;
        }

        public void setDeviceInfo(String name, String address, DeviceType deviceType, DeviceType mappingType) {
            this.hostName = name;
            this.address = address;
            this.deviceType = deviceType;
            this.keyMappingType = mappingType;
            // Clearing device makes the next run build a new one from these fields.
            this.device = null;
        }

        @Override
        public void run() {
            if (isConnected()) {
                synchronized (RemoteController2.this) {
                    // Taking the lock keeps this read from racing schedulePoll's assignment.
                    pollTask.cancel(true);
                }
                notifyListeners(device);
            } else {
                if (device == null) {
                    // The new device takes the saved type and its key-mapping type.
                    device = RemoteDevice.getDeviceForType(deviceType);
                    device.setKeyMappingType(keyMappingType);
                    // If the address can't be resolved, this try fails and the next run builds
                    // the device again.
                    try {
                        device.setHostName(hostName);
                        // getByName accepts a literal address or does a name lookup, which can
                        // block this poll thread.
                        device.setIpAddress(InetAddress.getByName(address));
                    } catch (UnknownHostException exc) {
                        device = null;
                        // Each failed lookup reports onDisconnected, once per 10 s attempt.
                        notifyListeners(null);
                        return;
                    }
                }
                // The backend is chosen before supports is asked, since supports is checked
                // against the selected backend.
                tvConnection.selectBackend(device);
                // An unsupported device stops the poll without notifying listeners.
                if (!tvConnection.supports(device)) {
                    synchronized (RemoteController2.this) {
                        pollTask.cancel(true);
                    }
                } else {
                    // Holding the wake lock keeps the CPU running while connect blocks.
                    acquireWakeLock();
                    try {
                        tvConnection.connect(device);
                        // Runs after connect so the isConnected check inside saveConnectedDevice
                        // passes and the save actually happens.
                        saveConnectedDevice();
                        enableStartBehavior();
                        notifyListeners(device);
                        releaseWakeLock();
                        // Cancels the repeat and shuts down the executor. The next connect builds
                        // a new executor.
                        stopPolling();
                    } catch (Exception exc) {
                        notifyListeners(null);
                        releaseWakeLock();
                    }
                }
            }
        }
    }

    /**
     * An optional ENTER comes before the digits and another after them. Each key except the final
     * ENTER is followed by a commandTimeout pause. An element that does not parse as an integer,
     * or an IOException, ends the sequence early but still releases the busy flag.
     */
    private class SendNumberTask extends BackgroundTask<String, Void, Void> {

        private boolean enterFirst;
        private boolean enterLast;

        /**
         * An interrupt only ends the sleep early; the sequence goes on.
         */
        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException exc) {
            }
        }

        public SendNumberTask(boolean enterFirst, boolean enterLast) {
            this.enterFirst = enterFirst;
            this.enterLast = enterLast;
        }

        @Override
        protected Void doInBackground(String... input) {
            if (tryAcquireBusy()) {
                try {
                    if (enterFirst) {
                        tvConnection.sendKey(RemoteKey.KEY_ENTER);
                        pause(commandTimeout);
                    }
                    // Example: enterFirst true, enterLast true and input "12" send ENTER, pause,
                    // 1, pause, 2, pause, ENTER. A "-" here fails to parse and ends the sequence.
                    for (String ch : input) {
                        RemoteKey key = DigitKeyMapper.getKeyForDigit(Integer.valueOf(ch));
                        tvConnection.sendKey(key);
                        pause(commandTimeout);
                    }
                    if (enterLast) {
                        tvConnection.sendKey(RemoteKey.KEY_ENTER);
                    }
                } catch (IOException | NumberFormatException exc) {
                }
                releaseBusy();
            }
            return null;
        }
    }

    /**
     * Sends channel digits, with "-" sent as PLUS100, then an optional ENTER and an optional INFO
     * after channelTimeout. When holdWakeLock is set, the wake lock is taken in onPreExecute and
     * released in onPostExecute.
     */
    private class SendChannelTask extends BackgroundTask<String, Void, Void> {

        private boolean showInfo;
        private boolean holdWakeLock;
        private boolean confirmWithEnter;

        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException exc) {
            }
        }

        private void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        private void acquireWakeLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        /**
         * Skipped when the connection has dropped. For an infra-red device, KEY_ENTER's mapping
         * type is set to CABLE_BOX before sending. IO errors are ignored.
         */
        private void sendEnterKey() {
            try {
                if (tvConnection.isConnected()) {
                    RemoteDevice device = tvConnection.getDevice();
                    if (device.isInfraRedDevice()) {
                        RemoteKey.KEY_ENTER.setMappingType(com.draviria.remode.device.DeviceType.CABLE_BOX);
                    }
                    tvConnection.sendKey(RemoteKey.KEY_ENTER);
                }
            } catch (IOException exc) {
            }
        }

        private void sendInfo() {
            try {
                tvConnection.sendKey(RemoteKey.KEY_INFO);
            } catch (IOException exc) {
            }
        }

        public SendChannelTask(boolean showInfo, boolean holdWakeLock, boolean pressEnter) {
            this.showInfo = showInfo;
            this.holdWakeLock = holdWakeLock;
            this.confirmWithEnter = pressEnter;
        }

        @Override
        protected Void doInBackground(String... input) {
            if (tryAcquireBusy()) {
                boolean customChannel = false;
                boolean success = true;
                for (String ch : input) {
                    RemoteKey key = null;
                    // "-" is sent as PLUS100 and marks the input as a custom channel, which raises
                    // the length limit for ENTER below.
                    if ("-".equals(ch)) {
                        key = RemoteKey.KEY_PLUS100;
                        customChannel = true;
                    } else {
                        try {
                            key = DigitKeyMapper.getKeyForDigit(Integer.valueOf(ch));
                        } catch (NumberFormatException exc) {
                            // A character that is neither a digit nor "-" drops the rest of the
                            // task, ENTER and INFO included, but still clears the busy flag.
                            releaseBusy();
                            return null;
                        }
                    }
                    if (key != null) {
                        try {
                            tvConnection.sendKey(key);
                            pause(commandTimeout);
                        } catch (IOException exc) {
                            // A send failure stops the digits, stops INFO and, through success,
                            // stops ENTER.
                            showInfo = false;
                            success = false;
                            break;
                        }
                    }
                }
                if (confirmWithEnter) {
                    boolean channelMapped = success;
                    // Counts every character, "-" included. For example, "123" gets ENTER and
                    // "1234" does not; with a "-", input of up to 6 characters gets ENTER and 7 or
                    // more does not.
                    if (input != null && (
                            customChannel && input.length >= 7 ||
                            !customChannel && input.length >= 4)) {
                        channelMapped = false;
                    }
                    if (channelMapped) {
                        sendEnterKey();
                    }
                }
                // INFO waits channelTimeout beyond the pause that followed the last digit.
                if (showInfo) {
                    pause(channelTimeout);
                    sendInfo();
                }
                releaseBusy();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (holdWakeLock) {
                acquireWakeLock();
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (holdWakeLock) {
                releaseWakeLock();
            }
        }
    }

    /**
     * Sends TV, waits preHdmiTimeout, then sends HDMI input[0] times with hdmiTimeout after each
     * press. For example, 2 gives TV, pause, HDMI, pause, HDMI, pause. An IO error ends the
     * sequence early.
     */
    private class SendHdmiTask extends BackgroundTask<Integer, Void, Void> {

        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException exc) {
            }
        }

        @Override
        protected Void doInBackground(Integer... input) {
            if (tryAcquireBusy()) {
                try {
                    tvConnection.sendKey(RemoteKey.KEY_TV);
                    pause(preHdmiTimeout);
                    for (int i = 0; i < input[0]; i++) {
                        tvConnection.sendKey(RemoteKey.KEY_HDMI);
                        pause(hdmiTimeout);
                    }
                } catch (IOException exc) {
                }
                releaseBusy();
            }
            return null;
        }
    }

    /**
     * Only the first string is sent, and IO errors are ignored.
     */
    private class SendTextTask extends BackgroundTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... text) {
            if (tryAcquireBusy()) {
                try {
                    tvConnection.sendText(text[0]);
                } catch (IOException exc) {
                }
                releaseBusy();
            }
            return null;
        }
    }

    /**
     * Sends keys in order with commandTimeout after each one; an IO error on one key does not stop
     * the later keys. prepare runs before the busy check. The keys are returned even when the flag
     * was taken and nothing was sent, so finish acts on them either way.
     */
    private class SendKeysTask extends BackgroundTask<RemoteKey, Void, RemoteKey[]> {

        private boolean holdWakeLock;

        /**
         * Without the flag, the wake lock is not held.
         */
        private SendKeysTask() { }

        private SendKeysTask(boolean holdWakeLock) {
            this.holdWakeLock = holdWakeLock;
        }

        private void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        private void acquireWakeLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        @Override
        protected void onPreExecute() {
            if (holdWakeLock) {
                acquireWakeLock();
            }
        }

        @Override
        protected void onPostExecute(RemoteKey[] keys) {
            finish(keys);
        }

        @Override
        protected RemoteKey[] doInBackground(RemoteKey... keys) {
            prepare();
            if (tryAcquireBusy()) {
                for (RemoteKey key : keys) {
                    try {
                        tvConnection.sendKey(key);
                        pause(commandTimeout);
                    } catch (IOException exc) {
                    }
                }
                releaseBusy();
            }
            return keys;
        }

        /**
         * Hook that runs before the busy check. InfoDelayTask uses it to wait.
         */
        protected void prepare() {};

        protected void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException exc) {
            }
        }

        /**
         * After POWEROFF to a non-infra-red device, this disconnects. Infra-red devices stay
         * connected. The wake lock is released only when this task was asked to hold it.
         */
        protected void finish(RemoteKey... keys) {
            RemoteDevice device = getDevice();
            if (device != null && !device.isInfraRedDevice()) {
                for (RemoteKey key : keys) {
                    if (RemoteKey.KEY_POWEROFF.equals(key)) {
                        disconnect();
                        break;
                    }
                }
            }
            if (holdWakeLock) {
                releaseWakeLock();
            }
        }

    }

    /**
     * Sleeps channelTimeout before trying the busy flag and sends its keys with no pause after
     * them.
     */
    private class InfoDelayTask extends SendKeysTask {

        @Override
        protected void pause(int millis) {
        }

        @Override
        protected void prepare() {
            try {
                Thread.sleep(channelTimeout);
            } catch (InterruptedException exc) {
            }
        }
    }

    /**
     * For a network device, stores the name, address and key-mapping ordinal; for an infra-red
     * device, removes them. The type ordinal is stored in both cases, and commit writes
     * synchronously on the background thread.
     */
    private class SaveDeviceTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... input) {
            RemoteDevice device = tvConnection.getDevice();
            if (device != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                if (!device.isInfraRedDevice()) {
                    editor.putString("connected_tv_device_name", device.getHostName());
                    // getHostName on the resolved address may do a reverse lookup, so the stored
                    // value can be a host name rather than the literal that was given.
                    editor.putString("connected_tv_device_address", device.getIpAddress().getHostName());
                    editor.putInt("connected_tv_device_key_mapping_type", device.getKeyMappingType().ordinal());
                } else {
                    editor.remove("connected_tv_device_name");
                    editor.remove("connected_tv_device_address");
                    editor.remove("connected_tv_device_key_mapping_type");
                }
                editor.putInt("connected_tv_device_type", device.getTVDeviceType().ordinal());
                editor.commit();
            }
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#removeListener(com.draviria.remode.service.TvEventListener)
     */
    @Override
    public void removeListener(TvEventListener listener) {
        // Removal takes the same lock that is held while iterating.
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Ignored unless both address and hostName are non-empty. Otherwise it replaces the target,
     * clears any built device and restarts the poll immediately.
     */
    public void connectDevice(String hostName, String address, DeviceType type, DeviceType mappingType) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(hostName)) {
            connectionTask.setDeviceInfo(hostName, address, type, mappingType);
            schedulePoll(connectionTask);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendNumber(java.lang.String, boolean, boolean)
     */
    @Override
    public void sendNumber(String input, boolean selectFirst, boolean selectLast) {
        // Split into single characters as in sendDigits. The ENTER flags pass through to
        // SendNumberTask.
        if (isConnected() && !TextUtils.isEmpty(input)) {
            new SendNumberTask(selectFirst, selectLast).executeOn(
                    BackgroundTask.executor, input.split("(?!^)"));
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendKeys(boolean, com.draviria.remode.device.RemoteKey[])
     */
    @Override
    public void sendKeys(boolean holdWakeLock, RemoteKey... keys) {
        // An empty array passes this check and sends nothing.
        if (isConnected() && keys != null) {
            new SendKeysTask(holdWakeLock).executeOn(BackgroundTask.executor, keys);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#loadDeviceList()
     */
    @Override
    public void loadDeviceList() {
        // Runs without checking the connection. The discovery address comes from the preference,
        // with a resource value as the default, and the results go to every listener through
        // onDevicesFound.
        new TvDiscoveryTask(PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.settings_key_discovery_address), context.getString(R.string.discovery_address))) {

            @Override
            protected void onPostExecute(List<RemoteDevice> loadedDevices) {
                synchronized (RemoteController2.this) {
                    for (TvEventListener listener : listeners) {
                        listener.onDevicesFound(loadedDevices);
                    }
                }
            }
        }.executeOn(BackgroundTask.executor);
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#setCommandTimeout(int)
     */
    @Override
    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannelDown(android.content.Context)
     */
    @Override
    public void sendChannelDown(Context context) {
        // Same flow as sendChannelUp, with CHDOWN.
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_CHDOWN);
            if (isChannelSwitchEnabled(context)) {
                sendInfoDelayed();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannelByName(android.content.Context, java.lang.String, boolean)
     */
    @Override
    public void sendChannelByName(Context context, String name,
            boolean holdWakeLock) {
        // A found number is sent as its decimal text, e.g. 105 becomes "105". -1 means no match,
        // and nothing is sent.
        if (context != null) {
            int ch = findChannelNumber(name);
            if (ch != -1) {
                sendChannel(context, ""+ch, holdWakeLock);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendVolumeUp()
     */
    @Override
    public void sendVolumeUp() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_VOLUP);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendDigit(int)
     */
    @Override
    public void sendDigit(int digit) {
        if (isConnected()) {
            // Digits outside 0 to 8 send KEY_9.
            RemoteKey key = keyForDigit(digit);
            new SendKeysTask().executeOn(BackgroundTask.executor, key);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendVolumeDown()
     */
    @Override
    public void sendVolumeDown() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_VOLDOWN);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendMute()
     */
    @Override
    public void sendMute() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_MUTE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#disconnect()
     */
    @Override
    public void disconnect() {
        // Listeners get onSearchStarted only if the service reports itself disconnected
        // afterwards. No poll is started here.
        if (isConnected()) {
            tvConnection.disconnect();
            if (!tvConnection.isConnected()) {
                synchronized (this) {
                    for (TvEventListener listener : listeners) {
                        listener.onSearchStarted();
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#isConnected()
     */
    @Override
    public boolean isConnected() {
        // Has a side effect: when unbound, it starts a bind and returns false. The bind completes
        // later through onServiceConnected.
        boolean isConnected = false;
        if (tvConnection != null) {
            isConnected = tvConnection.isConnected();
        } else {
            bindService();
        }
        return isConnected;
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#refreshState()
     */
    @Override
    public void refreshState() {
        // Does nothing unless the start behavior is on. When connected, it re-announces the device
        // directly on the caller's thread instead of posting; otherwise it reconnects the saved
        // device.
        if (isStartBehaviorEnabled()) {
            if (isConnected()) {
                if (tvConnection != null) {
                    synchronized (this) {
                        for (TvEventListener listener : listeners) {
                            listener.onDeviceConnected(tvConnection.getDevice());
                        }
                    }
                }
            } else {
                connectSavedDevice();
            }
        }
    }
    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#stopPolling()
     */
    @Override
    public synchronized void stopPolling() {
        // Does nothing if no poll was ever scheduled. Otherwise the executor is shut down, and
        // later connects build a new one.
        if (pollTask != null) {
            pollTask.cancel(true);
            executor.shutdownNow();
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendTtxMix()
     */
    @Override
    public void sendTtxMix() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_TTX_MIX);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPreCh()
     */
    @Override
    public void sendPreCh() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_PRECH);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendInfo()
     */
    @Override
    public void sendInfo() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_INFO);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendInfoDelayed()
     */
    @Override
    public void sendInfoDelayed() {
        if (isConnected()) {
            // Uses InfoDelayTask, so INFO is sent about channelTimeout after the call.
            new InfoDelayTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_INFO);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendChannelList()
     */
    @Override
    public void sendChannelList() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_CH_LIST);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPowerOff()
     */
    @Override
    public void sendPowerOff() {
        if (isConnected()) {
            // After the key is sent, SendKeysTask.finish disconnects a network device.
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_POWEROFF);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only tells listeners that a search started. It does not schedule a reconnect.
        if ("connection_lost".equals(intent.getAction())) {
            synchronized (this) {
                for (TvEventListener listener : listeners) {
                    listener.onSearchStarted();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendMenu()
     */
    @Override
    public void sendMenu() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_MENU);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendGuide()
     */
    @Override
    public void sendGuide() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_GUIDE);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendEnter()
     */
    @Override
    public void sendEnter() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_ENTER);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendRss()
     */
    @Override
    public void sendRss() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_RSS);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendTools()
     */
    @Override
    public void sendTools() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_TOOLS);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendReturn()
     */
    @Override
    public void sendReturn() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_RETURN);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendExit()
     */
    @Override
    public void sendExit() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_EXIT);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendTurbo()
     */
    @Override
    public void sendTurbo() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_TURBO);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendWLink()
     */
    @Override
    public void sendWLink() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_W_LINK);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendPanelChannelDown()
     */
    @Override
    public void sendPanelChannelDown() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_PANNEL_CHDOWN);
        }
    }

    /* (non-Javadoc)
     * @see com.draviria.remode.service.RemoteController#sendTopMenu()
     */
    @Override
    public void sendTopMenu() {
        if (isConnected()) {
            new SendKeysTask().executeOn(BackgroundTask.executor, RemoteKey.KEY_TOPMENU);
        }
    }
}
