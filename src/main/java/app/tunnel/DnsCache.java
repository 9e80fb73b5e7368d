/*
 * Maps string keys to DNS cache entries and drops the eldest entry once an insert takes the size
 * past 2000. With access order on, the eldest is the least recently used entry.
 */
package app.tunnel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DnsCache extends LinkedHashMap<String, DnsCacheEntry> {
  @Override
  public final boolean removeEldestEntry(Map.Entry entry) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "e");
    // Caps the cache at 2000 entries.
    return super.size() > 2000;
  }

  public DnsCache(int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
  }
}
