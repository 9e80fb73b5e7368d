package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** Enrolls with the given link and profile, then saves the enrollment on the activity. */
public final class PolicyApplyJob extends U1.f_2 implements b2.p_2 {
    public Object L$0;
    public final MainActivity $activity;
    public final EnrollLink $policy;
    public final Profile $settings;

    /**
     * The argument order differs from the field order: the continuation comes first, then the
     * activity, the link and the profile.
     */
    public PolicyApplyJob(final S1.d_2 continuation, final MainActivity mainActivity, final EnrollLink enrollLink, final Profile profile) {
        super(2, continuation);
        this.$policy = enrollLink;
        this.$settings = profile;
        this.$activity = mainActivity;
    }

    @Override
    public final S1.d_2 b(Object value, S1.d_2 continuation) {
        final PolicyApplyJob policyJob = new PolicyApplyJob(continuation, this.$activity, this.$policy, this.$settings);
        policyJob.L$0 = value;
        return policyJob;
    }

    @Override
    public final Object d(final Object coroutineScope, final Object continuation) {
        return ((PolicyApplyJob) b((k2.r_2) coroutineScope, (S1.d_2) continuation)).e(O1.h_2.a);
    }

    @Override
    public final Object e(final Object o) {
        C0.f_2.W(o);
        final EnrollLink $policy = this.$policy;
        final Profile $settings = this.$settings;
        final MainActivity $activity = this.$activity;
        Object result;
        try {
            // result takes the enrollment before it is saved. If saveEnrollment throws, the catch
            // replaces it, and the run reports failure even though enroll itself returned.
            final Enrollment enrollment = new EnrollClient().enroll($policy, $settings);
            result = enrollment;
            MainActivity.saveEnrollment($activity, enrollment, $settings);
        }
        catch (Throwable t) {
            result = C0.f_2.k(t);
        }
        return new O1.e_2(result);
    }
}
