/*
 * A JNA callback type for a GCD work function. invoke receives the context pointer, which may be
 * null.
 */
package chat.noko.ui.platform

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** The GCD work function handed to `dispatch_async_f`; it receives the context pointer. */
fun interface DispatchWork : Callback {
    fun invoke(context: Pointer?)
}
