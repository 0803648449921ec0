/*
 * Maps a decimal digit from 0 to 9 to the numeric RemoteKey of the same value, so 7 gives KEY_7.
 */
package com.draviria.remode.util;

import com.draviria.remode.device.RemoteKey;

public final class DigitKeyMapper {

    /**
     * Any other value, including negatives and numbers such as 10, leaves remoteKey null, so
     * callers must pass single digits and handle a null result.
     */
    public static RemoteKey getKeyForDigit(int digit) {
        RemoteKey remoteKey = null;
        switch (digit) {
            case 0:
                remoteKey = RemoteKey.KEY_0;
                break;
            case 1:
                remoteKey = RemoteKey.KEY_1;
                break;
            case 2:
                remoteKey = RemoteKey.KEY_2;
                break;
            case 3:
                remoteKey = RemoteKey.KEY_3;
                break;
            case 4:
                remoteKey = RemoteKey.KEY_4;
                break;
            case 5:
                remoteKey = RemoteKey.KEY_5;
                break;
            case 6:
                remoteKey = RemoteKey.KEY_6;
                break;
            case 7:
                remoteKey = RemoteKey.KEY_7;
                break;
            case 8:
                remoteKey = RemoteKey.KEY_8;
                break;
            case 9:
                remoteKey = RemoteKey.KEY_9;
                break;
        }
        return remoteKey;
    }
}
