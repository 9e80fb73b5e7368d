package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that fetches the device status. Success or thrown failure is wrapped in the returned result,
 * never propagated.
 */
public final class FetchStatusJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final Enrollment enrollment;

    public FetchStatusJob(Enrollment enrollment, Continuation continuation) {
        super(2, continuation);
        this.enrollment = enrollment;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        FetchStatusJob copy = new FetchStatusJob(this.enrollment, completion);
        copy.scope = obj;
        return copy;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchStatusJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        ResultKt.throwOnFailure(obj);
        try {
            // The argument is true exactly when no parentSecret is stored, that is, when it has
            // length 0.
            obj2 = new ApiClient(enrollment).fetchStatus(enrollment.parentSecret.length() == 0);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
