/*
 * Implements several unrelated one-argument callbacks in one class: kind picks the branch of
 * invoke, and arg carries whatever that branch needs. Kind 1 answers a raw DNS query. It builds
 * NXDOMAIN for canary hosts and an empty answer for AAAA, serves unexpired cached replies, and
 * otherwise asks the configured transport. It falls back to the bootstrap resolver when the
 * transport fails or returns NXDOMAIN, then caches the result with a TTL read from the answer
 * records. The other kinds format a collection element, refresh the activity on a tunnel state
 * change, update a backoff state, save a device policy as JSON in shared preferences, post a usage
 * report, and rewrite an Endpoint line.
 */
package app.dns;

import android.content.SharedPreferences;
import android.util.Log;

import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tunnel.DnsPacket;
import kotlin.jvm.functions.Function1;
import okhttp3.Request;
import app.tunnel.PolicySync;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import app.tunnel.ParsedQuery;
import kotlin.text.StringsKt;
import kotlin.Result.Failure;
import kotlin.Unit;
import app.tunnel.AppRule;
import app.tunnel.AppUsage;
import app.tunnel.ApiClient;
import app.tunnel.Bedtime;
import app.tunnel.BackoffState;
import app.tunnel.BootstrapResolver;
import app.tunnel.DeviceStatus;
import app.tunnel.DevicePolicy;
import app.tunnel.DnsConfig;
import app.tunnel.MainRunnable;
import app.tunnel.OtpVerifier;
import app.tunnel.DnsCacheEntry;
import app.tunnel.PolicyStore;
import app.tunnel.UsageReport;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class RequestHandler implements Function1 {
    /**
     * Selects the branch of invoke. arg must have the type that branch casts to (0 ReadOnlyList, 1
     * Ref.ObjectRef holding a DnsConfig, 2 MainActivity, 3 DeviceStatus, 4 PolicySync, 5
     * ApiClient, any other kind a String endpoint), or invoke fails with ClassCastException.
     */
    public final int kind;
    public final Object arg;

    public RequestHandler(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            byte[] result;
            switch (this.kind) {
                case 0:
                    // Used when rendering a collection's elements: an element that is the
                    // collection itself prints as a placeholder, so a list that contains itself
                    // does not recurse without end, and null prints as "null".
                    return input == ((ReadOnlyList) this.arg) ? "(this Collection)" : String.valueOf(input);
                case 1:
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.arg;
                    byte[] query = (byte[]) input;
                    Intrinsics.checkNotNullParameter(query, "it");
                    // The DnsConfig is read from the shared holder on every call, so the holder
                    // must be filled before the first query; otherwise invoke throws an
                    // uninitialized-property error naming d.
                    Object config = holder.element;
                    if (config == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("d");
                        throw null;
                    }
                    DnsConfig dnsConfig = (DnsConfig) config;
                    long currentTimeMillis = System.currentTimeMillis();
                    // An unparseable query gets no reply at all: null is returned rather than an
                    // error packet.
                    ParsedQuery parsed = DnsPacket.parseQuery(query);
                    if (parsed == null) {
                        return null;
                    }
                    // Strips trailing dots and lowercases with the root locale, e.g.
                    // "Example.COM." becomes "example.com", so the list checks below ignore case.
                    String domain = StringsKt.trimEnd(parsed.name, '.').toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(domain, "toLowerCase(...)");
                    // A domain in familyDomains skips the canary check and always goes through
                    // normal resolution.
                    if (DnsConfig.familyDomains.contains(domain)) {
                        result = null;
                    } else {
                        List canaryHosts = DnsConfig.canaryHosts;
                        if (canaryHosts == null || !canaryHosts.isEmpty()) {
                            Iterator<String> hosts = canaryHosts.iterator();
                            while (true) {
                                if (!hosts.hasNext()) {
                                    result = null;
                                    break;
                                }
                                String entry = hosts.next();
                                // Matches the host itself or any subdomain: with entry
                                // example.org, both example.org and a.example.org match, but
                                // badexample.org does not, because the suffix must start with a
                                // dot.
                                if (domain.equals(entry) || StringsKt.endsWith(domain, "." + entry, false)) {
                                    // Answer with NXDOMAIN
                                    byte[] nxdomain = Arrays.copyOf(query, parsed.length);
                                    Intrinsics.checkNotNullExpressionValue(nxdomain, "copyOf(...)");
                                    // The reply keeps only the first parsed.length bytes of the
                                    // query. The first flag byte keeps the client's
                                    // recursion-desired bit and adds the response bit, the second
                                    // carries the response code in its low four bits, and every
                                    // count is zeroed except a question count of one, so no answer
                                    // records follow.
                                    nxdomain[2] = (byte) ((query[2] & 1) | -128);
                                    nxdomain[3] = -125;
                                    Arrays.fill(nxdomain, 4, 12, (byte) 0);
                                    nxdomain[5] = 1;
                                    result = nxdomain;
                                    break;
                                }
                            }
                        } else {
                            result = null;
                        }
                    }
                    if (result == null) {
                        int qtype = parsed.qtype;
                        if (qtype == 28) {
                            // AAAA queries get an empty NOERROR answer
                            byte[] emptyAaaa = Arrays.copyOf(query, parsed.length);
                            Intrinsics.checkNotNullExpressionValue(emptyAaaa, "copyOf(...)");
                            emptyAaaa[2] = (byte) ((query[2] & 1) | -128);
                            // Response code 0 with no answers, so AAAA queries never reach the
                            // cache, the transport or the bootstrap resolver.
                            emptyAaaa[3] = Byte.MIN_VALUE;
                            Arrays.fill(emptyAaaa, 4, 12, (byte) 0);
                            emptyAaaa[5] = 1;
                            return emptyAaaa;
                        }
                        // The key uses the unnormalized parsed name plus type and class, so names
                        // that differ only in case or a trailing dot are cached separately.
                        String cacheKey = parsed.name + "|" + qtype + "|" + parsed.qclass;
                        DnsCacheEntry cached;
                        // Reads and writes of the cache both synchronize on the cache map object.
                        synchronized (dnsConfig.cache) {
                            cached = dnsConfig.cache.get(cacheKey);
                        }
                        // timestamp is the expiry time in milliseconds; an entry is served only
                        // while that time is strictly in the future.
                        if (cached != null && cached.timestamp > currentTimeMillis) {
                            byte[] payload = cached.payload;
                            byte[] cachedReply = Arrays.copyOf(payload, payload.length);
                            Intrinsics.checkNotNullExpressionValue(cachedReply, "copyOf(...)");
                            // The stored payload is copied before the transaction ID in its first
                            // two bytes is overwritten with the query's, so the cached bytes stay
                            // unchanged and each client sees its own ID.
                            cachedReply[0] = query[0];
                            cachedReply[1] = query[1];
                            return cachedReply;
                        }
                        BootstrapResolver bootstrapResolver = dnsConfig.bootstrapResolver;
                        // The transport is skipped only when a bootstrap resolver exists and the
                        // suspension window is still open; without a bootstrap resolver the
                        // transport is always tried.
                        boolean upstreamSuspended = bootstrapResolver != null && currentTimeMillis < dnsConfig.upstreamSuspendedUntil;
                        byte[] upstream = null;
                        boolean responseViaBootstrap = false;
                        if (!upstreamSuspended) {
                            Object upstreamResult = null;
                            try {
                                // An exception from the transport becomes a failure value and is
                                // logged; both a failure and a null return leave upstream null.
                                upstreamResult = (byte[]) dnsConfig.transport.invoke(query);
                            } catch (Throwable e) {
                                upstreamResult = ResultKt.createFailure(e);
                            }
                            Throwable upstreamError = upstreamResult instanceof Failure ? ((Failure) upstreamResult).exception : null;
                            if (upstreamError != null) {
                                Log.d("BasicDns", "upstream: " + upstreamError.getMessage());
                            }
                            if (!(upstreamResult instanceof Failure)) {
                                upstream = (byte[]) upstreamResult;
                            }
                        }
                        // After three failures in a row the upstream is skipped for ten seconds
                        if (bootstrapResolver != null && !upstreamSuspended) {
                            if (upstream != null) {
                                dnsConfig.failures = 0;
                            } else {
                                // Failures are counted only when a bootstrap resolver exists and
                                // no suspension is active. Example: failures at t, t+1 and t+2 set
                                // upstreamSuspendedUntil to t+2+10000 and reset the counter, so
                                // counting starts over after the window.
                                dnsConfig.failures++;
                                if (dnsConfig.failures >= 3) {
                                    dnsConfig.failures = 0;
                                    dnsConfig.upstreamSuspendedUntil = 10000 + currentTimeMillis;
                                }
                            }
                        }
                        // Bootstrap is asked when the transport gave nothing or answered with
                        // response code 3. During a suspension upstream is always null, so
                        // bootstrap is asked then too.
                        if (bootstrapResolver != null && (upstream == null || (upstream[3] & 15) == 3)) {
                            Object captiveResult = null;
                            try {
                                captiveResult = (byte[]) bootstrapResolver.invoke(query);
                            } catch (Throwable e) {
                                captiveResult = ResultKt.createFailure(e);
                            }
                            Throwable captiveError = captiveResult instanceof Failure ? ((Failure) captiveResult).exception : null;
                            if (captiveError != null) {
                                Log.d("BasicDns", "captive: " + captiveError.getMessage());
                            }
                            byte[] captured = !(captiveResult instanceof Failure) ? (byte[]) captiveResult : null;
                            // A bootstrap reply replaces the upstream one only if
                            // DnsPacket.matchesQuery accepts it for this query; otherwise an
                            // upstream NXDOMAIN is kept, or SERVFAIL follows if there was none.
                            if (captured != null && DnsPacket.matchesQuery(captured, query)) {
                                upstream = captured;
                                responseViaBootstrap = true;
                            }
                        }
                        if (upstream == null) {
                            // No answer at all: SERVFAIL
                            byte[] servfail = Arrays.copyOf(query, parsed.length);
                            Intrinsics.checkNotNullExpressionValue(servfail, "copyOf(...)");
                            servfail[2] = (byte) ((query[2] & 1) | -128);
                            servfail[3] = -126;
                            Arrays.fill(servfail, 4, 12, (byte) 0);
                            servfail[5] = 1;
                            return servfail;
                        }
                        int rcode = upstream[3] & 15;
                        // Only NOERROR and NXDOMAIN are cached. A bootstrap answer is cached only
                        // if dnsConfig.bootstrapResolver still holds the resolver that produced it.
                        if ((rcode == 0 || rcode == 3) && (!responseViaBootstrap || dnsConfig.bootstrapResolver == bootstrapResolver)) {
                            // Cache for the smallest answer TTL, kept within 30..300 seconds
                            Object ttlResult = null;
                            try {
                                // Skips the question, its name and then 4 bytes of type and class;
                                // the answer count is read from header offset 6.
                                int position = DnsPacket.skipName(12, upstream) + 4;
                                int answerCount = DnsPacket.readUnsignedShort(6, upstream);
                                Integer lowestTtl = null;
                                for (int index = 0; index < answerCount; index++) {
                                    // Within each answer record, skipName passes the owner name
                                    // and 4 more bytes pass type and class, leaving recordOffset
                                    // at the 32-bit big-endian TTL.
                                    int recordOffset = DnsPacket.skipName(position, upstream) + 4;
                                    int ttl = ((upstream[recordOffset] & 255) << 24) | ((upstream[recordOffset + 1] & 255) << 16)
                                            | ((upstream[recordOffset + 2] & 255) << 8) | (upstream[recordOffset + 3] & 255);
                                    lowestTtl = lowestTtl == null ? Integer.valueOf(ttl) : Integer.valueOf(Math.min(lowestTtl.intValue(), ttl));
                                    // The next record starts after the 4-byte TTL, the 2-byte data
                                    // length and the data itself, hence the data length plus 6.
                                    position = recordOffset + DnsPacket.readUnsignedShort(recordOffset + 4, upstream) + 6;
                                }
                                ttlResult = lowestTtl;
                            } catch (Throwable e) {
                                // Any parse error, such as an index past the end of a truncated
                                // packet, becomes a failure: the default TTL is used instead and
                                // the answer is not dropped.
                                ttlResult = ResultKt.createFailure(e);
                            }
                            Integer minTtl = (Integer) (!(ttlResult instanceof Failure) ? ttlResult : null);
                            // No answers or a parse failure give 60 seconds. Example: TTLs 20 and
                            // 600 give a minimum of 20, clamped to 30, so the entry lives 30000
                            // ms. A TTL with its top bit set reads as negative and is also clamped
                            // to 30.
                            int ttlMillis = DnsPacket.clamp(minTtl != null ? minTtl.intValue() : 60, 30, 300) * 1000;
                            synchronized (dnsConfig.cache) {
                                // The entry keeps the upstream array itself, which is why the
                                // reply below is a separate copy before its ID bytes are
                                // rewritten.
                                dnsConfig.cache.put(cacheKey, new DnsCacheEntry(upstream, ttlMillis + currentTimeMillis, responseViaBootstrap));
                            }
                        }
                        byte[] reply = Arrays.copyOf(upstream, upstream.length);
                        Intrinsics.checkNotNullExpressionValue(reply, "copyOf(...)");
                        reply[0] = query[0];
                        reply[1] = query[1];
                        return reply;
                    }
                    return result;
                case 2:
                    Tunnel.State tunnelState = (Tunnel.State) input;
                    Intrinsics.checkNotNullParameter(tunnelState, "it");
                    MainActivity mainActivity = (MainActivity) this.arg;
                    // The tunnel state is only null-checked; any change posts the same
                    // MainRunnable to the activity's UI thread.
                    mainActivity.runOnUiThread(new MainRunnable(mainActivity, 0));
                    return Unit.INSTANCE;
                case 3:
                    BackoffState state = (BackoffState) input;
                    DeviceStatus deviceStatus = (DeviceStatus) this.arg;
                    // Returns the state computed by OtpVerifier.updateState from the given backoff
                    // state and the device status's parent counter, code-used flag and recovery
                    // value.
                    return OtpVerifier.updateState(state, deviceStatus.parentCounter, deviceStatus.parentCodeUsed, deviceStatus.parentRecoveryV);
                case 4:
                    DevicePolicy devicePolicy = (DevicePolicy) input;
                    Intrinsics.checkNotNullParameter(devicePolicy, "it");
                    PolicySync policyHolder = (PolicySync) this.arg;
                    PolicyStore store = policyHolder.store;
                    store.getClass();
                    // Serializes the whole policy into one JSON string stored under json, with its
                    // version stored separately under version.
                    SharedPreferences.Editor editor = store.prefs.edit();
                    JSONArray appsArray = new JSONArray();
                    for (AppRule appRule : (List<AppRule>) devicePolicy.apps) {
                        JSONObject appJson = new JSONObject().put("package", appRule.packageName).put("label", appRule.label).put("rule", appRule.rule);
                        Integer appMinutes = appRule.dailyMinutes;
                        // Nullable numbers are written as JSON null so their keys are always
                        // present, while bedtime and epdg below are left out entirely when absent.
                        if (appMinutes != null) {
                            appJson.put("daily_minutes", appMinutes.intValue());
                        } else {
                            appJson.put("daily_minutes", JSONObject.NULL);
                        }
                        appsArray.put(appJson.put("approved", appRule.approved));
                    }
                    JSONObject policyJson = new JSONObject().put("version", devicePolicy.version).put("pc_enabled", devicePolicy.pcEnabled);
                    Integer dailyMinutes = devicePolicy.dailyMinutes;
                    if (dailyMinutes != null) {
                        policyJson.put("daily_minutes", dailyMinutes.intValue());
                    } else {
                        policyJson.put("daily_minutes", JSONObject.NULL);
                    }
                    Bedtime bedtime = devicePolicy.bedtime;
                    if (bedtime != null) {
                        policyJson.put("bedtime", new JSONObject().put("start", bedtime.startMin).put("end", bedtime.endMin).put("days", bedtime.days));
                    }
                    JSONObject policyWithApps = policyJson.put("install_blocked", devicePolicy.installBlocked).put("new_app_approval", devicePolicy.newAppApproval).put("apps", appsArray).put("allow_list", new JSONArray((Collection) devicePolicy.allowList)).put("extra_minutes", devicePolicy.extraMinutes).put("extra_day", devicePolicy.extraDay);
                    Long lockUntil = devicePolicy.lockUntil;
                    if (lockUntil != null) {
                        policyWithApps.put("lock_until", lockUntil.longValue());
                    } else {
                        policyWithApps.put("lock_until", JSONObject.NULL);
                    }
                    Long freeUntil = devicePolicy.freeUntil;
                    if (freeUntil != null) {
                        policyWithApps.put("free_until", freeUntil.longValue());
                    } else {
                        policyWithApps.put("free_until", JSONObject.NULL);
                    }
                    JSONObject policyWithGateway = policyWithApps.put("no_gateway", devicePolicy.noGateway);
                    List<String> epdg = devicePolicy.epdg;
                    if (epdg != null) {
                        policyWithGateway.put("epdg", new JSONArray(epdg));
                    }
                    String json = policyWithGateway.put("server_ts", devicePolicy.serverTs).put("recv_elapsed", devicePolicy.recvElapsed).put("recv_device", devicePolicy.recvDevice).put("recv_boot", devicePolicy.recvBoot).toString();
                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                    // apply persists in the background; the release-mark removal below uses
                    // commit, which writes before returning.
                    editor.putString("json", json).putInt("version", devicePolicy.version).apply();
                    long now = System.currentTimeMillis();
                    long releasedAt = store.prefs.getLong("released_at", 0L);
                    // A release mark is dropped once 30 minutes have passed, or when
                    // the clock reads earlier than the mark, as after setting the time back. A
                    // zero or missing mark is left alone.
                    if (releasedAt > 0 && (now - releasedAt >= GuardService.RELEASE_MS || now < releasedAt)) {
                        store.prefs.edit().remove("released_at").commit();
                    }
                    return Unit.INSTANCE;
                case 5:
                    UsageReport report = (UsageReport) input;
                    Intrinsics.checkNotNullParameter(report, "it");
                    ApiClient apiClient = (ApiClient) this.arg;
                    // Posts the usage report and blocks on the HTTP call on the calling thread.
                    Request.Builder builder = apiClient.newRequest("/api/mobile/usage");
                    JSONArray usageArray = new JSONArray();
                    for (AppUsage appUsage : (ArrayList<AppUsage>) report.apps) {
                        usageArray.put(new JSONObject().put("package", appUsage.packageName).put("label", appUsage.label).put("system", appUsage.system).put("seconds", appUsage.seconds));
                    }
                    JSONObject reportJson = new JSONObject().put("day", report.day);
                    Number battery = report.batteryLevel;
                    // battery, charging and screen_secs are omitted when null, and caps is omitted
                    // when empty, rather than sent as JSON null.
                    if (battery != null) {
                        reportJson.put("battery", battery.intValue());
                    }
                    Boolean charging = report.charging;
                    if (charging != null) {
                        reportJson.put("charging", charging.booleanValue());
                    }
                    Number screenSeconds = report.screenSeconds;
                    if (screenSeconds != null) {
                        reportJson.put("screen_secs", screenSeconds.intValue());
                    }
                    JSONObject reportWithApps = reportJson.put("apps", usageArray);
                    Map caps = (Map) report.caps;
                    if (!caps.isEmpty()) {
                        reportWithApps.put("caps", new JSONObject(caps));
                    }
                    String body = reportWithApps.toString();
                    Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
                    builder.method("POST", DnsPacket.toRequestBody(body, ApiClient.JSON_MEDIA_TYPE));
                    Request request = builder.build();
                    OkHttpClient client = apiClient.http;
                    client.getClass();
                    // execute is synchronous; a network error propagates out of invoke.
                    Response resp = client.newCall(request).execute();
                    try {
                        String responseBody = ApiClient.readBody(resp);
                        // The body must parse as a JSON object or this throws; the version read
                        // from it is not used.
                        new JSONObject(responseBody).optInt("version", 0);
                    } catch (Throwable e) {
                        // The response is closed on both paths: here with the pending exception
                        // attached, and below with none.
                        CloseableKt.closeFinally(resp, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(resp, null);
                    return Unit.INSTANCE;
                default:
                    String line = (String) input;
                    Intrinsics.checkNotNullParameter(line, "it");
                    // Any line whose trimmed text starts with Endpoint, in any case, is replaced
                    // whole by a normalized line holding the new value. For example, "  endpoint =
                    // old" becomes "Endpoint = " followed by arg; other lines pass through
                    // untouched.
                    return StringsKt.startsWith(StringsKt.trim(line).toString(), "Endpoint", true) ? "Endpoint = " + (String) this.arg
                            : line;
            }
        } catch (Throwable thrown) {
            // Everything thrown, including checked exceptions from the JSON and HTTP calls, leaves
            // invoke unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
