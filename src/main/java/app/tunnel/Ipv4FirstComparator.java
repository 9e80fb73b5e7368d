package app.tunnel;

import java.net.Inet4Address;
import java.util.Comparator;

/**
 * Orders IPv4 addresses before all others and keeps the order within each group.
 */
public final class Ipv4FirstComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(a instanceof Inet4Address ? 0 : 1, b instanceof Inet4Address ? 0 : 1);
    }
}
