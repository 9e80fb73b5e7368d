/*
 * Coroutine body that saves the given certificate bytes to Downloads through
 * CaCertificate.saveToDownloads and returns the written file; a failed parse or write is thrown
 * from invokeSuspend as IllegalStateException. create ignores its value argument and makes a fresh
 * instance with the same bytes.
 */
package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

public final class CaCertSave extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final byte[] bytes;

    public CaCertSave(byte[] bytes, Continuation continuation) {
        super(2, continuation);
        this.bytes = bytes;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CaCertSave(bytes, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((CaCertSave) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, before any file is written.
        ResultKt.throwOnFailure(result);
        return CaCertificate.saveToDownloads(bytes);
    }
}
