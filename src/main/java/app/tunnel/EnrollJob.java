package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** Enrolls with the given link and profile, then saves the enrollment on the activity. */
public final class EnrollJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final MainActivity activity;
    public final EnrollLink link;
    public final Profile profile;

    /**
     * The argument order differs from the field order: the continuation comes first, then the
     * activity, the link and the profile.
     */
    public EnrollJob(final kotlin.coroutines.Continuation continuation, final MainActivity mainActivity, final EnrollLink enrollLink, final Profile profile) {
        super(2, continuation);
        this.link = enrollLink;
        this.profile = profile;
        this.activity = mainActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        final EnrollJob job = new EnrollJob(continuation, this.activity, this.link, this.profile);
        job.scope = value;
        return job;
    }

    @Override
    public final Object invoke(final Object coroutineScope, final Object continuation) {
        return ((EnrollJob) create((kotlinx.coroutines.CoroutineScope) coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        kotlin.ResultKt.throwOnFailure(o);
        Object result;
        try {
            // result takes the enrollment before it is saved. If saveEnrollment throws, the catch
            // replaces it, and the run reports failure even though enroll itself returned.
            final Enrollment enrollment = new EnrollClient().enroll(link, profile);
            result = enrollment;
            MainActivity.saveEnrollment(activity, enrollment, profile);
        }
        catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        return result;
    }
}
