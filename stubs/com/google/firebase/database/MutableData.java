// Stand-in for the Firebase Realtime Database's com.google.firebase.database.MutableData (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The data a transaction handler reads and changes: a copy of the location, written back only if
 * the handler returns success.
 */
public class MutableData {

    /** holder[0] is the node of the whole transaction; children share it. */
    private final Object[] holder;
    private final List<String> path;

    MutableData(Object value) {
        this(new Object[]{Nodes.normalize(value)}, new ArrayList<String>());
    }

    private MutableData(Object[] holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    public MutableData child(String pathString) {
        return new MutableData(holder, Nodes.append(path, pathString));
    }

    public boolean hasChild(String pathString) {
        return Nodes.get(holder[0], Nodes.append(path, pathString)) != null;
    }

    public Object getValue() {
        return Nodes.get(holder[0], path);
    }

    public void setValue(Object value) {
        holder[0] = Nodes.set(holder[0], path, Nodes.normalize(value));
    }

    Object getNode() {
        return holder[0];
    }
}
