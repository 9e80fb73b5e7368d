package app.tunnel;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalvanix.filter.GuardService;

/**
 * Kind 0 resolves a DNS query over HTTPS. Kind 1 verifies a code against the enrollment, stores
 * the resulting action in owner.c and returns the new backoff state.
 */
public final class DnsQueryAction implements b2.l_2 {
  public final int kind;
  public final c2.j owner;
  public final Object primary;
  public final Object fallback;

  public DnsQueryAction(c2.j holder, u2.q_2 httpClient, u2.q_2 fallbackClient) {
    this.kind = 0;
    this.owner = holder;
    this.primary = httpClient;
    this.fallback = fallbackClient;
  }

  public DnsQueryAction(Enrollment enrollment, String code, c2.j holder) {
    this.kind = 1;
    this.primary = enrollment;
    this.fallback = code;
    this.owner = holder;
  }

  @Override
  public final Object g(Object o) {
    long nowWall;
    switch (this.kind) {
      case 0: {
        c2.j holder = this.owner;
        u2.q_2 client = (u2.q_2) this.primary;
        u2.q_2 fallbackClient = (u2.q_2) this.fallback;
        byte[] q = (byte[]) o;
        c2.g_2.e(q, "q");
        ArrayList addrs = DnsConfig.bootstrapAddresses;
        DnsConfig dnsConfig = (DnsConfig) holder.c;
        if (dnsConfig != null) {
          // Without a bootstrap engine, the fallback client sends the request.
          if (dnsConfig.engine == null) {
            client = fallbackClient;
          }
          // Works on a copy so the caller's query keeps its ID. A zero ID lets identical queries
          // share HTTP cache entries.
          byte[] payload = Arrays.copyOf(q, q.length);
          c2.g_2.d(payload, "copyOf(...)");
          // Clear the DNS message ID.
          payload[0] = 0;
          payload[1] = 0;
          u2.o_2 mediaType = DnsConfig.dnsMediaType;
          int length = payload.length;
          v2.b_2.c(payload.length, 0, length);
          g1.m_2 body = new g1.m_2(mediaType, length, payload, 0);
          f0.b_2 builder = new f0.b_2();
          builder.n("https://family.cloudflare-dns.com/dns-query");
          // The query goes as a DNS wire-format POST body, which DNS-over-HTTPS accepts.
          builder.i("POST", body);
          builder.h("accept", "application/dns-message");
          B2.h_2 request = builder.a();
          y2.i call = new y2.i(client, request);
          u2.t_2 response = call.c();
          byte[] answer = null;
          try {
            if (response.b()) {
              u2.u_2 responseBody = response.h;
              if (responseBody != null) {
                byte[] bytes = responseBody.a();
                // Only a successful response with at least a 12-byte DNS header counts; anything
                // else yields null.
                if (bytes.length >= 12) {
                  answer = bytes;
                }
              }
            }
          } catch (Throwable error) {
            C2.d_2.g(response, error);
            throw error;
          }
          // The response is closed on both the normal and the failing path.
          C2.d_2.g(response, null);
          return answer;
        }
        // Reached only when owner.c holds no DnsConfig, and this always ends in an exception.
        c2.g_2.h("d");
        throw null;
      }
      default: {
        BackoffState state = (BackoffState) o;
        int stateUnset = GuardService.STATE_UNSET;
        c2.g_2.e(state, "s");
        List actions = OtpVerifier.ACTIONS;
        Enrollment enrollment = (Enrollment) this.primary;
        nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        String deviceId = enrollment.deviceId;
        String code = (String) this.fallback;
        // Gets wall-clock time, elapsed time since boot and the fixed command "off".
        O1.c_2 pair = OtpVerifier.verifyCode(enrollment.parentSecret, deviceId, code, nowWall, state, "off", nowElapsed);
        BlockAction action = (BlockAction) pair.b;
        BackoffState newState = (BackoffState) pair.c;
        // The action goes out through owner.c; only the new backoff state is returned.
        this.owner.c = action;
        return newState;
      }
    }
  }
}
