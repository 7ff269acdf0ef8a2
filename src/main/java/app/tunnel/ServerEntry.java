/*
 * A mutable holder: host starts empty rather than null, port starts at 0 and both flags start
 * false.
 */
package app.tunnel;

/**
 * One tunnel server from the tunnel configuration ("host:port:ssl").
 */
public class ServerEntry {
    public String host = "";
    public int port;
    public boolean ssl;
    public boolean preferred;
}
