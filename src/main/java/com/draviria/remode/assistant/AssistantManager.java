/*
 * Registers this app in Firebase Realtime Database by claiming a four-digit pairing code, and
 * relays the stored registration status to device, user and state listeners. RegisterTask claims
 * the code in a transaction on a background thread, and onPostExecute then writes appID,
 * registerToken, timestamp and phrase under the user node for the app id. The manager itself
 * listens: the first added listener attaches it to the user node for a match id, and removing the
 * last one detaches it. Every snapshot or cancellation fans out to all three lists. Unregistering
 * trims or deletes that node and its match entries.
 */
package com.draviria.remode.assistant;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.RegistrationStatus;
import com.draviria.remode.util.AccountUtils;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.BackgroundTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AssistantManager implements AssistantController, ValueEventListener {
    private final Context context;
    private DatabaseReference databaseRef;

    /**
     * Device and user listeners share one database subscription; see addDeviceListener and
     * removeDeviceListener.
     */
    private List<DeviceRegistrationListener> deviceListeners;
    private List<UserRegistrationListener> userListeners;
    private List<RegistrationStateListener> stateListeners;

    public AssistantManager(Context context) {
        this.context = context;
        databaseRef = FirebaseDatabase.getInstance().getReference();
        deviceListeners = new ArrayList<>();
        userListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();
    }

    /**
     * Each device listener gets exactly one callback. Registered wins over started, and a null
     * status counts as unregistered; it comes from a missing node, a cancelled subscription or a
     * failed claim.
     */
    private void notifyDeviceListeners(RegistrationStatus registrationStatus) {
        if (registrationStatus != null) {
            for (DeviceRegistrationListener listener : deviceListeners) {
                if (registrationStatus.isDeviceRegistered()) {
                    listener.onDeviceRegistered();
                } else if (registrationStatus.isRegistrationStarted()) {
                    listener.onRegistrationStarted(registrationStatus.phrase);
                } else {
                    listener.onDeviceUnregistered();
                }
            }
        } else {
            for (DeviceRegistrationListener listener : deviceListeners) {
                listener.onDeviceUnregistered();
            }
        }
    }

    /**
     * Uses the same precedence as the device side but checks the user flag instead, and the
     * started callback gets no phrase.
     */
    private void notifyUserListeners(RegistrationStatus registrationStatus) {
        if (registrationStatus != null) {
            for (UserRegistrationListener listener : userListeners) {
                if (registrationStatus.isUserRegistered()) {
                    listener.onUserRegistered();
                } else if (registrationStatus.isRegistrationStarted()) {
                    listener.onUserRegistrationStarted();
                } else {
                    listener.onUserUnregistered();
                }
            }
        } else {
            for (UserRegistrationListener listener : userListeners) {
                listener.onUserUnregistered();
            }
        }
    }

    /**
     * State listeners get the raw status unchanged. A null status becomes a reset rather than a
     * callback with null.
     */
    private void notifyStateListeners(RegistrationStatus registrationStatus) {
        if (registrationStatus != null) {
            for (RegistrationStateListener listener : stateListeners) {
                listener.onStateChanged(registrationStatus);
            }
        } else {
            for (RegistrationStateListener listener : stateListeners) {
                listener.onStateReset();
            }
        }
    }

    /**
     * Queries the match node for children whose value equals matchId and deletes each one, so
     * every code claimed for that id is removed, not just the latest. A failed query is ignored.
     */
    private void removeMatchEntries(String matchId) {
        DatabaseReference matchRef = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_MATCH.getDataName());
        matchRef.orderByValue().equalTo(matchId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        ds.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void addDeviceListener(DeviceRegistrationListener listener, String matchId) {
        // Only the first listener of either kind attaches this manager to the user node for
        // matchId. Later listeners just join the list, and duplicates are skipped.
        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            deviceListeners.add(listener);
            databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId).addValueEventListener(this);
        } else if (!deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    @Override
    public void addUserListener(UserRegistrationListener listener, String matchId) {
        // Mirrors addDeviceListener. The subscription is shared, so a user listener added while
        // device listeners exist reuses it.
        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            userListeners.add(listener);
            databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId).addValueEventListener(this);
        } else if (!userListeners.contains(listener)) {
            userListeners.add(listener);
        }
    }

    @Override
    public void startRegistration(String appId) {
        // A null code makes RegisterTask generate random codes, with up to three attempts.
        new RegisterTask(null, appId).execute();
    }

    @Override
    public void register(String matchId, String appId) {
        // The id is trimmed and lower-cased before AccountUtils.md5Hex, so " AbC " and "abc" give
        // the same value. An empty id is left as is, and RegisterTask then generates a code
        // instead.
        if (!TextUtils.isEmpty(matchId)) {
            matchId = AccountUtils.md5Hex(matchId.trim().toLowerCase());
        }

        new RegisterTask(matchId, appId).execute();
    }

    @Override
    public boolean isEnabled() {
        // Defaults to true when the setting has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(context.getString(R.string.settings_key_assistant), true);
    }

    @Override
    public void removeDeviceListener(DeviceRegistrationListener listener, String matchId) {
        // The subscription is dropped only once both lists are empty, since both kinds share it.
        // matchId must be the one used when the listener was added, or a different node is
        // detached.
        deviceListeners.remove(listener);
        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId).removeEventListener(this);
        }
    }

    @Override
    public void removeUserListener(UserRegistrationListener listener, String matchId) {
        userListeners.remove(listener);
        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId).removeEventListener(this);
        }
    }

    @Override
    public void saveRegisterToken(final String token) {
        final String appId = AppUtils.getOrCreateAppId(context);
        DatabaseReference userRef = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(appId);
        // Updates only a node that already has children, so a token refresh never creates a record
        // for an app that has not registered. Failures are ignored.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                    dataSnapshot.getRef().child("registerToken").setValue(token);
                    dataSnapshot.getRef().child("timestamp").setValue(System.currentTimeMillis());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void unregisterUser(final String matchId) {
        DatabaseReference userRef = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A registered user keeps its node and only loses phrase and assistantID;
                // otherwise the whole node is deleted. Match entries are removed in every case,
                // even when the node is missing.
                RegistrationStatus registrationStatus = dataSnapshot.getValue(RegistrationStatus.class);
                if (registrationStatus != null) {
                    if (!registrationStatus.isUserRegistered()) {
                        dataSnapshot.getRef().removeValue();
                    } else {
                        dataSnapshot.getRef().child("phrase").removeValue();
                        dataSnapshot.getRef().child("assistantID").removeValue();
                    }
                }

                removeMatchEntries(matchId);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void unregisterDevice(final String matchId) {
        DatabaseReference userRef = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(matchId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Mirror of unregisterUser for the device side: a registered device keeps its node
                // but loses phrase and userID.
                RegistrationStatus registrationStatus = dataSnapshot.getValue(RegistrationStatus.class);
                if (registrationStatus != null) {
                    if (!registrationStatus.isDeviceRegistered()) {
                        dataSnapshot.getRef().removeValue();
                    } else {
                        dataSnapshot.getRef().child("phrase").removeValue();
                        dataSnapshot.getRef().child("userID").removeValue();
                    }
                }

                removeMatchEntries(matchId);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled subscription is reported as if no status existed: devices and users become
        // unregistered and state is reset.
        notifyDeviceListeners(null);
        notifyUserListeners(null);
        notifyStateListeners(null);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Every change to the watched node goes to all three lists. A deleted node yields null and
        // so triggers the unregistered callbacks.
        RegistrationStatus registrationStatus = dataSnapshot.getValue(RegistrationStatus.class);
        notifyDeviceListeners(registrationStatus);
        notifyUserListeners(registrationStatus);
        notifyStateListeners(registrationStatus);
    }

    /**
     * Claims a pairing code off the main thread, then publishes the registration when it
     * completes.
     */
    private class RegisterTask extends BackgroundTask<Void, Void, String> {
        /**
         * code starts as the given code or null. claimedCode is set inside the transaction and
         * read after the latch, and onComplete clears it for any claim that was not committed.
         */
        private String code;
        private String appId;
        private String claimedCode;

        private RegisterTask(String code, String appId) {
            this.code = code;
            this.appId = appId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A generated code gets several attempts to find a free slot, a given one only one
            int tries = TextUtils.isEmpty(code) ? 3 : 1;
            while (tries-- > 0) {
                if (TextUtils.isEmpty(code)) {
                    SecureRandom r = new SecureRandom();
                    // nextInt(9000) yields 0 to 8999, so the code runs from 1000 to 9999 and %04d
                    // always gives four digits; for example, 0 becomes 1000.
                    int value = r.nextInt(9000) + 1000;
                    code = String.format("%04d", value);
                }

                // The transaction completes asynchronously. The latch lets this background thread
                // wait for onComplete before it reads claimedCode.
                final CountDownLatch latch = new CountDownLatch(1);
                DatabaseReference matchRef = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_MATCH.getDataName());
                matchRef.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // The handler may run again on fresher data, so a claim from an earlier
                        // run does not count.
                        claimedCode = null;
                        // A claim is written only when the match node already has a child keyed
                        // "1". Without it the transaction commits unchanged, claimedCode stays
                        // null and the attempt fails.
                        if (mutableData.hasChild("1")) {
                            if (mutableData.hasChild(code)) {
                                // A taken code is cleared so the next attempt draws a new one. For
                                // a given code this was the only attempt, so the task returns
                                // null.
                                code = null;
                                return Transaction.abort();
                            }

                            try {
                                // An exception from setValue is swallowed and leaves claimedCode
                                // null, which counts as a failed attempt.
                                mutableData.child(code).setValue(appId);
                                claimedCode = code;
                            } catch (Exception ignored) {
                            }
                        }

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // A claim that was not committed is no claim.
                        if (!committed) {
                            claimedCode = null;
                        }
                        latch.countDown();
                    }
                });

                try {
                    // Waits at most ten seconds for onComplete. An interrupt is ignored, and the
                    // result is judged from claimedCode as it stands.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }

                if (!TextUtils.isEmpty(claimedCode)) {
                    return claimedCode;
                }

                // Stops retrying once the task reports cancellation, returning null.
                if (isCancelled()) {
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String phrase) {
            if (!TextUtils.isEmpty(phrase)) {
                // Runs after a successful claim. These writes create or update the user node for
                // appId, which fires onDataChange for any listener subscribed to that id.
                String fcmToken = FirebaseInstanceId.getInstance().getToken();
                DatabaseReference db = databaseRef.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(appId);
                db.child("appID").setValue(appId);
                db.child("registerToken").setValue(fcmToken);
                db.child("timestamp").setValue(System.currentTimeMillis());
                db.child("phrase").setValue(phrase);
            } else {
                // A failed claim is reported like a missing status, so every listener falls back
                // to unregistered or reset.
                notifyDeviceListeners(null);
                notifyUserListeners(null);
                notifyStateListeners(null);
            }
        }
    }
}
