/*
 * Encrypts and decrypts text with AES and passes the ciphertext as single-line Base64. The
 * one-argument encrypt and decrypt form a pair: both use a 32-byte key that localKey creates on
 * first use and keeps in AppSession.prefs, and both use the MD5 of that key as the IV. A value
 * encrypted on an install can therefore be read back there. The other encrypt forms take the
 * transformation, key and IV from the caller, and every encrypt ends in the private byte-array
 * form. Failures are logged and return an empty string rather than throwing.
 */
package app.auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers: stored passwords are encrypted with a key made once per install and kept in the
 * preferences; the other forms take the transformation, key and IV from the caller.
 */
public class CryptoUtil {

    /**
     * CBC needs a 16-byte IV, and the MD5 digests used as IVs here are always 16 bytes.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text) {
        byte[] key = localKey();
        // The IV is derived from the key in the same way decrypt derives it, which keeps the pair
        // in step.
        return encrypt(text, TRANSFORMATION, key, digest("MD5", key));
    }

    /**
     * Reverses encrypt(String): it decodes the Base64, decrypts with the install key and its MD5
     * IV, and reads the bytes as UTF-8.
     */
    public static String decrypt(String text) {
        try {
            byte[] key = localKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(digest("MD5", key)));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            AppSession.logError("CryptoUtil.decrypt", ex);
            // A changed key, bad Base64 or bad padding all end here, so a caller can't tell an
            // empty plaintext from a failure.
            return "";
        }
    }

    public static String encrypt(String text, String transformation, String key, String iv) {
        // The UTF-8 bytes are used unchanged, so the key must be 16, 24 or 32 bytes and the IV 16
        // bytes. Otherwise init throws and the result is "".
        return encrypt(text, transformation, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptForUrl(String text, String transformation, String key, String iv) {
        // Converts to the URL-safe Base64 alphabet and drops the padding; for example "ab+/cd=="
        // becomes "ab-_cd".
        return encrypt(text, transformation, key, iv).replace('+', '-').replace('/', '_').replace("=", "");
    }

    /**
     * Keys and IVs of any length: the key is the SHA-256 of the given key, the IV the MD5 of the
     * given IV.
     */
    public static String encryptWithKey(String text, String key, String iv) {
        // SHA-256 always gives 32 bytes, so this form is always AES-256.
        return encrypt(text, TRANSFORMATION, digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)),
                digest("MD5", iv.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encrypt(String text, String transformation, byte[] key, byte[] iv) {
        try {
            // PKCS7 and PKCS5 padding are the same for AES; not every provider knows the first name.
            Cipher cipher = Cipher.getInstance(transformation.replace("PKCS7Padding", "PKCS5Padding"));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // NO_WRAP puts the whole Base64 on one line, which is the same flag decrypt decodes
            // with.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ex) {
            AppSession.logError("CryptoUtil.encrypt", ex);
            return "";
        }
    }

    /**
     * The first call on an install finds no key, fills 32 random bytes, and saves them as Base64
     * under "LocalKey". Later calls decode that saved value. The returned bytes come from the
     * local string, so the caller has the new key even before apply() finishes writing.
     */
    private static byte[] localKey() {
        String key = AppSession.prefs.getString("LocalKey", "");
        if (key.equals("")) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            AppSession.prefs.edit().putString("LocalKey", key).apply();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /**
     * Wraps the checked exception as an unchecked one; MD5 and SHA-256 are algorithms every Java
     * platform must provide.
     */
    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
