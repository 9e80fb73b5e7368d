package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that fetches status. Success or thrown failure is wrapped in the returned result,
 * never propagated.
 */
public final class SetupSuspend extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final Enrollment settings;

    public SetupSuspend(Enrollment enrollment, Continuation continuation) {
        super(2, continuation);
        this.settings = enrollment;
    }

    @Override // U1.f_2
    public final Continuation create(Object obj, Continuation completion) {
        SetupSuspend copy = new SetupSuspend(this.settings, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((SetupSuspend) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // U1.f_2
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        ResultKt.throwOnFailure(obj);
        CoroutineScope scope = (CoroutineScope) this.scope;
        Enrollment settings = this.settings;
        try {
            // The argument is true exactly when no parentSecret is stored, that is, when it has
            // length 0.
            obj2 = new ApiClient(settings).fetchStatus(settings.parentSecret.length() == 0);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
