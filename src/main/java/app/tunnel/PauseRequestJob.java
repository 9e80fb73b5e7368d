/*
 * A coroutine body that sends a pause request for one enrollment. invoke makes a copy through
 * create, bound to the given scope and continuation, and runs the copy's invokeSuspend. That
 * method returns either pause's answer or a failure made from the thrown error, so runJavaBody can
 * read the outcome as a Result.
 */
package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;

/**
 * Coroutine body that builds a fresh HTTP client for every run and calls pause(null, 0, null).
 * Success or thrown failure is wrapped in the result.
 */
public final class PauseRequestJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final Enrollment enrollment;

    public PauseRequestJob(Enrollment enrollment, Continuation continuation) {
        super(2, continuation);
        this.enrollment = enrollment;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        PauseRequestJob copy = new PauseRequestJob(this.enrollment, completion);
        copy.scope = obj;
        return copy;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PauseRequestJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        // invoke always passes Unit here, so this only throws if a resumed failure value is passed
        // in.
        ResultKt.throwOnFailure(obj);
        try {
            OkHttpClient client = KeyUtils.newHttpClient();
            ApiClient client2 = new ApiClient(enrollment, client);
            obj2 = client2.pause(null, 0, null);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
