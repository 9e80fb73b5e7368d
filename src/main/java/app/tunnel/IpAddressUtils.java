package app.tunnel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class IpAddressUtils {
    public static final List blockedAddresses;
    public static final kotlin.text.Regex ipv4Pattern;
    /** The default ePDG hosts that stay out of the tunnel (the same list as blockedAddresses). */
    public static final List<String> extractHost;

    static {
        String[] arr = {"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7", "203.0.113.8", "203.0.113.9", "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"};
        List listD0 = kotlin.collections.CollectionsKt.listOf(arr);
        blockedAddresses = listD0;
        extractHost = listD0;
        // Accepts four groups of 1 to 3 digits with an optional "/32" suffix. Values like 999
        // still match, so the range is checked after parsing.
        ipv4Pattern = new kotlin.text.Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(/32)?$");
    }

    // Splits the block at j with prefix length i into CIDR blocks that contain none of the excluded addresses.
    public static final void collectCidrs(List list, ArrayList arrayList, long j, int i) {
        // Block size: prefix 0 gives 2^32, which fits only in a long. Prefix 24 gives 256.
        long j2 = 1L << (32 - i);
        Iterable longs = list;
        boolean z = false;
        // With no excluded addresses, the loop is skipped and the whole block is emitted as one
        // pair.
        if (!(longs instanceof Collection) || !((Collection) longs).isEmpty()) {
            Iterator it = longs.iterator();
            while (it.hasNext()) {
                long jLongValue = ((Number) it.next()).longValue();
                if (jLongValue >= j && jLongValue < j + j2) {
                    z = true;
                    break;
                }
            }
        }
        if (!z) {
            arrayList.add(new kotlin.Pair(toDottedAddress(j), Integer.valueOf(i)));
        } else {
            // A /32 block that holds an excluded address is dropped, which ends the recursion.
            if (i == 32) {
                return;
            }
            int i2 = i + 1;
            collectCidrs(list, arrayList, j, i2);
            collectCidrs(list, arrayList, j + (j2 / 2), i2);
        }
    }

    public static final String toDottedAddress(long addr) {
        return ((addr >> 24) & 255) + "." + ((addr >> 16) & 255) + "." + ((addr >> 8) & 255) + "." + (addr & 255);
    }

    // Returns null for malformed, private or reserved addresses.
    public static final Long parseIpv4(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "s");
        // The input is passed through E0 before matching, and a non-match yields null.
        kotlin.text.MatchResult match = ipv4Pattern.matchEntire(kotlin.text.StringsKt.trim((CharSequence) str).toString());
        if (match == null) {
            return null;
        }
        List list = match.getGroupValues();
        List sl = list.subList(1, 5);
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(sl, 10));
        Iterator it = sl.iterator();
        while (it.hasNext()) {
            arrayList.add(Integer.valueOf(Integer.parseInt((String) it.next())));
        }
        // Any octet over 255 makes the whole address invalid.
        if (!arrayList.isEmpty()) {
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                if (((Number) it2.next()).intValue() > 255) {
                    return null;
                }
            }
        }
        int iIntValue = ((Number) arrayList.get(0)).intValue();
        int iIntValue2 = ((Number) arrayList.get(1)).intValue();
        // Rejects 0/8, 10/8, 127/8, 224 and above, 100.64/10, 169.254/16, 172.16/12 and
        // 192.168/16.
        if (iIntValue == 0 || iIntValue == 10 || iIntValue == 127 || iIntValue >= 224 || ((iIntValue == 100 && 64 <= iIntValue2 && iIntValue2 < 128) || ((iIntValue == 169 && iIntValue2 == 254) || ((iIntValue == 172 && 16 <= iIntValue2 && iIntValue2 < 32) || (iIntValue == 192 && iIntValue2 == 168))))) {
            return null;
        }
        long jLongValue = 0;
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            jLongValue = (jLongValue << 8) | ((Number) it3.next()).intValue();
        }
        return Long.valueOf(jLongValue);
    }

    /**
     * Entries that fail parseIpv4 are skipped silently. The result covers every other address as
     * (dotted start, prefix) pairs.
     */
    public static final ArrayList toCidrBlocks(List list) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "excluded");
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Long lParseIpv4 = parseIpv4((String) it.next());
            if (lParseIpv4 != null) {
                arrayList.add(lParseIpv4);
            }
        }
        List listQ0 = kotlin.collections.CollectionsKt.sorted(kotlin.collections.CollectionsKt.distinct(arrayList));
        ArrayList arrayList2 = new ArrayList();
        collectCidrs(listQ0, arrayList2, 0L, 0);
        return arrayList2;
    }

    /** toCidrBlocks with its (dotted start, prefix) pairs typed. */
    public static List<kotlin.Pair<String, Integer>> allowedRangesExcluding(List<String> excluded) {
        return toCidrBlocks(excluded);
    }
}
