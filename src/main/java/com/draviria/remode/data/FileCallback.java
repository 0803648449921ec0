/*
 * Receives a downloaded file's contents with its source name, or a failure with no detail.
 */
package com.draviria.remode.data;

public interface FileCallback<T> {

    void onSuccess(String filename, T result);

    void onFailure();
}
