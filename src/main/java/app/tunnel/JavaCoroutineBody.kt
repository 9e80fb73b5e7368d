package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs a coroutine body written in Java (a SuspendLambda such as EnrollJob or FetchStatusJob)
 * in the caller's context and gives back what it returned as a Result.
 *
 * Java cannot box a kotlin.Result, so those bodies return the value itself, or the Result.Failure
 * that ResultKt.createFailure made from what they caught. Result.success keeps that raw form as it
 * is, so the Result reads as a failure exactly when the body returned one.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> runJavaBody(body: Any): Result<T> =
    Result.success(coroutineScope(body as suspend CoroutineScope.() -> Any?) as T)
