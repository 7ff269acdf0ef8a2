/*
 * Returns the platform's default trust managers. Passing a null KeyStore to init makes the factory
 * load the system's default root store. On a security error it logs and returns null, which
 * callers must check before use.
 */
package app.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for SDK 24 and up: the platform's own, which check certificate chains against
 * the trusted roots of the system.
 */
public class ModernTrustManager implements TrustManager {

    public TrustManager[] getManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException ex) {
            AppSession.logError("ModernTrustManager.getManagers", ex);
            return null;
        }
    }
}
