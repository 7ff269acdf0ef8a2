/*
 * Opens HTTP and HTTPS connections for the app and reads GET responses from them. A TLS context is
 * built once from a trust manager picked by API level, then installed as the process-wide default
 * socket factory with a hostname verifier that accepts only hosts in AppSession.hostNames that
 * also pass the platform check. Each open call reinstalls those defaults before opening the URL.
 * openConnection2, readResponse and disconnect each pick the HTTPS or plain path by the URL scheme
 * or the connection type. Reading returns an HttpResult holding the status, the message and, for a
 * 200 only, the body.
 */
package app.format;

import android.webkit.URLUtil;

import app.auth.AppSession;
import app.auth.LegacyTrustManager;
import app.auth.ModernTrustManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Used only through its static members; the protected constructor below exists only to satisfy the
 * superclass.
 */
public class ConnectionHelper extends SSLSocketFactory {

    /**
     * Cached across calls and filled by getSslContext on its first use.
     */
    private static SSLContext sslContext = null;
    /**
     * Chosen once by getTrustManager; its concrete type must match the cast in getTrustManagers,
     * which tests the same API level.
     */
    private static TrustManager trustManager = null;
    /**
     * Captured when the class loads, before disableCertificateChecking replaces the default, so
     * the installed lambda delegates to the platform verifier and not to itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static SSLContext getSslContext() {
        if (sslContext == null) {
            try {
                 sslContext = SSLContext.getInstance("TLS");
                 // Null key managers means no client certificate is offered; server trust comes
                 // from getTrustManagers, with a new SecureRandom as the entropy source.
                 sslContext.init(null, getTrustManagers(), new SecureRandom());
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {

                // The error is only logged, and the method goes on to return whatever the field
                // holds.
                AppSession.logError( "createSSLContext", ex);
            }
        }
        return sslContext;
    }

    public static TrustManager getTrustManager() {
        if (trustManager == null) {
            // API level 24 is the switch point, and getTrustManagers repeats the same test so its
            // cast matches the object created here.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                trustManager = new ModernTrustManager();
            } else {
                trustManager = new LegacyTrustManager();
            }
        }
        return trustManager;
    }

    // --------------------------------------------------------------------------------
    // disableSSLCertificateChecking
    // --------------------------------------------------------------------------------
    public static void disableCertificateChecking() {
        try {
            try  {
                // Asks Google Play services to update the security provider. This needs
                // AppSession.mainActivity to be set, and any failure from Play services is logged
                // without stopping the socket factory setup below.
                ProviderInstaller.installIfNeeded(AppSession.mainActivity.getApplicationContext());

            } catch (GooglePlayServicesNotAvailableException e) {
                AppSession.logError("disableSSLCertificateChecking:GooglePlayServicesNotAvailableException", e);
            } catch (GooglePlayServicesRepairableException e) {
                AppSession.logError("disableSSLCertificateChecking:GooglePlayServicesRepairableException", e);
            }

            // This is process-wide: it affects every HttpsURLConnection opened afterwards in the
            // app, not only the ones made here.
            HttpsURLConnection.setDefaultSSLSocketFactory(getSslContext().getSocketFactory());
            // Only hosts on the known list whose certificate matches their name pass verification
            HttpsURLConnection.setDefaultHostnameVerifier((String arg0, SSLSession arg1) -> {
                // The membership test runs first, so an unlisted host is rejected without calling
                // the platform verifier.
                return AppSession.hostNames.contains(arg0) && platformHostnameVerifier.verify(arg0, arg1);
            });

        } catch (Exception ex) { 
            // Any failure leaves the previous defaults in place and is only logged.
            AppSession.logError("disableSSLCertificateChecking:Exception", ex);
        }
    }

    public static void disconnectHttp(HttpURLConnection connection) {
        connection.disconnect();
    }

    public static void disconnect(URLConnection connection) {

        // HttpsURLConnection extends HttpURLConnection, so the HTTPS test must come first; any
        // other URLConnection type fails the cast below with ClassCastException.
        if (connection instanceof HttpsURLConnection) {
            disconnectHttps((HttpsURLConnection) connection);
        } else {
            disconnectHttp((HttpURLConnection) connection);
        }
    }

    public static void disconnectHttps(HttpsURLConnection connection) {
        connection.disconnect();
    }

    public static HttpURLConnection openHttpConnection(String url) {
        try {
            // Reinstalls the default socket factory and hostname verifier on every open, before
            // the connection is created.
            disableCertificateChecking();
            URL u = new URL(url);
            // A malformed URL, or a scheme whose connection is not an HttpURLConnection, throws
            // here; the catch logs it and returns null, so callers must check for null.
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestProperty("Content-lenght", String.valueOf(url.getBytes(StandardCharsets.UTF_8).length));
            connection.setRequestProperty("charset", "utf-8");
            // 10 * 30000 is 300000 ms, five minutes, and the next line uses the same limit for
            // connecting.
            connection.setReadTimeout(10 * 30000);
            connection.setConnectTimeout(10 * 30000);

            return connection;

        } catch (Exception e) {
            AppSession.logError("getHttpsURLConnection", e);
            return null;
        }
    }

    public static HttpsURLConnection openHttpsConnection(String url) {
        try {
            disableCertificateChecking();
            URL u = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) u.openConnection();
            connection.setRequestProperty("Content-lenght", String.valueOf(url.getBytes(StandardCharsets.UTF_8).length));
            connection.setRequestProperty("charset", "utf-8");
            connection.setReadTimeout(10 * 30000);
            connection.setConnectTimeout(10 * 30000);
            
            // Copies the defaults that were just installed onto this connection explicitly.
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            return connection;

        } catch (Exception e) {
            AppSession.logError("getHttpsURLConnection", e);
            return null;
        }
    }

    public static URLConnection openConnection2(String URL) {
        // Anything that is not an https URL, including other schemes, goes to the plain path,
        // which may return null.
        if (URLUtil.isHttpsUrl(URL)) {
            return openHttpsConnection(URL);
        } else {
            return openHttpConnection(URL);
        }
    }

    /**
     * Plain result holder; body is the empty string for any status other than 200.
     */
    public static class HttpResult {
        public int responseCode;
        public String responseMessage;
        public String body;

