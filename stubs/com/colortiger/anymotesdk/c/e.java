// Stand-in for the AnyMote Home SDK's log settings (obfuscated as c.e): a_3 switches debug logging.
package com.colortiger.anymotesdk.c;

public class e {

    public static boolean a_3;
}
