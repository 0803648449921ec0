// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks).
package com.google.firebase.auth;

/**
 * The signed-in account; the app only checks whether there is one.
 */
public class FirebaseUser {

    final String email;

    FirebaseUser(String email) {
        this.email = email;
    }
}
