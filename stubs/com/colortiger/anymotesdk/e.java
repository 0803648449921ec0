// Stand-in for the AnyMote Home SDK's scan listener (OnScanListener, obfuscated as e): a(device)
// for each blaster found, a() when the scan has stopped.
package com.colortiger.anymotesdk;

public interface e {

    void a(a_2 device);

    void a();
}
