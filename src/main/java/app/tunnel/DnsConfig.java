/*
 * Holds the DNS settings used by the tunnel. Static fields hold the bootstrap server addresses,
 * canary host names, family domains and the DNS message media type. Each instance pairs a
 * DnsQueryAction transport with its own cache. The bootstrapResolver, failures and
 * upstreamSuspendedUntil fields are volatile, so a write on one thread is seen by others.
 */
package app.tunnel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;

public final class DnsConfig {
  public static final Set familyDomains;
  public static final MediaType dnsMediaType;
  public static final List canaryHosts;
  public static final ArrayList bootstrapAddresses;

  public volatile BootstrapResolver bootstrapResolver;
  public volatile int failures;
  public volatile long upstreamSuspendedUntil;
  public final DnsQueryAction transport;
  public final DnsCache cache;

  /*
   * Settings for runs and tests (system properties): filter.dns.bootstrap, comma-separated
   * addresses that replace the bootstrap servers below; filter.dns.port, their port
   * (BootstrapResolver, default 53); filter.doh.url, the DNS-over-HTTPS URL (DnsQueryAction).
   */
  static {
    try {
      // The property is split on commas without trimming each piece.
      List<String> bootstrapIps = CollectionsKt.listOf(System.getProperty("filter.dns.bootstrap", "1.1.1.3,1.0.0.3").split(","));
      ArrayList ips = new ArrayList(CollectionsKt.collectionSizeOrDefault(bootstrapIps, 10));
      for (String ip : bootstrapIps) {
        // A literal IP needs no lookup. Any entry that fails to parse throws out of the
        // initializer, so the class fails to load.
        ips.add(InetAddress.getByName(ip));
      }
      bootstrapAddresses = ips;
      canaryHosts = CollectionsKt.listOf(new String[]{"use-application-dns.net", "dns.google", "dns.google.com", "8888.google", "cloudflare-dns.com", "dns.cloudflare.com", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com", "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
          "doh.opendns.com", "dns.umbrella.com", "dns.nextdns.io", "nextdns.io", "dns.adguard-dns.com", "dns.adguard.com", "adguard-dns.com", "doh.cleanbrowsing.org","dns.mullvad.net", "doh.mullvad.net", "dns.controld.com", "freedns.controld.com", "doh.dns.sb", "dns.alidns.com", "doh.pub", "dns.pub", "dns.twnic.tw", "doh.libredns.gr"});
      Set<String> domains = Collections.singleton("family.cloudflare-dns.com");
      Intrinsics.checkNotNullExpressionValue(domains, "singleton(...)");
      familyDomains = domains;
      dnsMediaType = MediaType.get("application/dns-message");
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public DnsConfig(DnsQueryAction dnsQueryAction) {
    this.transport = dnsQueryAction;
    // Passing true for access order makes the 2000-entry cap in DnsCache evict the least recently
    // used entries.
    this.cache = new DnsCache(256, 0.75f, true);
  }

  /**
   * Throws the given Throwable through an unchecked generic cast, so checked exceptions leave
   * without wrapping. The return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
