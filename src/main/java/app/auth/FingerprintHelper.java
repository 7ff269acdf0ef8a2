/*
 * Wraps Android's FingerprintManager to run a fingerprint prompt and pass its outcomes to an
 * AuthCallback. authenticate drives the flow: generateKey2 creates an AES/CBC/PKCS7 key in the
 * Android keystore that needs user authentication, initCipher2 reads that key back by the same
 * alias and opens a cipher for encryption, and the cipher is wrapped in a CryptoObject for the
 * scan. The framework then calls the four AuthenticationCallback overrides, which forward to the
 * callback with the message text turned into a String. cancel stops a running scan through the
 * CancellationSignal stored by the last authenticate call.
 */
package app.auth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
    private Context context = null;
    private  AuthCallback callback;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    private SecretKey secretKey;
    private FingerprintManager.CryptoObject cryptoObject;
    private boolean authenticated = false;

    /**
     * Only stores the collaborators; no keystore work happens until authenticate is called.
     */
    @SuppressLint("StaticFieldLeak")
    public FingerprintHelper(Context context, AuthCallback callback, FingerprintManager fingerprintManager, KeyguardManager keyguardManager){
        super();
        try {
            this.context = context;
            this.callback = callback;
            this.fingerprintManager = fingerprintManager;
            this.keyguardManager = keyguardManager;
        } catch (Exception ex) {
            AppSession.logError("FingerprintHelper", ex);
        }
    }

    /**
     * Each step sits in its own try so that one failure is logged and the later steps still run;
     * the null check before generation skips key creation when either the keystore or the
     * generator could not be obtained.
     */
    private void generateKey2() {
        try {
            if(keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            }
        } catch (Exception ex) {
            AppSession.logError("generateKey(KeyStore.getInstance)", ex);
        }
        try {
            if(keyGenerator == null) {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
        } catch(NoSuchAlgorithmException | NoSuchProviderException ex) {
            AppSession.logError("generateKey(KeyGenerator.getInstance)", new RuntimeException("Failed to get KeyGenerator instance", ex));
        }
        try {
            if (keyStore != null && keyGenerator != null) {
                // The Android keystore must be loaded, with a null parameter, before its entries
                // can be used.
                keyStore.load(null);

                // The alias must match the one initCipher2 reads, and the block mode and padding
                // must match the cipher transformation there, or cipher.init rejects the key.
                keyGenerator.init(new KeyGenParameterSpec.Builder("eFin.Fingerprint.Helper",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

                // Runs on every authenticate call, so a fresh key replaces the entry under the
                // same alias each time.
                secretKey = keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            AppSession.logError("generateKey(KeyStore.generateKey)", new RuntimeException(exc));
        }
    }

    /**
     * Returns true only when the key was read and the cipher was set up for encryption; on false,
     * authenticate keeps whatever cryptoObject it already had.
     */
    private boolean initCipher2(){
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            AppSession.logError("initCipher(getInstance)", ex);
        }

        try {
            keyStore.load(null);
            // A null password is used because Android keystore entries are not protected by one.
            secretKey = (SecretKey) keyStore.getKey("eFin.Fingerprint.Helper", null);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return true;
        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException e) {
            AppSession.logError("initCipher(init)", e);
            return false;
        }
    }

    /**
     * Always false below API 23, where FingerprintManager does not exist, and also false when the
     * call throws.
     */
    public boolean hasEnrolledFingerprints(){
        boolean result = false;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = fingerprintManager.hasEnrolledFingerprints();
            }
        } catch (Exception ex) {
            AppSession.logError("hasEnrolledFingerprints", ex);
        }
        return result;
    }

    /**
     * Reports only whether the sensor hardware exists, not whether any finger is enrolled; false
     * below API 23 or on error.
     */
    public boolean isFingerprintSupported(){
        boolean result = false;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = fingerprintManager.isHardwareDetected();
            }
        } catch (Exception ex) {
            AppSession.logError("isFingerprintSupported", ex);
        }
        return result;
    }

    /**
     * Checks the USE_FINGERPRINT permission the scan needs; any exception is logged and counts as
     * not granted.
     */
    public boolean isPermissionGranted(){
        boolean result = false;
        try {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } catch (Exception ex) {
            AppSession.logError("isPermissionGranted", ex);
        }
        return result;
    }

    /**
     * Order matters: the key must exist before the cipher reads it, and the cipher must be ready
     * before it is wrapped. The signal is created before the permission check, so cancel has
     * something to act on even when the method returns early.
     */
    public void authenticate(){
        generateKey2();
        if(initCipher2()) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }

        cancellationSignal = new CancellationSignal();

        if(!isPermissionGranted()){
            return;
        }

        // Flags are 0, and a null handler lets the framework deliver the callbacks on its default
        // looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Clearing the field makes repeated calls do nothing until the next authenticate creates a new
     * signal.
     */
    public void cancel(){
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Passes error codes through unchanged, so the receiver decides which ones to show.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        if(callback != null) {
            callback.onError(errMsgId, errString.toString());
        }
    }

    /**
     * Called when a finger was read but not recognised; the scan stays active, unlike after an
     * error.
     */
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if(callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        if(callback != null) {
            callback.onHelp(helpMsgId, helpString.toString());
        }
    }

    /**
     * Sets authenticated before notifying, so the flag is already true while the callback runs.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        authenticated = true;
        if(callback != null) {
            callback.onSucceeded(result);
        }
    }

    /**
     * Implemented by the caller to receive the four scan outcomes as plain Strings.
     */
    public interface AuthCallback {
        void onError(int errMsgId, String errString);
        void onFailed();
        void onHelp(int helpMsgId, String helpString);
        void onSucceeded(FingerprintManager.AuthenticationResult result);
    }
}
