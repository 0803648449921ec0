// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks).
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in; the app uses it as a type only.
 */
public interface AuthResult {
}
