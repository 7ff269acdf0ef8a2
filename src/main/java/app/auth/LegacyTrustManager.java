package app.auth;

/**
 * Trust managers below SDK 24: the same platform roots as ModernTrustManager.
 */
public class LegacyTrustManager extends ModernTrustManager {
}
