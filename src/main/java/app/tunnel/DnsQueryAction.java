package app.tunnel;

import android.os.SystemClock;

import java.util.Arrays;


import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Kind 0 resolves a DNS query over HTTPS. Kind 1 verifies a code against the enrollment, stores
 * the resulting action in owner.element and returns the new backoff state.
 */
public final class DnsQueryAction implements kotlin.jvm.functions.Function1 {
  public final int kind;
  public final Ref.ObjectRef owner;
  public final Object primary;
  public final Object fallback;

  public DnsQueryAction(Ref.ObjectRef holder, OkHttpClient httpClient, OkHttpClient fallbackClient) {
    this.kind = 0;
    this.owner = holder;
    this.primary = httpClient;
    this.fallback = fallbackClient;
  }

  public DnsQueryAction(Enrollment enrollment, String code, Ref.ObjectRef holder) {
    this.kind = 1;
    this.primary = enrollment;
    this.fallback = code;
    this.owner = holder;
  }

  @Override
  public final Object invoke(Object input) {
    try {
    switch (this.kind) {
      case 0: {
        Ref.ObjectRef holder = this.owner;
        OkHttpClient client = (OkHttpClient) this.primary;
        OkHttpClient fallbackClient = (OkHttpClient) this.fallback;
        byte[] query = (byte[]) input;
        Intrinsics.checkNotNullParameter(query, "q");
        DnsConfig dnsConfig = (DnsConfig) holder.element;
        if (dnsConfig != null) {
          // Without a bootstrap resolver, the fallback client sends the request.
          if (dnsConfig.bootstrapResolver == null) {
            client = fallbackClient;
          }
          // Works on a copy so the caller's query keeps its ID. A zero ID lets identical queries
          // share HTTP cache entries.
          byte[] payload = Arrays.copyOf(query, query.length);
          Intrinsics.checkNotNullExpressionValue(payload, "copyOf(...)");
          // Clear the DNS message ID.
          payload[0] = 0;
          payload[1] = 0;
          RequestBody body = RequestBody.create(payload, DnsConfig.dnsMediaType);
          Request.Builder builder = new Request.Builder();
          builder.url(System.getProperty("filter.doh.url", "https://family.cloudflare-dns.com/dns-query"));
          // The query goes as a DNS wire-format POST body, which DNS-over-HTTPS accepts.
          builder.method("POST", body);
          builder.header("accept", "application/dns-message");
          Request request = builder.build();
          Call call = client.newCall(request);
          Response response = call.execute();
          byte[] answer = null;
          try {
            if (response.isSuccessful()) {
              ResponseBody responseBody = response.body();
              if (responseBody != null) {
                byte[] bytes = responseBody.bytes();
                // Only a successful response with at least a 12-byte DNS header counts; anything
                // else yields null.
                if (bytes.length >= 12) {
                  answer = bytes;
                }
              }
            }
          } catch (Throwable error) {
            CloseableKt.closeFinally(response, error);
            throw error;
          }
          // The response is closed on both the normal and the failing path.
          CloseableKt.closeFinally(response, null);
          return answer;
        }
        // Reached only when owner.element holds no DnsConfig, and this always ends in an exception.
        Intrinsics.throwUninitializedPropertyAccessException("d");
        throw null;
      }
      default: {
        BackoffState state = (BackoffState) input;
        Intrinsics.checkNotNullParameter(state, "s");
        Enrollment enrollment = (Enrollment) this.primary;
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        String deviceId = enrollment.deviceId;
        String code = (String) this.fallback;
        // Gets wall-clock time, elapsed time since boot and the fixed command "off".
        Pair pair = OtpVerifier.verifyCode(enrollment.parentSecret, deviceId, code, nowWall, state, "off", nowElapsed);
        Object action = pair.getFirst();
        BackoffState newState = (BackoffState) pair.getSecond();
        // The action goes out through owner.element; only the new backoff state is returned.
        this.owner.element = action;
        return newState;
      }
    }
    } catch (Throwable thrown) {
      // OkHttp's IOExceptions leave invoke unchanged, as they do from Kotlin.
      throw ApiClient.sneakyThrow(thrown);
    }
  }
}
