/*
 * Holds two fixed composable lambdas that draw the back icon with a localized label, for use as
 * slot content in the chat settings sheet.
 */
package chat.noko.ui.screens.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import chat.noko.ui.components.nokoBackIcon
import org.jetbrains.compose.resources.stringResource

/**
 * Reusable back-icon content lambdas for the chat settings sheet.
 */
object ChatSettingsSheetComposableSingletons {
  /**
   * The label is resolved through stringResource when the lambda is composed, so it follows the
   * current locale.
   */
  internal val backIcon: @Composable () -> Unit = { Icon(imageVector = nokoBackIcon, contentDescription = stringResource(Res.string.common_back)) }

  /**
   * Draws exactly what backIcon draws, but as a separate lambda instance.
   */
  internal val secondBackIcon: @Composable () -> Unit = { Icon(imageVector = nokoBackIcon, contentDescription = stringResource(Res.string.common_back)) }
}
