package app.tunnel;

import android.content.Context;

import app.dns.RequestHandler;
import net.dalvanix.filter.FilterApp;

/**
 * The policy sync of one context: fetches the policy (PolicyFetcher kind 0, which also applies it
 * to the tunnel), stores it in store (RequestHandler kind 4) and sends the day's usage report
 * (RequestHandler kind 5). Without an enrollment there is nothing to sync.
 */
public final class PolicySync {
    public final Context context;
    public final PolicyStore store;

    public PolicySync(Context context) {
        this.context = context;
        this.store = new PolicyStore(context);
    }

    public final void sync() {
        Enrollment enrollment = ((FilterApp) context.getApplicationContext()).getEnrollmentStore().current();
        if (enrollment == null) {
            return;
        }
        ApiClient apiClient = new ApiClient(enrollment);
        DevicePolicy policy = new PolicyFetcher(apiClient, this, 0).invoke();
        new RequestHandler(4, this).invoke(policy);
        UsageTracker tracker = new UsageTracker(context);
        tracker.useTrustedTime(policy);
        new RequestHandler(5, apiClient).invoke(tracker.dailyReport());
    }
}
