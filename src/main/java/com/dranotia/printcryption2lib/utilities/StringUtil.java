/*
 * Helpers that turn byte arrays into lowercase hex (plain or colon-separated), parse hex back into
 * bytes, and join string arrays with spaces. The hex encoders share HEX_ARRAY and index it by the
 * high and low nibble of each byte.
 */
package com.dranotia.printcryption2lib.utilities;

public class StringUtil {
    final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static String printableString(String[] arr) {
        StringBuilder buf = new StringBuilder();
        for (String s : arr) {
            // Every element, including the last, is followed by a space, so {"a","b"} gives "a b
            // ".
            buf.append(s).append(" ");
        }
        return buf.toString();
    }

    public static String bytesToHexString(byte[] bytes, final int offset, final int len) {
        // The length is clamped to the bytes after offset, so len may run past the end: 4 bytes
        // with offset 1 and len 10 give 3 bytes and 6 chars.
        int byte_len = Math.min(len, bytes.length - offset);
        char[] hexChars = new char[byte_len * 2];
        for (int j = 0; j < byte_len; j++) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as ff.
            int v = bytes[j + offset] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytesToHexString(final byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }

    public static byte[] hexStringToByteArray(String s) {
        s = s.trim();
        if (s.length() % 2 != 0) //pad with leading 0 if odd number of characters
            s = "0" + s;
        int len = s.length();
        byte[] data = new byte[len/2];
        // Each pair lands at index i/2, so walking backwards still keeps the byte order. After
        // padding, "abc" parses as 0x0a, 0xbc.
        for (int i = len-2; i >= 0; i-=2) {
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String bytesToHexColonSeparatedString(final byte[] bytes) {
        StringBuilder sbuf = new StringBuilder();
        char[] hexChars = new char[2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[0] = HEX_ARRAY[v >>> 4];
            hexChars[1] = HEX_ARRAY[v & 0x0F];

            sbuf.append(hexChars);
            // The separator is skipped after the last byte, so {0x0a, 0xff} gives "0a:ff".
            if( j < bytes.length - 1){
                sbuf.append(":");
            }
        }
        return sbuf.toString();
    }
}
