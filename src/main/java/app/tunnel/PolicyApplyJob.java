package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** Enrolls with the given link and profile, then saves the enrollment on the activity. */
public final class PolicyApplyJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object L$0;
    public final MainActivity $activity;
    public final EnrollLink $policy;
    public final Profile $settings;

    /**
     * The argument order differs from the field order: the continuation comes first, then the
     * activity, the link and the profile.
     */
    public PolicyApplyJob(final kotlin.coroutines.Continuation continuation, final MainActivity mainActivity, final EnrollLink enrollLink, final Profile profile) {
        super(2, continuation);
        this.$policy = enrollLink;
        this.$settings = profile;
        this.$activity = mainActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        final PolicyApplyJob policyJob = new PolicyApplyJob(continuation, this.$activity, this.$policy, this.$settings);
        policyJob.L$0 = value;
        return policyJob;
    }

    @Override
    public final Object invoke(final Object coroutineScope, final Object continuation) {
        return ((PolicyApplyJob) create((kotlinx.coroutines.CoroutineScope) coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        kotlin.ResultKt.throwOnFailure(o);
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
            result = kotlin.ResultKt.createFailure(t);
        }
        return result;
    }
}
