package app.tunnel;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call builds its request from the enrollment's portal and token. Each response is closed on
 * both success and failure.
 */
public final class ApiClient {
    public static final MediaType JSON_MEDIA_TYPE;
    public final Enrollment enrollment;
    public final OkHttpClient http;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json");
    }

    public ApiClient(Enrollment enrollment) {
        this(enrollment, createHttpClient());
    }

    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Two timeouts are set: 10 and 20 seconds.
        httpClientBuilder.connectTimeout(10L, unit);
        httpClientBuilder.readTimeout(20L, unit);
        return httpClientBuilder.build();
    }

    public ApiClient(Enrollment enrollment, OkHttpClient httpClient) {
        Intrinsics.checkNotNullParameter(enrollment, "e");
        Intrinsics.checkNotNullParameter(httpClient, "http");
        this.enrollment = enrollment;
        this.http = httpClient;
    }

    // i: bit mask of the parameters that take their default value (null)
    public static Long disableFilter(ApiClient apiClient, String str, String str2, Long l, int i) throws IOException, JSONException {
        // Here bit 2 nulls str and bit 8 nulls l. Example: i = 10 sends both as null. The value
        // checked by verify is returned.
        String body = PortalRequests.sign("disable", (i & 2) != 0 ? null : str, str2, (i & 8) != 0 ? null : l);
        Request.Builder newRequest = apiClient.newRequest("/api/mobile/authorize");
        newRequest.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = apiClient.http.newCall(request).execute();
        Long result;
        try {
            // A failed status or a failed verify throws past the return, after the response is
            // closed.
            result = PortalRequests.verify(readBody(response));
        } catch (Throwable th) {
            // close the response, keeping the original failure
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return result;
    }

    public static String readBody(Response httpResponse) throws EOFException, HttpStatusException {
        ResponseBody responseBody = httpResponse.body();
        // A missing body reads as an empty string.
        String text = responseBody != null ? bodyText(responseBody) : "";
        // The body is read before the status check, so it is consumed either way. A non-success
        // status throws HttpStatusException.
        if (httpResponse.isSuccessful()) {
            return text;
        }
        throw new HttpStatusException(httpResponse.code());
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
        Request.Builder newRequest = apiClient.newRequest("/api/mobile/report");
        String jSONObject2 = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
        newRequest.method("POST", RequestBody.create(jSONObject2, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = execute(apiClient.http, request);
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public static int createRequest(ApiClient apiClient, String kind, String target, String label, Integer num) throws EOFException, JSONException, HttpStatusException {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(label, "label");
        // note is always sent empty. minutes is added only when num is not null.
        JSONObject put = new JSONObject().put("kind", kind).put("target", target).put("label", label).put("note", "");
        if (num != null) {
            put.put("minutes", num.intValue());
        }
        Request.Builder newRequest = apiClient.newRequest("/api/mobile/request");
        String jSONObject = put.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        newRequest.method("POST", RequestBody.create(jSONObject, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = execute(apiClient.http, request);
        int optInt;
        try {
            // A response without an id yields 0.
            optInt = new JSONObject(readBody(response)).optInt("id", 0);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return optInt;
    }

    // i: bit mask of the parameters that take their default value (null)
    public static void forgetDevice(ApiClient apiClient, String str, String str2, Long l, int i) throws IOException, JSONException {
        // Here bit 1 nulls str and bit 4 nulls l; the bit positions differ from authorize.
        // Example: i = 5 sends both as null.
        String body = PortalRequests.sign(null, (i & 1) != 0 ? null : str, str2, (i & 4) != 0 ? null : l);
        Request.Builder newRequest = apiClient.newRequest("/api/mobile/unenroll");
        newRequest.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = apiClient.http.newCall(request).execute();
        try {
            PortalRequests.verify(readBody(response));
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public final void reportEvents(JSONArray jSONArray) throws EOFException, JSONException, HttpStatusException {
        JSONObject put = new JSONObject().put("events", jSONArray);
        Request.Builder newRequest = newRequest("/api/mobile/report");
        String jSONObject = put.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        newRequest.method("POST", RequestBody.create(jSONObject, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = execute(this.http, request);
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public final kotlin.Pair pause(String str, int i, String str2) throws IOException, JSONException {
        // minutes is added to the JSON that sign returns.
        String jSONObject = new JSONObject(PortalRequests.sign(null, str, str2, null)).put("minutes", i).toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        Request.Builder newRequest = newRequest("/api/mobile/pause");
        newRequest.method("POST", RequestBody.create(jSONObject, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = this.http.newCall(request).execute();
        kotlin.Pair pair;
        try {
            String text = readBody(response);
            Long verified = PortalRequests.verify(text);
            // The same body is read twice: once by verify and once for until, which is 0 when
            // absent. The pair holds until first, then the verified value.
            Long until = Long.valueOf(new JSONObject(text).optLong("until", 0L));
            pair = new kotlin.Pair(until, verified);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return pair;
    }

    public final void updateProfile(Profile profile) throws EOFException, JSONException, HttpStatusException {
        Request.Builder newRequest = newRequest("/api/mobile/profile");
        JSONObject put = new JSONObject().put("device_name", profile.name).put("kind", profile.kind).put("model", profile.model);
        // allow_uninstall is sent only when false; a true value is left out.
        if (!profile.allowUninstall) {
            put.put("allow_uninstall", false);
        }
        String jSONObject = put.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        newRequest.method("POST", RequestBody.create(jSONObject, JSON_MEDIA_TYPE));
        Request request = newRequest.build();
        Response response = execute(this.http, request);
        try {
            readBody(response);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public final Request.Builder newRequest(String str) {
        Request.Builder requestBuilder = new Request.Builder();
        Enrollment enrollment = this.enrollment;
        // The path is appended to portal as is, so a portal ending in a slash gives a double
        // slash.
        requestBuilder.url(enrollment.portal + str);
        requestBuilder.header("Authorization", "Bearer ".concat(enrollment.deviceToken));
        requestBuilder.header("X-Matzpen-App", (String) ClientIdHolder.clientId.getValue());
        return requestBuilder;
    }

    public final DeviceStatus fetchStatus(boolean z) throws EOFException, JSONException, HttpStatusException {
        // Passing true adds the secret=1 query.
        Request.Builder newRequest = newRequest("/api/mobile/status" + (z ? "?secret=1" : ""));
        newRequest.method("GET", null);
        Request request = newRequest.build();
        Response response = execute(this.http, request);
        DeviceStatus status;
        try {
            JSONObject object = new JSONObject(readBody(response));
            status = DeviceStatus.parse(this.enrollment.deviceName, object);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return status;
    }

    /** OkHttp's IOException leaves unchecked: the callers' throws lists name only EOFException. */
    private static Response execute(OkHttpClient client, Request request) {
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static String bodyText(ResponseBody body) {
        try {
            return body.string();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Throws thrown as it is, checked or not, without declaring it (also DnsQueryAction's). */
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
