/*
 * Holds prebuilt composable lambdas for a debug settings list. Each SettingMenuItemRow, when
 * tapped, forces one app state through a debug hook on UpdateManager, AuthManager or
 * BreakReminder: the sunset screen, a usage level or the break reminder. The two last lambdas only
 * render fixed Text. The object keeps no state of its own, so every effect lives in those core
 * singletons.
 */
package chat.noko.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import chat.noko.core.BreakReminder
import chat.noko.core.UpdateManager
import chat.noko.core.auth.AuthManager
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.nokoListItemPadding

@Suppress("unused")
object ComposableSingletonsTreatmentsScreenKt {
    @JvmField
    internal val sunsetScreenRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "Sunset screen",
            description = "Blocks the whole app behind the below-minimum screen. " + "In-memory — restart the app to get back.",
            onClick = remember {
                { UpdateManager.debugForce(false, true) }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    /**
     * The fakeUsage argument is ten times the percentage in the title: 820 for 82%, 920 for 92%
     * and 1000 for 100%.
     */
    @JvmField
    internal val warningUsageRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "Warning (82% used)",
            description = "Soft \"running low\" footer in chat; input stays enabled.",
            onClick = remember {
                { AuthManager.debugForceUsage(fakeUsage(820)) }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    @JvmField
    internal val criticalUsageRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "Critical (92% used)",
            description = "Error-colored \"almost out\" footer in chat.",
            onClick = remember {
                { AuthManager.debugForceUsage(fakeUsage(920)) }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    @JvmField
    internal val atCapRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "At cap (100% used)",
            description = "Collapses the chat input behind the quota card + reset countdown.",
            onClick = remember {
                { AuthManager.debugForceUsage(fakeUsage(1000)) }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    /**
     * This uses the same 1000 usage as the at-cap row, plus a second argument, 500_000L, which the
     * description ties to a 50¢ wallet.
     */
    @JvmField
    internal val atCapCreditsRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "At cap + credits (50¢ wallet)",
            description = "Daily cap exhausted but the prepaid wallet covers it — chat input stays open, " + "Billing shows 50 comets.",
            onClick = remember {
                { AuthManager.debugForceUsage(fakeUsage(1000, 500_000L)) }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    /**
     * debugForce takes no argument. Per the description, the card shows only once a chat is open.
     */
    @JvmField
    internal val fireBreakReminderRow: @Composable () -> Unit = {
        SettingMenuItemRow(
            title = "Fire break reminder now",
            description = "Shows the 3-hour SB 243 card above the composer without waiting. " + "Open a chat to see it; it stays until dismissed.",
            onClick = remember {
                { BreakReminder.debugForce() }
            },
            contentPadding = nokoListItemPadding,
        )
    }

    @JvmField
    internal val replayOnboardingTitle: @Composable () -> Unit =
        {
            Text("Replay onboarding?")
        }

    /**
     * The two string literals joined with + form a single sentence pair shown in one Text.
     */
    @JvmField
    internal val signOutDescription: @Composable () -> Unit =
        {
            Text("This signs you out. You'll need your passkey " + "(or the Local-server bypass) to sign back in.")
        }
}
