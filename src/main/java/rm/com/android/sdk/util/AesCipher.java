/*
 * Encrypts and decrypts strings for the ad server, producing and expecting Base64 of a 16-byte IV
 * followed by the cipher text. The key is rebuilt on each call from the media id in AdRequest, so
 * both directions need AdRequest to hold a media id. Any failure, including a null id or input too
 * short for an IV, sends an error report in the background and returns null.
 */
package rm.com.android.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rm.com.android.sdk.request.AdRequest;

/**
 * Body encryption for the ad server: AES in CBC mode with a key taken from the SHA-256 of the media
 * id. The random IV goes in front of the cipher text and the whole is sent as Base64.
 */
public class AesCipher {
    public static boolean enabled = false;
    /**
     * Names the scheme encrypt and decrypt use: a 128-bit key in CBC mode.
     */
    public static String mode = "aes-128-cbc";

    public String encrypt(String plain) {
        try {
            // A fresh 16-byte IV, one AES block, for each message, so equal plain texts give
            // different outputs.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the IV and leaves room after it; e.g. a 20-byte body pads to 32, giving
            // 16 + 32 = 48 bytes.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // NO_WRAP keeps the Base64 on a single line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            new ErrorReport.ErrorReportBuilder(e).setLocation("encrypt").build().sendInBackground();
            return null;
        }
    }

    public String decrypt(String encoded) {
        try {
            byte[] in = Base64.decode(encoded, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are read back as the IV, matching the layout encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            // Everything after the IV is the cipher text.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            new ErrorReport.ErrorReportBuilder(e).setLocation("decrypt").build().sendInBackground();
            return null;
        }
    }

    private SecretKeySpec key() throws Exception {
        String mediaId = AdRequest.getInstance().getMediaId();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(mediaId.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the 32 digest bytes, giving the 128-bit AES key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
