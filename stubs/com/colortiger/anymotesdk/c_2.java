// Stand-in for the AnyMote Home SDK's connection listener (OnConnectionChangeListener, obfuscated
// as c_2): e() connected, g() disconnected, a(state) any other connection state.
package com.colortiger.anymotesdk;

public interface c_2 {

    /** Connection states other than connected and disconnected. */
    enum a {
    }

    void a(a state);

    void e();

    void g();
}
