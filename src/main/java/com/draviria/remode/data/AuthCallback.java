/*
 * Callback for sign-in and user checks, carrying success, failure or a boolean answer.
 */
package com.draviria.remode.data;

public interface AuthCallback {

    void onSuccess();

    void onResult(boolean result);

    void onFailure();
}
