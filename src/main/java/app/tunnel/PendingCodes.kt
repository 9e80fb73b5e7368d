package app.tunnel

import net.dalvanix.filter.MainActivity

/** The user-store key of the parent's codes that were accepted offline for this action. */
fun pendingListKey(mode: DisableMode): String =
    if (mode == DisableMode.DISABLE) "pending_disable" else "pending_unenroll"

/**
 * Sends the parent's codes that were accepted offline (PendingCode items) to the portal, each with
 * the time step it was accepted at: DISABLE ones through disableFilter, FORGET ones through
 * forgetDevice, to the portal and with the token kept beside the code (the device may have
 * forgotten its enrollment since). Each code that went through leaves its list in the user store;
 * one that failed stays there for the next run.
 */
fun sendPendingCodes(activity: MainActivity, items: List<*>, mode: DisableMode) {
    val sent = ArrayList<PendingCode>()
    for (item in items) {
        val pending = item as PendingCode
        // the request needs only the portal and the token, kept beside the code
        val enrollment = Enrollment(pending.portal, pending.token, "", "", "", "", "")
        val api = ApiClient(enrollment)
        val result = runCatching {
            if (mode == DisableMode.DISABLE) {
                ApiClient.disableFilter(api, null, pending.code, pending.counter, 2)
            } else {
                ApiClient.forgetDevice(api, null, pending.code, pending.counter, 1)
            }
        }
        if (result.isSuccess) sent.add(pending)
    }
    if (sent.isEmpty()) return
    val store = activity.userStore
    val key = pendingListKey(mode)
    synchronized(UsageStore.lock) {
        val left = PendingCode.fromJson(store.prefs.getString(key, null)).filterNot(sent::contains)
        store.prefs.edit().putString(key, if (left.isEmpty()) null else PendingCode.toJson(left)).commit()
    }
}
