/*
 * Receives the result of one runtime permission request, identified by request code.
 */
package com.draviria.remode.permission;

public interface PermissionCallback {

    void onGranted(int requestCode);
    void onDenied(int requestCode);
}
