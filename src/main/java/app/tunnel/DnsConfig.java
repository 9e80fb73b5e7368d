package app.tunnel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class DnsConfig {
  public static final Set familyDomains;
  public static final u2.o_2 dnsMediaType;
  public static final List canaryHosts;
  public static final ArrayList bootstrapAddresses;

  public volatile BootstrapResolver engine;
  public volatile int failures;
  public volatile long lastProbeTime;
  public final DnsQueryAction transport;
  public final DnsCache cache;

  static {
    try {
      // These are literal IPs, so getByName parses them without any DNS lookup.
      List<String> captiveIps = P1.l_2.d0(new String[]{"1.1.1.3", "1.0.0.3"});
      ArrayList ips = new ArrayList(P1.m_2.g0(captiveIps));
      for (String ip : captiveIps) {
        ips.add(InetAddress.getByName(ip));
      }
      bootstrapAddresses = ips;
      canaryHosts = P1.l_2.d0(new String[]{"use-application-dns.net", "dns.google", "dns.google.com", "8888.google", "cloudflare-dns.com", "dns.cloudflare.com", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com", "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
          "doh.opendns.com", "dns.umbrella.com", "dns.nextdns.io", "nextdns.io", "dns.adguard-dns.com", "dns.adguard.com", "adguard-dns.com", "doh.cleanbrowsing.org","dns.mullvad.net", "doh.mullvad.net", "dns.controld.com", "freedns.controld.com", "doh.dns.sb", "dns.alidns.com", "doh.pub", "dns.pub", "dns.twnic.tw", "doh.libredns.gr"});
      Set<String> domains = Collections.singleton("family.cloudflare-dns.com");
      c2.g_2.d(domains, "singleton(...)");
      familyDomains = domains;
      Pattern pattern = u2.o_2.c;
      dnsMediaType = C2.d_2.p("application/dns-message");
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public DnsConfig(DnsQueryAction dnsQueryAction) {
    this.transport = dnsQueryAction;
    // Starts with room for 256 entries in access order; DnsCache evicts once it holds more than
    // 2000.
    this.cache = new DnsCache(256, 0.75f, true);
  }

  /**
   * The unchecked cast lets a checked exception escape without being declared or wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
