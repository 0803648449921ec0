/*
 * Receives the outcome of each IR config download for its device type, and every change to the
 * app-wide download total read from the database.
 */
package com.draviria.remode.data;

import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.device.DeviceType;

public interface DownloadListener {

    void onDownloadFailed(DeviceType deviceType);

    void onDownloadSucceeded(DeviceType deviceType, DeviceProfile configProfile);

    void onDownloadCountChanged(Integer count);
}
