package app.tunnel;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import net.dalvanix.filter.FilterApp;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bodies of the parent-authorized requests (authorize, unenroll, pause) and the reading of
 * their answers, the manual-reconnect choice, event logging and
 * the widget JSON fetch.
 */
public final class PortalRequests {
    /**
     * When set, a manual reconnect first probes the endpoint with a handshake instead of
     * restarting the tunnel.
     */
    public static volatile boolean softReconnect;

    private PortalRequests() {
    }

    /**
     * The JSON body of an authorized request: the action (when given), the parent's password or
     * code (whichever is given) and until (when given). Null values are left out.
     */
    public static String authorizedBody(String action, String password, String code, Long until) throws JSONException {
        JSONObject body = new JSONObject();
        if (action != null) {
            body.put("action", action);
        }
        if (password != null) {
            body.put("password", password);
        }
        if (code != null) {
            body.put("code", code);
        }
        if (until != null) {
            body.put("until", until.longValue());
        }
        return body.toString();
    }

    /**
     * Reads the answer of an authorized request. It must be a JSON object; a false "ok" throws.
     * Returns the time step the server recorded for the code ("step"), or null when there is none.
     */
    public static Long readAuthorizedAnswer(String text) throws JSONException, IOException {
        JSONObject answer = new JSONObject(text);
        if (!answer.optBoolean("ok", true)) {
            throw new IOException("refused: " + answer.optString("error", ""));
        }
        if (!answer.has("step") || answer.isNull("step")) {
            return null;
        }
        return answer.getLong("step");
    }

    /**
     * Logs the event and sends it to the portal on its own thread; a device that is not enrolled
     * sends nothing. Failures are only logged.
     */
    public static void logEvent(Context context, String name) {
        long now = System.currentTimeMillis();
        Log.i("Events", name);
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                Enrollment enrollment = ((FilterApp) app).getEnrollmentStore().current();
                if (enrollment == null) {
                    return;
                }
                JSONArray events = new JSONArray().put(new JSONObject().put("event", name).put("ts", now));
                new ApiClient(enrollment).reportEvents(events);
            } catch (Exception e) {
                Log.w("Events", "report " + name + ": " + e.getMessage());
            }
        }, "log-event").start();
    }

    /** GETs target and returns its body, which must be JSON. A failed status throws. */
    public static String fetchWidgetJson(String target) throws IOException, JSONException {
        Request request = new Request.Builder().url(target).get().build();
        try (Response response = KeyUtils.newHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code());
            }
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            new JSONObject(text);
            return text;
        }
    }
}
