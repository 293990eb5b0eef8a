/*
 * Wraps an AvatarStorage as a callable reference to its suspending cleanupBorrowed, so that the
 * bound call can be handed on as a function value.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.core.BorrowedAsset
import chat.noko.core.SecureDeleteResult
import kotlin.jvm.internal.FunctionReferenceImpl

private class CleanupBorrowedRef(receiver: AvatarStorage) : FunctionReferenceImpl(2, receiver, AvatarStorage::class.java, "cleanupBorrowed", "cleanupBorrowed(Lchat/noko/core/BorrowedAsset;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0) {
    suspend operator fun invoke(p0: BorrowedAsset): SecureDeleteResult {
        // Casts the stored receiver back and returns its SecureDeleteResult unchanged.
        return (receiver as AvatarStorage).cleanupBorrowed(p0)
    }
}
