/*
 * Sends the device's requests to its enrolled portal and reads the replies. Every call builds its
 * request through newRequest, which adds the portal address, the bearer token and the client id
 * header, then posts JSON or issues a GET with the held OkHttp client. Replies go through
 * readBody, which reads the whole body and throws HttpStatusException on a non-success status.
 * Each response is closed on both the success path and the failure path. The static methods that
 * take a defaults bit mask let callers send null for chosen parameters, and the disable, unenroll
 * and pause calls build and check their payloads through PortalRequests.
 */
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

public final class ApiClient {
    /**
     * Content type of every request body, built once when the class loads.
     */
    public static final MediaType JSON_MEDIA_TYPE;
    /**
     * Supplies the portal base address, the device token and the device name used by every
     * request.
     */
    public final Enrollment enrollment;
    public final OkHttpClient http;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json");
    }

    public ApiClient(Enrollment enrollment) {
        this(enrollment, createHttpClient());
    }

    /**
     * Default client: 10 seconds to connect and 20 seconds between reads, with OkHttp's defaults
     * for everything else.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(10L, unit);
        httpClientBuilder.readTimeout(20L, unit);
        return httpClientBuilder.build();
    }

    /**
     * Takes the client directly, so a single OkHttpClient can be shared between instances.
     */
    public ApiClient(Enrollment enrollment, OkHttpClient httpClient) {
        Intrinsics.checkNotNullParameter(enrollment, "e");
        Intrinsics.checkNotNullParameter(httpClient, "http");
        this.enrollment = enrollment;
        this.http = httpClient;
    }

    // defaults: bit mask of the parameters that take their default value (null)
    public static Long disableFilter(ApiClient apiClient, String password, String code, Long until, int defaults) throws IOException, JSONException {
        // Bit 2 nulls password and bit 8 nulls until; defaults = 10 sends both as null. The value
        // checked by readAuthorizedAnswer is returned.
        String body = PortalRequests.authorizedBody("disable", (defaults & 2) != 0 ? null : password, code, (defaults & 8) != 0 ? null : until);
        Request.Builder builder = apiClient.newRequest("/api/mobile/authorize");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
        // Calls the client directly, so a network failure comes out as the declared IOException
        // before any response exists, leaving nothing to close.
        Response response = apiClient.http.newCall(request).execute();
        Long result;
        try {
            // A failed status or a refused answer throws past the return, after the response is
            // closed.
            result = PortalRequests.readAuthorizedAnswer(readBody(response));
        } catch (Throwable th) {
            // close the response, keeping the original failure
            try {
                throw th;
            } finally {
                // On failure the response is closed with the thrown error, so an error raised
                // while closing is attached to it rather than replacing it.
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return result;
    }

    public static String readBody(Response httpResponse) throws EOFException, HttpStatusException {
        ResponseBody responseBody = httpResponse.body();
        // The body is read in full before the status is checked, so a failed reply is still
        // consumed; a missing body reads as the empty string.
        String text = responseBody != null ? bodyText(responseBody) : "";
        if (httpResponse.isSuccessful()) {
            return text;
        }
        // Only the status code goes into the exception; the body text read above is dropped.
        throw new HttpStatusException(httpResponse.code());
    }

    // defaults: bit mask of the parameters that take their default value (null)
    public static void reportStatus(ApiClient apiClient, Boolean tunnelUp, Boolean adminActive, int defaults) throws EOFException, JSONException, HttpStatusException {
        // Example: defaults = 3 sends the empty object {}.
        if ((defaults & 1) != 0) {
            tunnelUp = null;
        }
        if ((defaults & 2) != 0) {
            adminActive = null;
        }
        // A null flag leaves its key out of the JSON rather than sending false.
        JSONObject json = new JSONObject();
        if (tunnelUp != null) {
            json.put("tunnel", tunnelUp.booleanValue() ? "up" : "down");
        }
        if (adminActive != null) {
            json.put("admin", adminActive.booleanValue());
        }
        Request.Builder builder = apiClient.newRequest("/api/mobile/report");
        String body = json.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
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

    public static int createRequest(ApiClient apiClient, String kind, String target, String label, Integer minutes) throws EOFException, JSONException, HttpStatusException {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(label, "label");
        // note is always sent empty. minutes is added only when it is not null.
        JSONObject json = new JSONObject().put("kind", kind).put("target", target).put("label", label).put("note", "");
        if (minutes != null) {
            json.put("minutes", minutes.intValue());
        }
        Request.Builder builder = apiClient.newRequest("/api/mobile/request");
        String body = json.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
        Response response = execute(apiClient.http, request);
        int id;
        try {
            // The new request's id comes from the reply; a reply without an id that can be read as
            // an int gives 0.
            id = new JSONObject(readBody(response)).optInt("id", 0);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return id;
    }

    // defaults: bit mask of the parameters that take their default value (null)
    public static void forgetDevice(ApiClient apiClient, String password, String code, Long until, int defaults) throws IOException, JSONException {
        // Here bit 1 nulls password and bit 4 nulls until; the bit positions differ from authorize.
        // Example: defaults = 5 sends both as null.
        String body = PortalRequests.authorizedBody(null, (defaults & 1) != 0 ? null : password, code, (defaults & 4) != 0 ? null : until);
        Request.Builder builder = apiClient.newRequest("/api/mobile/unenroll");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
        Response response = apiClient.http.newCall(request).execute();
        try {
            // The checked value is discarded; only a failure, thrown here, reaches the caller.
            PortalRequests.readAuthorizedAnswer(readBody(response));
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public final void reportEvents(JSONArray events) throws EOFException, JSONException, HttpStatusException {
        // Posts to the same report endpoint as reportStatus, but with the events array under
        // "events" and no status flags.
        JSONObject json = new JSONObject().put("events", events);
        Request.Builder builder = newRequest("/api/mobile/report");
        String body = json.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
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

    public final kotlin.Pair pause(String password, int minutes, String code) throws IOException, JSONException {
        // minutes is added to the JSON that authorizedBody returns.
        String body = new JSONObject(PortalRequests.authorizedBody(null, password, code, null)).put("minutes", minutes).toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        Request.Builder builder = newRequest("/api/mobile/pause");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
        Response response = this.http.newCall(request).execute();
        kotlin.Pair pair;
        try {
            // The body text is parsed twice: once by readAuthorizedAnswer for the verified value,
            // and once more below for until.
            String text = readBody(response);
            Long verified = PortalRequests.readAuthorizedAnswer(text);
            // until falls back to 0 when the reply has no numeric until; the pair holds until
            // first and the verified value second.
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
        Request.Builder builder = newRequest("/api/mobile/profile");
        JSONObject json = new JSONObject().put("device_name", profile.name).put("kind", profile.kind).put("model", profile.model);
        // allow_uninstall is sent only as false; when uninstall is allowed, the key is left out.
        if (!profile.allowUninstall) {
            json.put("allow_uninstall", false);
        }
        String body = json.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        builder.method("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
        Request request = builder.build();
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

    public final Request.Builder newRequest(String path) {
        Request.Builder requestBuilder = new Request.Builder();
        // Builds the URL by plain concatenation, so each path passed in begins with a slash and
        // portal is used exactly as stored.
        requestBuilder.url(enrollment.portal + path);
        // Every request carries the device token as a bearer credential, plus the client id read
        // from ClientIdHolder.
        requestBuilder.header("Authorization", "Bearer ".concat(enrollment.deviceToken));
        requestBuilder.header("X-Matzpen-App", (String) ClientIdHolder.clientId.getValue());
        return requestBuilder;
    }

    public final DeviceStatus fetchStatus(boolean withSecret) throws EOFException, JSONException, HttpStatusException {
        // withSecret adds the secret=1 query, and the reply is parsed together with the enrolled
        // device name.
        Request.Builder builder = newRequest("/api/mobile/status" + (withSecret ? "?secret=1" : ""));
        builder.method("GET", null);
        Request request = builder.build();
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

    /**
     * Reads the body as a string, rethrowing any IOException unchecked so that callers need not
     * declare it.
     */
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
