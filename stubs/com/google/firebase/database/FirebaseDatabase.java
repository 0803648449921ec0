// Stand-in for the Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase (its
// real client half needs the Play services app on the phone and Google's servers, which this host
// lacks): a working in-memory tree, seeded at first use from stubs/firebase-seed.json (the folder
// is the system property "stubs.dir", default "stubs").
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the data and the value listeners. A listener is called with the current data when added
 * and again whenever the data it sees changes. As with the real database, callbacks are posted to
 * the main thread, so they run after the caller's code, never within the call.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object seen;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(Nodes.normalize(loadSeed()));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    private static Object loadSeed() {
        File seed = new File(System.getProperty("stubs.dir", "stubs"), "firebase-seed.json");
        try {
            return fromJson(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Without a seed the database starts empty.
            return null;
        }
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private DataSnapshot snapshot(Query query) {
        return new DataSnapshot(query.getReference(), query.apply(Nodes.get(root, query.path)));
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        DataSnapshot snapshot;
        synchronized (this) {
            snapshot = snapshot(query);
            if (!once) {
                Registration registration = new Registration(query, listener);
                registration.seen = Nodes.get(root, query.path);
                registrations.add(registration);
            }
        }
        // No read in this stub can fail, so onCancelled is never called; the real database calls
        // it when security rules deny the read.
        deliver(listener, snapshot);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                it.remove();
            }
        }
    }

    void write(List<String> path, Object value) {
        List<Object[]> events;
        synchronized (this) {
            root = Nodes.set(root, path, value);
            events = changedRegistrations();
        }
        for (Object[] event : events) {
            deliver((ValueEventListener) event[0], (DataSnapshot) event[1]);
        }
    }

    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot current;
        List<Object[]> events = new ArrayList<>();
        synchronized (this) {
            MutableData data = new MutableData(Nodes.get(root, ref.path));
            try {
                // doTransaction runs exactly once, on the stored data; the real database may call
                // it more than once, first with locally cached data and again after the server
                // answers.
                Transaction.Result result = handler.doTransaction(data);
                if (result.isSuccess()) {
                    root = Nodes.set(root, ref.path, Nodes.normalize(result.getData().getNode()));
                    committed = true;
                    events = changedRegistrations();
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(String.valueOf(e));
            }
            current = snapshot(ref);
        }
        for (Object[] event : events) {
            deliver((ValueEventListener) event[0], (DataSnapshot) event[1]);
        }
        // onComplete runs at once on the calling thread, after the change callbacks have only been
        // posted. The real database delivers onComplete on the main thread.
        handler.onComplete(error, committed, current);
    }

    /** The listeners whose location changed, each with its new data; called holding the lock. */
    private List<Object[]> changedRegistrations() {
        List<Object[]> events = new ArrayList<>();
        for (Registration registration : new ArrayList<>(registrations)) {
            Object now = Nodes.get(root, registration.query.path);
            if (now == null ? registration.seen != null : !now.equals(registration.seen)) {
                registration.seen = now;
                events.add(new Object[]{registration.listener, snapshot(registration.query)});
            }
        }
        return events;
    }

    private static void deliver(final ValueEventListener listener, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
