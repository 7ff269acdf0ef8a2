/*
 * Keeps one socket at a time: connect closes the previous socket, builds a plain or TLS socket for
 * servers[serverIndex] and hands it to a new reader thread. The socket field tells each reader
 * whether its socket is still the current one, and connect and disconnect change it only under the
 * object's lock.
 */
package app.tunnel;

import app.auth.AppSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The streaming connection: it connects to servers[serverIndex] on its own thread, hands every
 * line it receives to lineListener and reports each connect and each lost or refused connection
 * to stateListener. Which server to try next is the listener's choice (serverIndex).
 */
public class TunnelClient {

    /**
     * Limits only the TCP connect; reads have no timeout, so a silent server keeps readLine
     * blocked until the socket is closed.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    public final List<ServerEntry> servers = new ArrayList<ServerEntry>();
    public int serverIndex;
    public int retryCount;
    public String host = "";
    public int port;
    public LineListener lineListener;
    public StateListener stateListener;

    private Socket socket;
    private volatile boolean connected;

    public synchronized void connect() {
        disconnect();
        // serverIndex must point into servers; an empty list or a stale index throws out of
        // connect here, before any state report.
        ServerEntry server = servers.get(serverIndex);
        host = server.host;
        port = server.port;
        Socket s;
        try {
            s = server.ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            // SSLSocket does not check the server's host name by itself; setting HTTPS endpoint
            // identification makes the handshake reject a certificate issued for another host.
            if (s instanceof SSLSocket && android.os.Build.VERSION.SDK_INT >= 24) {
                SSLParameters params = ((SSLSocket) s).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(params);
            }
        } catch (IOException ex) {
            AppSession.logError("TunnelClient.connect", ex);
            reportState(false);
            return;
        }
        // Recorded before the thread starts, so the reader's check after its loop finds this
        // socket still current.
        socket = s;
        new Thread(() -> read(s, server), "tunnel").start();
    }

    private void read(Socket s, ServerEntry server) {
        try {
            s.connect(new InetSocketAddress(server.host, server.port), CONNECT_TIMEOUT);
            connected = true;
            reportState(true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // A null line means the server closed the stream, and an IOException covers a refused,
            // timed-out or locally closed socket; both paths fall through to the check below.
            while ((line = in.readLine()) != null) {
                // Read once per line, so a listener swapped while connected takes effect from the
                // next line, and a null listener drops the line.
                LineListener listener = lineListener;
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException ex) {
            AppSession.logDebug("Tunnel " + server.host + ":" + server.port + " : " + ex.getMessage());
        }
        boolean closedHere;
        synchronized (this) {
            // If disconnect() or a newer connect() has already cleared or replaced socket, this
            // thread stays silent and leaves connected as the newer state set it.
            closedHere = socket != s;
            if (!closedHere) {
                socket = null;
                connected = false;
            }
        }
        // A connection ended by disconnect() is not reported; one the server ended or refused is.
        if (!closedHere) {
            reportState(false);
        }
    }

    private void reportState(boolean isConnected) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(isConnected);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void disconnect() {
        Socket s = socket;
        // Clearing socket before the close lets the reader, woken by the exception the close
        // causes, see that the socket was closed here and skip the false report.
        socket = null;
        connected = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                AppSession.logError("TunnelClient.disconnect", ex);
            }
        }
    }
}
