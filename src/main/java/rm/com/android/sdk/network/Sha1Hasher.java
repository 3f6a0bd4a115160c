package rm.com.android.sdk.network;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rm.com.android.sdk.util.ErrorReport;

public class Sha1Hasher {
    /**
     * Lowercase hex, two characters per byte with the high nibble first. For example, byte 0x3A
     * gives "3a", so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String toHex(byte[] input) {
        StringBuilder encodedString = new StringBuilder();
        for (byte b : input) {
            int halfbyte = (b >>> 4) & 0x0F;
            int halfCount = 0;
            do {
                encodedString.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                // The second pass emits the low nibble. halfCount makes the loop body run exactly
                // twice per byte.
                halfbyte = b & 0x0F;
            } while (halfCount++ < 1);
        }
        return encodedString.toString();
    }
    /**
     * Returns null for null input, or when SHA-1 or the charset is unavailable; those failures are
     * reported first.
     */
    public static String sha1(String input) {
        if (input == null) return null;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 gives one byte per char, but a surrogate pair becomes a single '?', so the
            // byte count is taken from the bytes themselves.
            byte[] bytes = input.getBytes("iso-8859-1");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] sha1hash = messageDigest.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("SHA1").build().sendInBackground();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("SHA1").build().sendInBackground();
        }
        return null;
    }
}
