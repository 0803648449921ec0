/*
 * Runs single runtime permission requests through one lazily created shared instance and keeps
 * each pending callback under its request code. The hosting Activity must forward its
 * onRequestPermissionsResult here, which fires the stored callback once and removes it.
 */
package com.draviria.remode.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public class PermissionManager {

    private SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    private static PermissionManager instance;

    private PermissionManager() {}

    public static PermissionManager getInstance() {

        if (instance == null)
            instance = new PermissionManager();
        return instance;

    }

    public void requestPermission(Activity activity, String permission, int requestCode, PermissionCallback callback) {

        if (callback == null)
            return;

        // Below API 23, or when the permission is already granted, the callback fires at once and
        // nothing is stored.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED))
            callback.onGranted(requestCode);
        else
        {
            // A second pending request with the same code replaces the first callback, which then
            // never hears back.
            callbacks.put(requestCode, callback);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        PermissionCallback callback = callbacks.get(requestCode);
        if (callback != null) {

            // Only the first result is read; an empty array, as when the request is cancelled,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callback.onGranted(requestCode);
            else
                callback.onDenied(requestCode);

            callbacks.remove(requestCode);
            // True tells the caller the code was handled here; false means no pending callback
            // matched.
            return true;
        }
        else
            return false;
    }
}
