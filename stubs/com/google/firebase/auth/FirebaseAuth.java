// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks). It
// knows one account, the stand-in backend's own, and signs it in.
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * E-mail/password sign-in against the stand-in backend's single account. The app's hidden
 * backend_auth and backend_auth_key strings encode exactly these values.
 */
public class FirebaseAuth {

    /** The stand-in backend's account. */
    public static final String ACCOUNT_EMAIL = "remote@backend.stub";
    public static final String ACCOUNT_PASSWORD = "stub-backend-2024";

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        if (!ACCOUNT_EMAIL.equals(email) || !ACCOUNT_PASSWORD.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        currentUser = new FirebaseUser(email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
