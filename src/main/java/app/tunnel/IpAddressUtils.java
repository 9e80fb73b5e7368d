package app.tunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IpAddressUtils {
    public static final kotlin.text.Regex ipv4Pattern;
    /** The default ePDG hosts that stay out of the tunnel. */
    public static final List<String> defaultEpdgHosts;

    static {
        String[] arr = {"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7", "203.0.113.8", "203.0.113.9", "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"};
        List hosts = kotlin.collections.CollectionsKt.listOf(arr);
        defaultEpdgHosts = hosts;
        ipv4Pattern = new kotlin.text.Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(/32)?$");
    }

    // Splits the block at start with length prefix into CIDR blocks that contain none of the excluded addresses.
    public static final void collectCidrs(List excluded, ArrayList out, long start, int prefix) {
        // At prefix 0 the size is 2^32, which fits because the shift is done on a long.
        long blockSize = 1L << (32 - prefix);
        boolean containsExcluded = false;
        if (!excluded.isEmpty()) {
            Iterator it = excluded.iterator();
            while (it.hasNext()) {
                long address = ((Number) it.next()).longValue();
                if (address >= start && address < start + blockSize) {
                    containsExcluded = true;
                    break;
                }
            }
        }
        if (!containsExcluded) {
            out.add(new kotlin.Pair(toDottedAddress(start), Integer.valueOf(prefix)));
        } else {
            // A /32 block that contains an excluded address is that address, so it is dropped.
            if (prefix == 32) {
                return;
            }
            int nextPrefix = prefix + 1;
            collectCidrs(excluded, out, start, nextPrefix);
            collectCidrs(excluded, out, start + (blockSize / 2), nextPrefix);
        }
    }

    public static final String toDottedAddress(long addr) {
        return ((addr >> 24) & 255) + "." + ((addr >> 16) & 255) + "." + ((addr >> 8) & 255) + "." + (addr & 255);
    }

    // Returns null for malformed, private or reserved addresses.
    public static final Long parseIpv4(String text) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "s");
        // The input is trimmed before matching, and a non-match yields null.
        kotlin.text.MatchResult match = ipv4Pattern.matchEntire(kotlin.text.StringsKt.trim((CharSequence) text).toString());
        if (match == null) {
            return null;
        }
        List groups = match.getGroupValues();
        // Group 0 is the whole match and group 5 the optional "/32", so indices 1 to 4 are the
        // octets.
        List octetGroups = groups.subList(1, 5);
        ArrayList octets = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(octetGroups, 10));
        Iterator it = octetGroups.iterator();
        while (it.hasNext()) {
            octets.add(Integer.valueOf(Integer.parseInt((String) it.next())));
        }
        if (!octets.isEmpty()) {
            Iterator it2 = octets.iterator();
            while (it2.hasNext()) {
                // The regex allows up to three digits, so values such as 999 are rejected only
                // here.
                if (((Number) it2.next()).intValue() > 255) {
                    return null;
                }
            }
        }
        int first = ((Number) octets.get(0)).intValue();
        int second = ((Number) octets.get(1)).intValue();
        // Rejected first octets are 0, 10, 127 and 224 and above. Rejected pairs are 100.64 to
        // 100.127, 169.254, 172.16 to 172.31, and 192.168.
        if (first == 0 || first == 10 || first == 127 || first >= 224 || ((first == 100 && 64 <= second && second < 128) || ((first == 169 && second == 254) || ((first == 172 && 16 <= second && second < 32) || (first == 192 && second == 168))))) {
            return null;
        }
        long address = 0;
        Iterator it3 = octets.iterator();
        while (it3.hasNext()) {
            address = (address << 8) | ((Number) it3.next()).intValue();
        }
        return Long.valueOf(address);
    }

    public static final ArrayList toCidrBlocks(List excluded) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(excluded, "excluded");
        ArrayList addresses = new ArrayList();
        Iterator it = excluded.iterator();
        while (it.hasNext()) {
            Long address = parseIpv4((String) it.next());
            if (address != null) {
                addresses.add(address);
            }
        }
        // Unparseable entries were already skipped; duplicates are removed and the rest sorted.
        List sortedAddresses = kotlin.collections.CollectionsKt.sorted(kotlin.collections.CollectionsKt.distinct(addresses));
        ArrayList blocks = new ArrayList();
        collectCidrs(sortedAddresses, blocks, 0L, 0);
        return blocks;
    }

    /** toCidrBlocks with its (dotted start, prefix) pairs typed. */
    public static List<kotlin.Pair<String, Integer>> allowedRangesExcluding(List<String> excluded) {
        return toCidrBlocks(excluded);
    }
}
