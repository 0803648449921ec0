// Stand-in for the Firebase Realtime Database's com.google.firebase.database.ValueEventListener
// (its real client half needs the Play services app on the phone and Google's servers, which this
// host lacks).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
