/*
 * Binds a SettingsManager to its non-suspending isMediaReferenced and exposes it as a plain
 * (String) -> Boolean, so callers can invoke it directly.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlin.jvm.internal.FunctionReferenceImpl

private class IsMediaReferencedRef(receiver: SettingsManager) : FunctionReferenceImpl(1, receiver, SettingsManager::class.java, "isMediaReferenced", "isMediaReferenced(Ljava/lang/String;)Z", 0), (String) -> Boolean {
    override fun invoke(p0: String): Boolean {
        return (receiver as SettingsManager).isMediaReferenced(p0)
    }
}
