package app.tunnel;

import android.os.Build;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrolls this device with the portal named by an enrollment link.
 *
 * POST {link.portal}/api/mobile/enroll, header X-Matzpen-App (the client id), JSON body:
 *   {"code": link code, "public_key": this device's WireGuard public key (base64),
 *    "device_name": ..., "kind": ..., "model": ..., "allow_uninstall": true|false}
 *   (the last four from the profile; without a profile device_name is Build.MODEL and the others
 *   are left out).
 * A 2xx answer is JSON:
 *   {"token": bearer token for /api/mobile/..., "device_id": ..., "user_id": ...,
 *    "device_name": ..., "parent_secret": ..., "wg_config": wg-quick text without PrivateKey}
 * Any other status throws HttpStatusException. The private key never leaves the device: it is
 * put into wg_config as "PrivateKey = ..." right after the [Interface] line.
 */
public final class EnrollClient {

    public final Enrollment enroll(EnrollLink link, Profile profile) throws IOException, JSONException {
        WgKeypair keys = new WgKeypair();
        JSONObject body = new JSONObject().put("code", link.code).put("public_key", keys.publicKeyBase64());
        if (profile != null) {
            body.put("device_name", profile.name).put("kind", profile.kind).put("model", profile.model)
                    .put("allow_uninstall", profile.allowUninstall);
        } else {
            body.put("device_name", Build.MODEL);
        }
        Request request = new Request.Builder().url(link.portal + "/api/mobile/enroll")
                .header("X-Matzpen-App", (String) ClientIdHolder.clientId.getValue())
                .post(RequestBody.create(body.toString(), ApiClient.JSON_MEDIA_TYPE)).build();
        JSONObject answer;
        try (Response response = KeyUtils.newHttpClient().newCall(request).execute()) {
            answer = new JSONObject(ApiClient.readBody(response));
        }
        String deviceName = answer.optString("device_name", body.getString("device_name"));
        return new Enrollment(link.portal, answer.getString("token"), deviceName, answer.optString("device_id", ""),
                answer.optString("user_id", ""), answer.optString("parent_secret", ""),
                withPrivateKey(answer.getString("wg_config"), keys.privateKeyBase64()));
    }

    /** Puts "PrivateKey = key" after the [Interface] line of a wg-quick text. */
    static String withPrivateKey(String config, String privateKey) {
        StringBuilder out = new StringBuilder();
        for (String line : config.split("\n", -1)) {
            out.append(line).append('\n');
            if (line.trim().equalsIgnoreCase("[Interface]")) {
                out.append("PrivateKey = ").append(privateKey).append('\n');
            }
        }
        return out.substring(0, out.length() - 1);
    }
}
