/*
 * Lists the proxy modes OPEN, CONNECT and OFFER.
 */
package app.tunnel;

public enum ProxyMode {
    OPEN,
    CONNECT,
    OFFER
}
