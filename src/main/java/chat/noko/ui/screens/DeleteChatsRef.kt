/*
 * Binds a ChatStorage to its suspending deleteChatsForCharacter as a callable reference whose
 * invoke forwards the string argument and returns nothing.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteChatsRef(receiver: ChatStorage) : FunctionReferenceImpl(2, receiver, ChatStorage::class.java, "deleteChatsForCharacter", "deleteChatsForCharacter(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0) {
    suspend operator fun invoke(p0: String) {
        (receiver as ChatStorage).deleteChatsForCharacter(p0)
    }
}
