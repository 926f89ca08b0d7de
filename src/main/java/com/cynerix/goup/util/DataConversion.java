/*
 * Static helpers that convert whole-number weights between pounds and kilograms, build
 * little-endian unsigned values from raw bytes, and render bytes as lowercase hex text.
 */
package com.cynerix.goup.util;

public class DataConversion {

    public static int weight_lbsTokg(int lbs) {
        // Divides by the pounds-per-kilogram factor and truncates toward zero, so 150 lbs gives
        // 68.04 and returns 68.
        return (int) (((double) lbs) / 2.20462262185);
    }

    public static int weight_kgTolbs(int kg) {
        return (int) (((double) kg) * 2.20462262185);
    }


    public static long getUnsigned_Data(byte b0, byte b1, byte b2, byte b3) {
        // b0 is least significant; b3 is widened to long before its shift so values of 0x80000000
        // and up stay positive.
        return (long) ((getUnsignedByte(b0) + (getUnsignedByte(b1) * 256)) + (getUnsignedByte(b2) * 256 * 256) + (((long) getUnsignedByte(b3)) * 256 * 256 * 256));
    }

    public static long getUnsigned_Data(byte b0, byte b1, byte b2) {
        return (((long) getUnsignedByte(b0)) + (getUnsignedByte(b1) * 256)) + (((long) getUnsignedByte(b2)) * 256 * 256);
    }

    public static int getUnsigned_Data(byte b0, byte b1) {
        // Bytes 0x34, 0x12 give 0x1234, which is 4660.
        return getUnsignedByte(b0) + (getUnsignedByte(b1) * 256);
    }

    public static int getUnsignedByte(byte b) {
        return b & 0xff;
    }

    public static long getUnsignedInt(int i) {
        return ((long) i) & 0xffffffffL;
    }

    public static int getUnsignedShort(short s) {
        return s & 0xffff;
    }

    public static char toHexChar(int i) {
        if (i < 0 || i > 9) {
            return (char) (i - 10 + 97);
        }
        return (char) (i + 48);
    }

    public static String byteToHex(byte b) {
        // b is sign-extended to int before the shift, so the mask of 15 is what keeps only the
        // high nibble; 0xAF gives "af".
        return new StringBuffer().append(toHexChar((b >>> 4) & 15)).append(toHexChar(b & 15)).toString();
    }

    public static String bytesToHex(byte[] array) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            output.append(byteToHex(array[i]));
        }
        return output.toString();
    }

}
