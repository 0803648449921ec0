// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in; the app uses it as a type only.
 */
public interface AuthResult {
}
