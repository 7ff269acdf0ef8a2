package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/**
 * The streaming "tunnel": a plain TCP server on 127.0.0.1 that sends UTF-8 lines ending in "\n".
 * A new client first gets the snapshot lines, then every line published after it joined; what a
 * client sends is read and ignored. Each client has its own queue and writer thread, so
 * publishing never waits for a slow client. Closing a client does not stop the server.
 */
final class TunnelServer {

    private static final String CLOSE = new String("close"); // queue marker, compared by identity

    private final ServerSocket serverSocket;
    private final Set<Client> clients = new LinkedHashSet<>();
    private Supplier<List<String>> snapshot;
    private boolean closed;

    /** Binds 127.0.0.1 on a free port; {@link #start} begins accepting. */
    TunnelServer() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Starts accepting clients; snapshot gives the lines each new client gets first. */
    void start(Supplier<List<String>> snapshot) {
        this.snapshot = snapshot;
        Thread t = new Thread(this::acceptLoop, "stand-in-tunnel-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs change (which returns the line announcing it) and sends that line to every client, as
     * one step: a client that connects meanwhile gets the change either in its snapshot or as
     * this line, never both. Exceptions of change are passed on and nothing is sent.
     */
    synchronized void publish(Supplier<String> change) {
        send(change.get());
    }

    /** Sends line to every connected client. */
    synchronized void send(String line) {
        for (Client c : clients) {
            c.queue.add(line);
        }
    }

    /** Closes the server socket and every client. */
    void stop() {
        List<Client> all;
        synchronized (this) {
            closed = true;
            all = new ArrayList<>(clients);
            clients.clear();
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Client c : all) {
            c.close();
        }
    }

    /** Number of connected clients. */
    synchronized int clientCount() {
        return clients.size();
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
                continue;
            }
            Client c = new Client(socket);
            synchronized (this) {
                if (closed) {
                    c.close();
                    return;
                }
                c.queue.addAll(snapshot.get());
                clients.add(c);
            }
            c.startThreads();
        }
    }

    private synchronized void remove(Client c) {
        clients.remove(c);
    }

    private final class Client {
        final Socket socket;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        private boolean done;

        Client(Socket socket) {
            this.socket = socket;
        }

        void startThreads() {
            int port = socket.getPort();
            Thread w = new Thread(this::writeLoop, "stand-in-tunnel-write-" + port);
            Thread r = new Thread(this::readLoop, "stand-in-tunnel-read-" + port);
            w.setDaemon(true);
            r.setDaemon(true);
            w.start();
            r.start();
        }

        private void writeLoop() {
            try {
                socket.setTcpNoDelay(true);
                OutputStream out = socket.getOutputStream();
                while (true) {
                    String line = queue.take();
                    if (line == CLOSE) {
                        break;
                    }
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // client gone
            } finally {
                close();
            }
        }

        private void readLoop() {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                while (in.read(buf) >= 0) {
                    // the client's lines are ignored
                }
            } catch (IOException e) {
                // client gone
            } finally {
                close();
            }
        }

        void close() {
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            remove(this);
            queue.add(CLOSE);
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
