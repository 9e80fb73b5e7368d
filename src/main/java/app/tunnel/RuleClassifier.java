package app.tunnel;

import java.net.InetSocketAddress;

/**
 * Decides what the SOCKS5 relay does with a CONNECT destination: port 53 is DNS, answered by the
 * app's own DNS handler; port 853 (DNS over TLS) is blocked so that name lookups cannot go around
 * the filter; everything else passes.
 */
public final class RuleClassifier {
    public static RuleAction classify(InetSocketAddress destination) {
        int port = destination.getPort();
        if (port == 53) {
            return RuleAction.Dns;
        }
        if (port == 853) {
            return RuleAction.Block;
        }
        return RuleAction.Pass;
    }
}
