package chat.noko.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/**
 * Main dispatcher for chat sessions on Desktop: the Swing event-dispatch thread,
 * so session state changes land where Compose expects them.
 */
internal fun chatSessionMainDispatcher(): CoroutineDispatcher = Dispatchers.Swing
