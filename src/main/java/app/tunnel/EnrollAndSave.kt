package app.tunnel

import net.dalvanix.filter.MainActivity

/**
 * Enrolls with the link and profile through EnrollJob, which also saves the enrollment on
 * the activity, and returns the enrollment; a failure of either step is thrown.
 */
suspend fun enrollAndSave(activity: MainActivity, link: EnrollLink, profile: Profile?): Enrollment =
    runBody(EnrollJob(null, activity, link, profile))
