package net.obdefen.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /**
     * True when the text is one or more ASCII digits. An empty text is not a number.
     */
    public static boolean isNumber(String str) {
        // matches needs the whole text to fit, so "12a" is false.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * Trims ASCII white space and the ideographic space (U+3000) from both ends.
     */
    public static String trimUni(String str) {
        return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
    }

    /**
     * The password as the server stores it: SHA-256 of its UTF-8 bytes in lower-case hex.
     */
    public static String encryptionPassword(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two hex digits, so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
