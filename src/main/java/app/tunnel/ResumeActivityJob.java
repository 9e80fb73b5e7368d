package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** Coroutine body that resumes through the activity's app instance and returns the outcome as a result. */
public final class ResumeActivityJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final MainActivity activity;

    public ResumeActivityJob(final MainActivity mainActivity, final kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        final ResumeActivityJob job = new ResumeActivityJob(this.activity, continuation);
        job.scope = value;
        return job;
    }

    @Override
    public final Object invoke(final Object coroutineScope, final Object continuation) {
        return ((ResumeActivityJob) create((kotlinx.coroutines.CoroutineScope) coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        kotlin.ResultKt.throwOnFailure(o);
        Object result;
        // Any Throwable from resume() is caught here. The outcome is therefore handed back inside
        // a failed Result rather than thrown.
        try {
            activity.getAppInstance().getTunnelManager().resume();
            result = kotlin.Unit.INSTANCE;
        }
        catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        return result;
    }
}
