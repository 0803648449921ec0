/*
 * Reports whether a remote config fetch, and its activation, succeeded.
 */
package com.draviria.remode.data;

public interface FetchCallback {

    void onSuccess();

    void onFailure();
}
