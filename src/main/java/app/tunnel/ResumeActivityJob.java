package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** Coroutine body that resumes through the activity's app instance and returns the outcome as a result. */
public final class ResumeActivityJob extends U1.f_2 implements b2.p_2 {
    public Object L$0;
    public final MainActivity $activity;

    public ResumeActivityJob(final MainActivity mainActivity, final S1.d_2 continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
    }

    @Override
    public final S1.d_2 b(Object value, S1.d_2 continuation) {
        final ResumeActivityJob resumeActivityJob = new ResumeActivityJob(this.$activity, continuation);
        resumeActivityJob.L$0 = value;
        return resumeActivityJob;
    }

    @Override
    public final Object d(final Object coroutineScope, final Object continuation) {
        return ((ResumeActivityJob) b((k2.r_2) coroutineScope, (S1.d_2) continuation)).e(O1.h_2.a);
    }

    @Override
    public final Object e(final Object o) {
        C0.f_2.W(o);
        final MainActivity $activity = this.$activity;
        Object result;
        // Any Throwable from resume() is caught here. The outcome is therefore handed back inside
        // O1.e_2 rather than escaping e.
        try {
            $activity.getAppInstance().getController().resume();
            result = O1.h_2.a;
        }
        catch (Throwable t) {
            result = C0.f_2.k(t);
        }
        return new O1.e_2(result);
    }
}
