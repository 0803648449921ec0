// Stand-in for the AnyMote Home SDK's manager (AnyMoteManager, obfuscated as b_2). There is no
// Bluetooth here: a scan finds the one stand-in blaster, NAME at ADDRESS, on a background thread
// and then stops.
package com.colortiger.anymotesdk;

import android.content.Context;

public class b_2 {
    public static final String NAME = "AnyMote Home";
    public static final String ADDRESS = "A0:E6:F8:00:00:01";

    private static b_2 instance;

    private volatile Thread scan;

    /** getInstance; does nothing else. */
    public static synchronized b_2 a(Context context) {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** startAnyMoteScan */
    public void a(final e listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (scan == Thread.currentThread()) {
                    listener.a(new a_2(NAME, ADDRESS));
                }
                listener.a();
            }
        }, "anymote-scan");
        scan = thread;
        thread.start();
    }

    /** stopAnyMoteScan */
    public void b() {
        scan = null;
    }
}
