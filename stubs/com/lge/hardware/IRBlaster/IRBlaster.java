// Stand-in for LG's IR blaster (LG QuickRemote SDK, part of LG firmware). Not supported here: there
// is no blaster to get.
package com.lge.hardware.IRBlaster;

import android.content.Context;

public class IRBlaster {

    private IRBlaster() {
    }

    /** No LG blaster here: null. */
    public static IRBlaster getIRBlaster(Context context, IRBlasterCallback callback) {
        return null;
    }

    public static boolean isSdkSupported(Context context) {
        return false;
    }

    public int sendIRPattern(int frequency, int[] pattern) {
        throw new UnsupportedOperationException("no LG IR blaster on this device");
    }
}
