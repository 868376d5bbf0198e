// Stand-in for the device SDK sample kit's hex helper: a small working replacement used here under
// Robolectric; not the vendor's code.
package com.gizwits.opensource.appkit.utils;

public class HexStrUtils {

    /** Hex pairs to bytes; spaces are ignored, either case is read. Null or empty gives an empty array. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return new byte[0];
        }
        String hex = hexString.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Bytes to lowercase hex pairs without separators; null gives null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The hex pairs of a hex string separated by single spaces, e.g. "0a1b" gives "0a 1b". */
    public static String splitBytesString(String hexString) {
        if (hexString == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hexString.length(); i += 2) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(hexString, i, Math.min(i + 2, hexString.length()));
        }
        return sb.toString();
    }
}
