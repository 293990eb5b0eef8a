/*
 * Binds a SettingsManager to its suspending deleteEntry, so that the bound call can be passed
 * around as a function value.
 */
package chat.noko.ui.screens

import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteEntryRef(receiver: SettingsManager) : FunctionReferenceImpl(2, receiver, SettingsManager::class.java, "deleteEntry", "deleteEntry(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0) {
    suspend operator fun invoke(p0: String): EntryWriteResult {
        // Returns the EntryWriteResult unchanged for the caller to inspect.
        return (receiver as SettingsManager).deleteEntry(p0)
    }
}
