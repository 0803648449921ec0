/*
 * Scrambles a string reversibly by XORing its bytes with a repeating secret and wrapping the
 * result in Base64. decode(encode(k, s), s) returns k when both sides use the same default
 * charset.
 */
package com.draviria.remode.billing;

import android.util.Base64;

public class XorCodec {
    public static String encode(String key, String secret) {
        byte[] keyBytes = key.getBytes();
        byte[] secretBytes = secret.getBytes();
        byte[] result = xorBytes(keyBytes, secretBytes);
        return toBase64(result);
    }

    private static String toBase64(byte[] value) {
        String encoded = Base64.encodeToString(value, Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks, and these are stripped so the encoded text stays on
        // one line.
        return encoded.replaceAll("\\s", "");
    }

    private static byte[] fromBase64(String value) {
        byte[] decoded = Base64.decode(value, Base64.DEFAULT);
        return decoded;
    }

    // XORs the data with the secret, repeating the secret as needed
    private static byte[] xorBytes(byte[] key, byte[] secret) {
        // The output is as long as the first array. An empty secret makes i % secret.length throw
        // ArithmeticException unless the data is empty too.
        byte[] output = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            output[i] = (byte) (key[i] ^ secret[i % secret.length]);
        }
        return output;
    }

    public static String decode(String base64Key, String secret) {
        byte[] decodedKey = fromBase64(base64Key);
        byte[] secretBytes = secret.getBytes();
        byte[] decoded = xorBytes(decodedKey, secretBytes);
        return new String(decoded);
    }
}
