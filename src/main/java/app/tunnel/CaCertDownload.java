package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that downloads the portal's CA certificate (/ca.cer). Success or any thrown
 * failure is wrapped in the returned result object, so the caller never sees an exception from here.
 */
public final class CaCertDownload extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;

    public final String portalUrl;

    public CaCertDownload(String portalUrl, Continuation continuation) {
        super(2, continuation);
        this.portalUrl = portalUrl;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Each start gets its own instance carrying the receiving scope, so this instance's fields
        // are never changed.
        CaCertDownload copy = new CaCertDownload(this.portalUrl, completion);
        copy.scope = obj;
        return copy;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((CaCertDownload) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        ResultKt.throwOnFailure(obj);
        try {
            obj2 = KeyUtils.downloadCaCertificate(portalUrl);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
