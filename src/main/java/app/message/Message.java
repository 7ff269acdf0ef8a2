/*
 * Common type for parsed messages, which exposes only a short type code.
 */
package app.message;

public interface Message {
    String getCode();
}
