/*
 * Called on the tunnel thread, or on the thread that called connect when the socket cannot be
 * created.
 */
package app.tunnel;

/**
 * Told when the tunnel connects (true) or loses or fails its connection (false).
 */
public interface StateListener {
    void onStateChanged(boolean connected);
}
