/*
 * onLine runs inside the tunnel's read loop, so a slow handler delays the next line.
 */
package app.tunnel;

/**
 * Receives each line the tunnel delivers, on the tunnel's own thread.
 */
public interface LineListener {
    void onLine(String line);
}
