/*
 * Reads the device policy that is stored as JSON text under the key json in the private policy
 * preferences. The text is parsed again on every call, with the three extra fromJson arguments
 * passed as null, and nothing stored gives null.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class PolicyStore {
    public final Context context;
    public final SharedPreferences prefs;

    public PolicyStore(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.prefs = context.getSharedPreferences("policy", 0);
    }

    public final DevicePolicy loadPolicy() {
        String string = this.prefs.getString("json", null);
        if (string == null) {
            return null;
        }
        Object result;
        try {
            result = DevicePolicy.fromJson(new JSONObject(string), null, null, null);
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        // a stored policy that fails to parse counts as none
        return (DevicePolicy) (!(result instanceof kotlin.Result.Failure) ? result : null);
    }
}
