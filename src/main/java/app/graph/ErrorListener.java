/*
 * Callback that receives an error's source label and its message text.
 */
package app.graph;

public interface ErrorListener
{
    void onError(String source, String message);
}
