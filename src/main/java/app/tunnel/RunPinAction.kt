package app.tunnel

import net.dalvanix.filter.MainActivity

/**
 * Runs the PIN dialog's pause, disable or forget request through ActionRunner (with a parent's
 * code when isCode is set, else the password) and returns the FilterState it ends in.
 */
suspend fun runPinAction(
    activity: MainActivity, enrollment: Enrollment, mode: DisableMode, isCode: Boolean, credential: String, minutes: Int,
): FilterState = runBody(ActionRunner(activity, enrollment, mode, isCode, credential, minutes, null))
