package jp.co.draratro.DigitalPaperAppForMobile.util;

/**
 * Provides Base64 encoding/decoding.
 */
public final class Base64Helper {

    /**
     * Encodes the byte array to a Base64 string without line breaks.
     *
     * @param input The byte array
     * @return The Base64 string
     */
    public static String encode(byte[] input) {
        // NO_WRAP keeps the output on one line; decode uses the same flag, so encode output
        // round-trips.
        return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes the Base64 string into a byte array.
     *
     * @param input The Base64 string
     * @return The byte array
     */
    public static byte[] decode(String input) {
        return android.util.Base64.decode(input, android.util.Base64.NO_WRAP);
    }
}
