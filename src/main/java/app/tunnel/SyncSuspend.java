package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Coroutine body that builds a fresh HTTP client for every run and calls pause(null, 0, null).
 * Success or thrown failure is wrapped in the result.
 */
public final class SyncSuspend extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final Enrollment settings;

    public SyncSuspend(Enrollment enrollment, Continuation continuation) {
        super(2, continuation);
        this.settings = enrollment;
    }

    @Override // U1.f_2
    public final Continuation create(Object obj, Continuation completion) {
        SyncSuspend copy = new SyncSuspend(this.settings, completion);
        copy.scope = obj;
        return copy;
    }

    @Override // b2.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((SyncSuspend) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // U1.f_2
    public final Object invokeSuspend(Object obj) {
        Object obj2;
        ResultKt.throwOnFailure(obj);
        CoroutineScope scope = (CoroutineScope) this.scope;
        Enrollment settings = this.settings;
        try {
            Object obj3 = ApiClient.JSON_MEDIA_TYPE;
            MediaType jsonType = ApiClient.JSON_MEDIA_TYPE;
            OkHttpClient client = KeyUtils.newHttpClient();
            ApiClient client2 = new ApiClient(settings, client);
            obj2 = client2.pause(null, 0, null);
        } catch (Throwable th) {
            obj2 = ResultKt.createFailure(th);
        }
        return obj2;
    }
}
