/*
 * Contract for BackgroundTask: doInBackground runs off the main thread, and onResult runs on it.
 */
package app.trade.async;

public interface BackgroundWork<R> {
    R doInBackground(Object... params);
    void onResult(R result);
}
