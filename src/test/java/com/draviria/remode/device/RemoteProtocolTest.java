package com.draviria.remode.device;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy remote protocol's strings: a 16-bit little-endian length, then the text. */
@RunWith(RobolectricTestRunner.class)
public class RemoteProtocolTest {

    @Test
    public void legacyFramesCarryTheKeyNameAndTheHandshakeFields() throws Exception {
        assertEquals("\0\0\0\u000c\0S0VZX1ZPTFVQ",
                RemoteProtocol.encodeKey(RemoteKey.KEY_VOLUP, Base64.NO_WRAP));
        assertEquals("\u0001\0\u0005\0aGk=\n", RemoteProtocol.encodeText("hi"));
        // a long text: 200 letters are 272 chars of Base64 with its line breaks
        assertEquals("\u0001\0\u0010\u0001", RemoteProtocol.encodeText("a".repeat(200)).substring(0, 4));
        // the handshake: 'd', then IP, name (the Wi-Fi MAC, none here) and application name
        assertEquals("d\0\r\0MTI3LjAuMC4x\n\0\0\r\0QVBQTkFNRQ==\n",
                RemoteProtocol.encodeDevice("127.0.0.1", "", "APPNAME"));
    }
}
