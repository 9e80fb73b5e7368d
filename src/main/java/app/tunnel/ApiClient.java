package app.tunnel;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call builds its request from the enrollment's portal and token. Each response is closed on
 * both success and failure.
 */
public final class ApiClient {
    public static final u2.o_2 JSON;
    public final Enrollment enrollment;
    public final u2.q_2 http;

    static {
        Pattern pattern = u2.o_2.c;
        JSON = C2.d_2.p("application/json");
    }

    public ApiClient(Enrollment enrollment) {
        this(enrollment, createHttpClient());
    }

    private static u2.q_2 createHttpClient() {
        u2.p_2 httpClientBuilder = new u2.p_2();
        TimeUnit unit = TimeUnit.SECONDS;
        // Two timeouts are set: 10 and 20 seconds.
        httpClientBuilder.a(10L, unit);
        httpClientBuilder.b(20L, unit);
        return new u2.q_2(httpClientBuilder);
    }

    public ApiClient(Enrollment enrollment, u2.q_2 httpClient) {
        c2.g_2.e(enrollment, "e");
        c2.g_2.e(httpClient, "http");
        this.enrollment = enrollment;
        this.http = httpClient;
    }

    // i: bit mask of the parameters that take their default value (null)
    public static Long authorize(ApiClient apiClient, String str, String str2, Long l, int i) throws IOException, JSONException {
        // Here bit 2 nulls str and bit 8 nulls l. Example: i = 10 sends both as null. The value
        // checked by verify is returned.
        String body = Blake2s.sign("disable", (i & 2) != 0 ? null : str, str2, (i & 8) != 0 ? null : l);
        f0.b_2 newRequest = apiClient.newRequest("/api/mobile/authorize");
        newRequest.i("POST", a.a_2.j(body, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(apiClient.http, request).c();
        Long result;
        try {
            // A failed status or a failed verify throws past the return, after the response is
            // closed.
            result = Blake2s.verify(readBody(response));
        } catch (Throwable th) {
            // close the response, keeping the original failure
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
        return result;
    }

    public static String readBody(u2.t_2 httpResponse) throws EOFException, HttpStatusException {
        u2.u_2 responseBody = httpResponse.h;
        // A missing body reads as an empty string.
        String text = responseBody != null ? responseBody.f() : "";
        // The body is read before the status check, so it is consumed either way. A non-success
        // status throws HttpStatusException.
        if (httpResponse.b()) {
            return text;
        }
        throw new HttpStatusException(httpResponse.e);
    }

    // i: bit mask of the parameters that take their default value (null)
    public static void reportStatus(ApiClient apiClient, Boolean bool, Boolean bool2, int i) throws EOFException, JSONException, HttpStatusException {
        // Example: i = 3 sends the empty object {}.
        if ((i & 1) != 0) {
            bool = null;
        }
        if ((i & 2) != 0) {
            bool2 = null;
        }
        JSONObject jSONObject = new JSONObject();
        if (bool != null) {
            jSONObject.put("tunnel", bool.booleanValue() ? "up" : "down");
        }
        if (bool2 != null) {
            jSONObject.put("admin", bool2.booleanValue());
        }
        f0.b_2 newRequest = apiClient.newRequest("/api/mobile/report");
        String jSONObject2 = jSONObject.toString();
        c2.g_2.d(jSONObject2, "toString(...)");
        newRequest.i("POST", a.a_2.j(jSONObject2, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(apiClient.http, request).c();
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
    }

    public static int createRequest(ApiClient apiClient, String kind, String target, String label, Integer num) throws EOFException, JSONException, HttpStatusException {
        c2.g_2.e(kind, "kind");
        c2.g_2.e(target, "target");
        c2.g_2.e(label, "label");
        // note is always sent empty. minutes is added only when num is not null.
        JSONObject put = new JSONObject().put("kind", kind).put("target", target).put("label", label).put("note", "");
        if (num != null) {
            put.put("minutes", num.intValue());
        }
        f0.b_2 newRequest = apiClient.newRequest("/api/mobile/request");
        String jSONObject = put.toString();
        c2.g_2.d(jSONObject, "toString(...)");
        newRequest.i("POST", a.a_2.j(jSONObject, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(apiClient.http, request).c();
        int optInt;
        try {
            // A response without an id yields 0.
            optInt = new JSONObject(readBody(response)).optInt("id", 0);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
        return optInt;
    }

    // i: bit mask of the parameters that take their default value (null)
    public static void unenroll(ApiClient apiClient, String str, String str2, Long l, int i) throws IOException, JSONException {
        // Here bit 1 nulls str and bit 4 nulls l; the bit positions differ from authorize.
        // Example: i = 5 sends both as null.
        String body = Blake2s.sign(null, (i & 1) != 0 ? null : str, str2, (i & 4) != 0 ? null : l);
        f0.b_2 newRequest = apiClient.newRequest("/api/mobile/unenroll");
        newRequest.i("POST", a.a_2.j(body, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(apiClient.http, request).c();
        try {
            Blake2s.verify(readBody(response));
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
    }

    public final void reportEvents(JSONArray jSONArray) throws EOFException, JSONException, HttpStatusException {
        JSONObject put = new JSONObject().put("events", jSONArray);
        f0.b_2 newRequest = newRequest("/api/mobile/report");
        String jSONObject = put.toString();
        c2.g_2.d(jSONObject, "toString(...)");
        newRequest.i("POST", a.a_2.j(jSONObject, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(this.http, request).c();
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
    }

    public final O1.c_2 pause(String str, int i, String str2) throws IOException, JSONException {
        // minutes is added to the JSON that sign returns.
        String jSONObject = new JSONObject(Blake2s.sign(null, str, str2, null)).put("minutes", i).toString();
        c2.g_2.d(jSONObject, "toString(...)");
        f0.b_2 newRequest = newRequest("/api/mobile/pause");
        newRequest.i("POST", a.a_2.j(jSONObject, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(this.http, request).c();
        O1.c_2 pair;
        try {
            String text = readBody(response);
            Long verified = Blake2s.verify(text);
            // The same body is read twice: once by verify and once for until, which is 0 when
            // absent. The pair holds until first, then the verified value.
            Long until = Long.valueOf(new JSONObject(text).optLong("until", 0L));
            pair = new O1.c_2(until, verified);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
        return pair;
    }

    public final void updateProfile(Profile profile) throws EOFException, JSONException, HttpStatusException {
        f0.b_2 newRequest = newRequest("/api/mobile/profile");
        JSONObject put = new JSONObject().put("device_name", profile.name).put("kind", profile.kind).put("model", profile.model);
        // allow_uninstall is sent only when false; a true value is left out.
        if (!profile.allowUninstall) {
            put.put("allow_uninstall", false);
        }
        String jSONObject = put.toString();
        c2.g_2.d(jSONObject, "toString(...)");
        newRequest.i("POST", a.a_2.j(jSONObject, JSON));
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(this.http, request).c();
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
    }

    public final f0.b_2 newRequest(String str) {
        f0.b_2 requestBuilder = new f0.b_2();
        Enrollment enrollment = this.enrollment;
        // The path is appended to portal as is, so a portal ending in a slash gives a double
        // slash.
        requestBuilder.n(enrollment.portal + str);
        requestBuilder.h("Authorization", "Bearer ".concat(enrollment.deviceToken));
        requestBuilder.h("X-Matzpen-App", (String) ClientIdHolder.clientId.a());
        return requestBuilder;
    }

    public final DeviceStatus fetchStatus(boolean z) throws EOFException, JSONException, HttpStatusException {
        // Passing true adds the secret=1 query.
        f0.b_2 newRequest = newRequest("/api/mobile/status" + (z ? "?secret=1" : ""));
        newRequest.i("GET", null);
        B2.h_2 request = newRequest.a();
        u2.t_2 response = new y2.i(this.http, request).c();
        DeviceStatus status;
        try {
            JSONObject object = new JSONObject(readBody(response));
            status = a.a_2.F(this.enrollment.deviceName, object);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                C2.d_2.g(response, th);
            }
        }
        C2.d_2.g(response, null);
        return status;
    }
}
