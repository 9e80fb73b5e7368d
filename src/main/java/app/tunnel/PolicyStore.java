package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class PolicyStore {
    public final Context context;
    public final SharedPreferences prefs;

    public PolicyStore(Context context) {
        c2.g_2.e(context, "context");
        this.context = context;
        this.prefs = context.getSharedPreferences("policy", 0);
    }

    public final DevicePolicy loadPolicy() {
        String string = this.prefs.getString("json", null);
        // Nothing stored and a failed parse both give null, so callers cannot tell them apart.
        if (string == null) {
            return null;
        }
        Object result;
        try {
            result = C2.d_2.F(new JSONObject(string), null, null, null);
        } catch (Throwable th) {
            result = C0.f_2.k(th);
        }
        // a stored policy that fails to parse counts as none
        return (DevicePolicy) (!(result instanceof O1.d_2) ? result : null);
    }
}
