package chat.noko.ui.platform

import chat.noko.core.platform.desktopIsMac
import chat.noko.core.platform.desktopIsWindows

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

import java.awt.Component
import java.awt.Window
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

/**
 * Desktop screen-capture opt-out. The native window handle is set directly via a
 * JNA downcall.
 *
 *  • Windows: SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE).
 *  • macOS:   -[NSWindow setSharingType:] with NSWindowSharingNone.
 *  • Linux:   no-op.
 *
 * All failures are swallowed: the entry points are resolved dynamically, so a
 * missing symbol must never trap the app.
 */

// Resolved once, lazily; each lookup is individually guarded so any failure only no-ops.
private val libSystem: NativeLibrary? by lazy {
    try {
        NativeLibrary.getInstance("System")
    } catch (_: Throwable) {
        null
    }
}

/**
 * Address of the GCD main queue global. It is null when libSystem or the symbol is absent, which
 * sends work to the calling-thread fallback.
 */
private val mainQueue: Pointer? by lazy {
    try {
        libSystem?.getGlobalVariableAddress("_dispatch_main_q")
    } catch (_: Throwable) {
        null
    }
}

private val dispatchAsyncF: Function? by lazy {
    try {
        libSystem?.getFunction("dispatch_async_f")
    } catch (_: Throwable) {
        null
    }
}

// In-flight main-queue trampolines. dispatch_async_f is non-blocking, so a pending
// callback is kept strongly reachable here until GCD has invoked it. Entries are
// removed on drain; only pending ones are ever held.
private val pendingWork: ConcurrentHashMap.KeySetView<DispatchWork, Boolean> = ConcurrentHashMap.newKeySet()

fun setWindowExcludedFromCapture(window: Window, excluded: Boolean) {
    try {
        when {
            desktopIsMac -> {
                val ns = macNSWindowPtr(window)
                // Zero means the NSWindow pointer could not be read, so nothing is sent.
                if (ns == 0L) return
                // -[NSWindow setSharingType:] is dispatched to the main thread.
                onMacMainThread {
                    val objc = NativeLibrary.getInstance("objc")
                    val selectors = objc.getFunction("sel_registerName")
                    // The selector is registered by name at call time, so an absent runtime throws
                    // here and is swallowed by the outer catch.
                    val selector = selectors.invokePointer(arrayOf("setSharingType:"))
                    val send = objc.getFunction("objc_msgSend")
                    val sharingNone = 0L // NSWindowSharingNone
                    val sharingReadOnly = 1L // NSWindowSharingReadOnly
                    // Turning exclusion off restores the read-only sharing type rather than
                    // read-write.
                    send.invoke(Void.TYPE, arrayOf(Pointer(ns), selector!!, if (excluded) sharingNone else sharingReadOnly))
                }
            }
            desktopIsWindows -> {
                // Without a native handle, for example before the window is shown, nothing is
                // changed.
                val hwnd = Native.getWindowPointer(window) ?: return
                val user32 = NativeLibrary.getInstance("user32")
                val set = user32.getFunction("SetWindowDisplayAffinity")
                val wdaNone = 0x00000000
                val wdaExcludeFromCapture = 0x00000011
                // The affinity call's return value is ignored, so a refused call is silently a
                // no-op.
                set.invokeInt(arrayOf(hwnd, if (excluded) wdaExcludeFromCapture else wdaNone))
            }
            else -> Unit // Linux: no opt-out API
        }
    } catch (_: Throwable) {
        // Resolution failed or incompatible JVM/OS — no-op.
    }
}

/** Runs [block] once on the AppKit main thread via GCD (`dispatch_async_f`). */
private fun onMacMainThread(block: () -> Unit) {
    val q = mainQueue
    val f = dispatchAsyncF
    if (q != null && f != null) {
        // The trampoline drops its pin once it has run on the main thread.
        lateinit var cb: DispatchWork
        cb = DispatchWork { _ ->
            try {
                block()
            } catch (_: Throwable) {
            } finally {
                // The finally removes the pin even when block throws, so pendingWork only holds
                // callbacks GCD has not yet run.
                pendingWork.remove(cb)
            }
        }
        pendingWork.add(cb) // pin until GCD invokes it
        // Pinning happens before dispatch so the callback cannot be collected before GCD invokes
        // it.
        f.invokeVoid(arrayOf(q, null, cb))
    } else {
        // No main queue — best-effort on the calling thread.
        try {
            block()
        } catch (_: Throwable) {
        }
    }
}

/**
 * Reflectively reads the NSWindow pointer behind an AWT [Window] through its peer's
 * platform window; the `ptr` field is found by scanning the class hierarchy.
 * Returns 0 on any failure.
 */
private fun macNSWindowPtr(window: Window): Long = try {
    val accessorCls = Class.forName("sun.awt.AWTAccessor")
    val getComponentAccessor = accessorCls.getMethod("getComponentAccessor")
    getComponentAccessor.isAccessible = true
    val compAccessor = getComponentAccessor.invoke(null)

    val getPeer = compAccessor.javaClass.getMethod("getPeer", Component::class.java)
    getPeer.isAccessible = true
    val peer = getPeer.invoke(compAccessor, window) ?: return 0L

    val getPlatformWindow = peer.javaClass.getMethod("getPlatformWindow")
    getPlatformWindow.isAccessible = true
    val platformWindow = getPlatformWindow.invoke(peer) ?: return 0L

    // The ptr field may be declared on a superclass of the platform window, so the loop climbs
    // until it is found or the hierarchy ends.
    var cls: Class<*>? = platformWindow.javaClass
    var ptrField: Field? = null
    while (cls != null && ptrField == null) {
        // a miss on this class moves on to the superclass
        ptrField = try {
            cls.getDeclaredField("ptr")
        } catch (_: Throwable) {
            null
        }
        cls = cls.superclass
    }
    val field = ptrField ?: return 0L
    field.isAccessible = true
    field.getLong(platformWindow)
} catch (_: Throwable) {
    0L
}
