package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Coroutine body that resolves the host. Success or any thrown failure is wrapped in the returned
 * result object, so the caller never sees an exception from here.
 */
public final class ResolveAddressSuspend extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;

    public final String dn;

    public ResolveAddressSuspend(String host, Continuation continuation) {
        super(2, continuation);
        this.dn = host;
    }

    @Override // U1.f_2
    public final Continuation create(Object obj, Continuation completion) {
        // Each start gets its own instance carrying the receiving scope, so this instance's fields
        // are never changed.
        ResolveAddressSuspend copy = new ResolveAddressSuspend(this.dn, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveAddressSuspend) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // U1.f_2
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        ResultKt.throwOnFailure(obj);
        CoroutineScope scope = (CoroutineScope) this.scope;
        String domain = this.dn;
        try {
            MediaType jsonType = ApiClient.JSON_MEDIA_TYPE;
            obj2 = KeyUtils.resolveHost(domain);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
