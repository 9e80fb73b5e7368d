package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * Fetches widget JSON for target off the caller.
 */
public final class RemoteFetch extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;

    public final String target;

    public RemoteFetch(String target, Continuation continuation) {
        super(2, continuation);
        this.target = target;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        RemoteFetch remoteFetch = new RemoteFetch(target, continuation);
        remoteFetch.scope = scope;
        return remoteFetch;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((RemoteFetch) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Object outcome;
        try {
            // Any throwable, including network errors, is captured and returned inside a Result.Failure
            // instead of propagating.
            outcome = PortalRequests.fetchWidgetJson(target);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        return outcome;
    }
}
