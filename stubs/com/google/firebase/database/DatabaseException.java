// Stand-in for the Firebase Realtime Database's com.google.firebase.database.DatabaseException (its
// real client half needs the Play services app on the phone and Google's servers, which this host
// lacks): thrown when a stored value does not map to the class asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
