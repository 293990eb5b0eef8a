package chat.noko.core

import java.util.concurrent.CancellationException

/**
 * Cancellation signal raised when a guard halts a generation. [label] carries
 * the user-facing notice; [code] is the machine-readable reason.
 */
internal class GuardViolationException(
    val label: String,
    val code: String,
) : CancellationException("NokoGuard")
