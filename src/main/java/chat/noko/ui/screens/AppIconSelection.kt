package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.ui.platform.AppIconChoice
import chat.noko.ui.platform.AppIconController
import java.util.concurrent.CancellationException

/**
 * Applies an app-icon selection and clears the "changing" state in a `finally`, so a cancelled
 * swap doesn't leave the screen updating. Cancellation is rethrown rather than turned into the
 * failed state; any other exception marks the selection as failed.
 */
internal suspend fun selectAppIcon(
  controller: AppIconController,
  icon: AppIconChoice,
  failed: MutableState<Boolean>,
  changing: MutableState<AppIconChoice?>,
) {
  try {
    controller.select(icon)
  } catch (cancellation: CancellationException) {
    // Rethrown so the coroutine still ends as cancelled; without this catch, the general Exception
    // branch below would swallow cancellation and mark the icon as failed.
    throw cancellation
  } catch (exception: Exception) {
    failed.value = true
  } finally {
    // Runs on success, failure and cancellation alike.
    changing.value = null
  }
}
