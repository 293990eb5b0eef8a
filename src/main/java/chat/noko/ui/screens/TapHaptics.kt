/*
 * Turns the given haptics receiver's tap into a no-argument callback.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

/**
 * The bound reference captures this receiver, so every call taps it.
 */
internal fun tapHaptics(receiver: NokoHaptics): () -> Unit = receiver::tap