        public HttpResult(int responseCode, String responseMessage, String body) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.body = body;
        }
    }

    /**
     * The connection must not be connected yet, because the read methods still set the request
     * method and flags before connecting.
     */
    public static HttpResult readResponse(URLConnection connection) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            return readHttpsResponse((HttpsURLConnection) connection);
        } else {
            return readHttpResponse((HttpURLConnection) connection);
        }
    }

    public static HttpResult readHttpResponse(HttpURLConnection connection) throws IOException {

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // setDoOutput(false) keeps the request a GET; no body is written here.
        connection.setDoOutput(false);
        connection.setAllowUserInteraction(true);

        connection.connect();
        // Blocks until the status line arrives; an IOException here propagates to the caller.
        int httpCode = connection.getResponseCode();

        HttpResult result;
        // Only exactly 200 reads a body, so codes such as 201 or 204 give an empty body.
        if (httpCode == 200) {
            StringBuilder builder = new StringBuilder();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            String line = "";
            // readLine drops line terminators, so the lines are joined with no separator: "a\nb"
            // becomes "ab". The reader uses the platform default charset.
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }

            result = new HttpResult(httpCode, connection.getResponseMessage(), builder.toString());
        } else {
            result = new HttpResult(httpCode, connection.getResponseMessage(), "");
            // Only the non-200 path disconnects here; after a 200 the connection stays open for
            // the caller to release through disconnect.
            connection.disconnect();
        }
        return result;
    }

    /**
     * Same steps as readHttpResponse, applied to an HTTPS connection.
     */
    public static HttpResult readHttpsResponse(HttpsURLConnection connection) throws IOException {

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setAllowUserInteraction(true);

        connection.connect();
        int httpCode = connection.getResponseCode();

        HttpResult result;
        if (httpCode == 200) {
            StringBuilder builder = new StringBuilder();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            String line = "";
            while ((line = in.readLine()) != null) {
                builder.append(line);
            } 

            result = new HttpResult(httpCode, connection.getResponseMessage(), builder.toString());
        } else {
            result = new HttpResult(httpCode, connection.getResponseMessage(), "");
            connection.disconnect();
        }
        return result;
    }

    protected ConnectionHelper() {
        // The cast selects the superclass constructor that takes a javax socket factory, since a
        // bare null would match more than one constructor.
        super((javax.net.ssl.SSLSocketFactory) null);
    }

    /**
     * Called from getSslContext while it builds the context.
     */
    public static TrustManager[] getTrustManagers() {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return ((ModernTrustManager) getTrustManager()).getManagers();
            
        } else {
            return ((LegacyTrustManager) getTrustManager()).getManagers();
        }
    }

}
