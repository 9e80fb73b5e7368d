/*
 * Outcome of classifying a destination. Socks5Server.handleConnect depends on this order through
 * ordinals: Pass 0, Block 1, Dns 2.
 */
package app.tunnel;

public enum RuleAction {
    Pass,
    Block,
    Dns
}
