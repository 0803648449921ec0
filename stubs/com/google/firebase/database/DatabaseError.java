// Stand-in for the Firebase Realtime Database's com.google.firebase.database.DatabaseError (its
// real client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.firebase.database;

/**
 * Why a read or transaction failed; the in-memory database only reports a transaction whose
 * handler threw.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
