// Stand-in for androidx.lifecycle's lifecycleScope extension (served only as AAR); from Java it is
// LifecycleOwnerKt.getLifecycleScope(owner).
@file:JvmName("LifecycleOwnerKt")

package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

/** The owner's scope: main thread, cancelled when the owner is destroyed. */
val LifecycleOwner.lifecycleScope: CoroutineScope
    get() = lifecycle.coroutineScope
