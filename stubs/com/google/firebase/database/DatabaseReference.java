// Stand-in for the Firebase Realtime Database's com.google.firebase.database.DatabaseReference (its
// real client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * A location in the in-memory database. Writes apply at once and notify the listeners whose data
 * changed.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, false);
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Nodes.append(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        database.write(path, Nodes.normalize(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        database.runTransaction(this, handler);
    }
}
