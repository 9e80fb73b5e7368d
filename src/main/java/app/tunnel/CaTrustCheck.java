package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * Checks whether the device trusts the stored CA certificate bytes. create makes a fresh instance
 * with the same bytes for each continuation.
 */
public final class CaTrustCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final byte[] bytes;

    public CaTrustCheck(byte[] bytes, Continuation continuation) {
        super(2, continuation);
        this.bytes = bytes;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CaTrustCheck(bytes, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((CaTrustCheck) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return CaCertificate.isTrusted(bytes);
    }
}
