package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.AgeBracket
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.ProfileBadgeRow
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.NotGenuineScreen
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberNotificationPermission
import chat.noko.ui.platform.rememberStreamNotifier
import chat.noko.ui.util.BadgeVisual
import chat.noko.ui.util.HomeSuggestion
import chat.noko.ui.util.HomeSuggestionDebug
import chat.noko.ui.util.StoryMood
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lays out all the treatment groups in one scrolling column and keeps four pieces of local UI
 * state: two full-screen preview flags, the tapped badge and the replay-confirm flag. The badge
 * sheet and the confirm dialog are drawn after the scaffold, so they sit on top of it. The two
 * preview flags short-circuit the function, so while either is set nothing below it is composed.
 * onOpenExplore defaults to a no-op, in which case the tour row only re-arms the flag.
 */
@Composable
fun TreatmentsScreen(onBack: () -> Unit, onOpenExplore: () -> Unit = {}) {
    // Every click handler below launches into this one scope, so its coroutines are cancelled when
    // the screen leaves composition, including a countdown that is still running.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // While this is true the whole screen is replaced by the suspended screen, and its dismiss
    // callback clears the flag so the next recomposition draws the list again.
    var showSuspendedPreview by remember { mutableStateOf(false) }
    if (showSuspendedPreview) {
        SuspendedScreen(reason = "Debug treatment preview", onDismiss = { showSuspendedPreview = false })
        return
    }
    var showNotGenuinePreview by remember { mutableStateOf(false) }
    // Works the same way as the suspended preview: the screen returns early and shows only the
    // preview until its close button resets the flag.
    if (showNotGenuinePreview) {
        NotGenuineScreen(onClose = { showNotGenuinePreview = false })
        return
    }
    // Holds the badge handed back by the catalogue row; null keeps the detail sheet closed, and
    // dismissing the sheet sets it back to null.
    var selectedBadge by remember { mutableStateOf<BadgeVisual?>(null) }
    var showReplayConfirm by remember { mutableStateOf(false) }
    NokoScreenScaffold(title = "Treatments", onBack = onBack) { padding ->
        SettingsScrollColumn(padding) {
            Text(
                "Trigger hard-to-reach UI states for testing. Debug builds only.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            NokoListGroup(title = "Client update") {
                NokoListGroupItem(NokoButtonPosition.Leading) {
                    SettingMenuItemRow(
                        title = "Update available dialog",
                        description = "Fakes version 99.0.0 and clears the \"Later\" " +
                            "dismissal, so the dialog pops over the app shell.",
                        onClick = { scope.launch { forceUpdateDebug() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Trailing) { ComposableSingletonsTreatmentsScreenKt.sunsetScreenRow() }
            }
            // Each preset's lambda runs only when its row is tapped, and QuotaRow hands the
            // resulting snapshot to AuthManager.debugForceUsage.
            NokoListGroup(title = "Quota") {
                // Zero permille gives 0 micros used out of 1,000,000.
                NokoListGroupItem(NokoButtonPosition.Leading) { QuotaRow("Empty") { fakeUsage(0) } }
                NokoListGroupItem(NokoButtonPosition.Middle) { QuotaRow("25%") { fakeUsage(250) } }
                // 950 permille gives 950,000 of 1,000,000 micros used.
                NokoListGroupItem(NokoButtonPosition.Middle) { QuotaRow("95% (warning)") { fakeUsage(950) } }
                NokoListGroupItem(NokoButtonPosition.Middle) {
                    QuotaRow("With credit", subtitle = "adds the Credit tile up top") {
                        // 640 permille gives 640,000 micros used, with 1,840,000 micros of credit
                        // on top of the 1,000,000 limit.
                        fakeUsage(640, creditMicros = 1_840_000)
                    }
                }
                NokoListGroupItem(NokoButtonPosition.Trailing) {
                    SettingMenuItemRow(
                        title = "Restore real usage",
                        description = "Force-fetches /v1/usage. Backgrounding the app " +
                            "also restores it.",
                        onClick = { scope.launch { fetchUsageQuietly() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
            }

            // The notifier skips the foreground, so background the app right
            // after tapping.
            NokoListGroup(title = "Notifications") {
                // The notifier, the permission helper and the countdown are remembered inside this
                // group, so the countdown lives only as long as this part of the screen is
                // composed.
                val notifier = rememberStreamNotifier()
                val permission = rememberNotificationPermission()
                // Above zero it means a countdown is running; it also picks which description text
                // the row shows.
                var countdown by remember { mutableIntStateOf(0) }
                NokoListGroupItem(NokoButtonPosition.Single) {
                    SettingMenuItemRow(
                        title = "Test stream notification",
                        description = if (countdown > 0) {
                            "Background the app now — firing in ${countdown}s…"
                        } else {
                            "Fires after 5 s. Background the app first — the " +
                                "notifier skips the foreground. Tap-through " +
                                "should land on the chat pane."
                        },
                        onClick = {
                            scope.launch {
                                // Ignores taps while a countdown is running, so a second tap
                                // cannot start a parallel loop that fires a second notification.
                                if (countdown > 0) return@launch
                                // Without permission the tap only requests it and returns, so the
                                // user has to tap again after granting it to start the countdown.
                                if (!permission.isGranted()) {
                                    permission.request()
                                    return@launch
                                }
                                // Starting from 5, each pass waits one second and decrements, so
                                // the description reads 5, 4, 3, 2, 1 and the loop ends after
                                // about five seconds.
                                countdown = 5
                                while (countdown > 0) {
                                    delay(1_000)
                                    countdown -= 1
                                }
                                // Fires only once the counter reaches zero; if the scope is
                                // cancelled first, the delay throws and this call never happens.
                                notifier.reportSlow(
                                    chatId = "treatment-preview",
                                    title = "Test chat",
                                    partial = "The stalled stream fires on this exact path — tap through and you should land right here, on the Test chat pane.",
                                )
                            }
                        },
                        contentPadding = nokoListItemPadding,
                    )
                }
            }

            // Account-recovery screens, shown as previews that never touch the
            // session.
            NokoSectionCard {
                // The two preview rows only set the flags checked at the top of TreatmentsScreen,
                // so neither touches the session.
                SectionHeaderRow(Icons.Rounded.Block, "Account")
                SettingMenuItemRow(
                    title = "Suspended screen",
                    description = "Preview only — renders the ban screen without touching the session. " +
                        "Its button closes the preview.",
                    onClick = { showSuspendedPreview = true },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "Not-genuine screen",
                    description = "Preview of the repackaged-APK gate (real one only fires in a re-signed release build). " +
                        "Its button closes the preview.",
                    onClick = { showNotGenuinePreview = true },
                )
                HorizontalDivider()
                SectionHeaderRow(Icons.Rounded.MilitaryTech, "Badge catalogue")
                Text(
                    "Every badge the client can render (server data not required). " +
                        "Tap one for its detail sheet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // These ids are passed straight to ProfileBadgeRow, which reports a BadgeVisual
                // when one is tapped; that value opens the sheet drawn at the end of
                // TreatmentsScreen.
                val debugBadgeCatalogue = listOf("beta_tester", "halo", "creator")
                ProfileBadgeRow(
                    badges = debugBadgeCatalogue,
                    onBadgeClick = {
                        haptics.tap()
                        selectedBadge = it
                    },
                )
            }

            // Local age-gate state; nothing here changes what the server stored.
            NokoListGroup(title = "Age gate") {
                // Both flows start from a placeholder, null bracket and no lockout, so the status
                // line can briefly read "none" before the stored values arrive.
                val bracket by SettingsManager.ageBracket.collectAsState(initial = null)
                val lockout by SettingsManager.under13Lockout.collectAsState(initial = false)
                // Shows the bracket's wire value, or "none" when none is stored, and adds the
                // lockout marker only while the lockout flag is true.
                Text(
                    "Recorded bracket: ${bracket?.wire ?: "none"}" +
                        (if (lockout) " · under-13 lockout ARMED" else ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // These rows go through the private helpers below, each of which writes only the
                // settings it names, so the bracket and the lockout can be set independently in
                // any combination.
                NokoListGroupItem(NokoButtonPosition.Leading) {
                    SettingMenuItemRow(
                        title = "Clear age answer",
                        description = "Forgets the bracket and disarms the under-13 lockout, " +
                            "so the next sign-up asks again. Does not change what the " +
                            "server already stored.",
                        onClick = { scope.launch { resetAgeGate() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Middle) {
                    SettingMenuItemRow(
                        title = "Arm under-13 lockout",
                        description = "Replays the dead-end a returning under-13 hits: the next " +
                            "sign-up opens straight on the blocked screen instead of the date " +
                            "fields.",
                        onClick = { scope.launch { lockUnder13() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Middle) {
                    SettingMenuItemRow(
                        title = "Become a teen",
                        description = "Sets the local bracket to teen — the only bracket that " +
                            "gets SB 243 break reminders. Pair with the reminder below.",
                        onClick = { scope.launch { setTeenAgeBracket() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Middle) {
                    SettingMenuItemRow(
                        title = "Become an adult",
                        description = "Sets the local bracket to adult — no break reminders.",
                        onClick = { scope.launch { setAdultAgeBracket() } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Trailing) { ComposableSingletonsTreatmentsScreenKt.fireBreakReminderRow() }
            }

            NokoListGroup(title = "First-run") {
                NokoListGroupItem(NokoButtonPosition.Leading) {
                    // The helper sets the flag before navigating, so Explore already sees the
                    // tours as pending on its first composition.
                    SettingMenuItemRow(
                        title = "Restart guided tour",
                        description = "Re-arms both tour legs and jumps to Explore, " +
                            "where the first leg starts.",
                        onClick = { scope.launch { markToursPendingAndOpenExplore(onOpenExplore) } },
                        contentPadding = nokoListItemPadding,
                    )
                }
                NokoListGroupItem(NokoButtonPosition.Trailing) {
                    // This row only raises the confirm dialog; the sign-out runs from the dialog's
                    // confirm button at the end of TreatmentsScreen.
                    SettingMenuItemRow(
                        title = "Replay onboarding",
                        description = "Signs out and clears the onboarding flag for the " +
                            "full first-run experience (hero animation, account step). " +
                            "You'll need your passkey — or the Local-server bypass — " +
                            "to get back in.",
                        onClick = { showReplayConfirm = true },
                        contentPadding = nokoListItemPadding,
                    )
                }
            }

            // Forces one Home spotlight card variant through HomeSuggestionDebug.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.AutoAwesome, "Home spotlight")
                // Collecting these here means the sample chat and characters track the stores, and
                // the card lambdas below pick up the newest values on each recomposition.
                val recent by ChatStorage.recentChats.collectAsState()
                val allChars by SettingsManager.allEntries.collectAsState(initial = emptyList())
                // Keyed on allChars, so the filter reruns only when the entry list changes, and
                // only CHARACTER entries can become spotlight samples.
                val charSamples = remember(allChars) {
                    allChars.filter { it.type == PersonaType.CHARACTER }
                }
                // A non-null forced suggestion switches the help text to name the forced card's
                // type.
                val forcedType = HomeSuggestionDebug.forced.collectAsState().value?.type
                Text(
                    if (forcedType != null) {
                        "Forcing a \"$forcedType\" card — open Home to see it. " +
                            "Sticky until restored below."
                    } else {
                        "Forces the spotlight to one card variant. Uses your newest chat/characters " +
                            "when they exist, stand-ins otherwise (tapping a stand-in card opens a dead chat)."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Real metadata when the store has chats, stand-ins otherwise.
                val sampleMeta = recent.firstOrNull()
                val sampleChar = charSamples.firstOrNull()
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each card is stored as a builder lambda rather than a value, so a
                    // HomeSuggestion is created only when its button is tapped, using the sample
                    // chat and characters from the latest recomposition.
                    val cards: List<Pair<String, () -> HomeSuggestion>> = listOf(
                        "Unread reply" to {
                            HomeSuggestion.StoryCall(
                                meta = spotlightMeta(sampleMeta),
                                mood = StoryMood.QUESTION,
                                body = "You're back! I kept your seat by the window, you know?",
                                unread = true,
                            )
                        },
                        "Question" to {
                            HomeSuggestion.StoryCall(
                                meta = spotlightMeta(sampleMeta),
                                mood = StoryMood.QUESTION,
                                body = "And what would you have done, in my place?",
                                unread = false,
                            )
                        },
                        "Cliffhanger" to {
                            HomeSuggestion.StoryCall(
                                meta = spotlightMeta(sampleMeta),
                                mood = StoryMood.CLIFFHANGER,
                                body = "The door creaked open, and behind it—",
                                unread = false,
                            )
                        },
                        "Deep dive" to {
                            // The only variant that asks spotlightMeta for the deep copy, which
                            // sets the message count to 132 even when a real chat is used.
                            HomeSuggestion.StoryCall(
                                meta = spotlightMeta(sampleMeta, deep = true),
                                mood = StoryMood.DEEP,
                                body = "We watched the rain in silence for a while.",
                                unread = false,
                            )
                        },
                        "Streak save" to { HomeSuggestion.StreakSave(days = 4, isMilestone = false) },
                        "Streak 7 🔥" to { HomeSuggestion.StreakSave(days = 7, isMilestone = true) },
                        "Rut breaker" to {
                            HomeSuggestion.RutBreaker(
                                tag = sampleMeta?.characterName ?: "Aria",
                                fresh = spotlightChar(charSamples.getOrNull(1) ?: sampleChar),
                            )
                        },
                        "Explore (new)" to { HomeSuggestion.ExploreNudge(hasFav = true) },
                        "Explore (stale)" to { HomeSuggestion.ExploreNudge(hasFav = false) },
                        "Persona (new)" to { HomeSuggestion.PersonaNudge(hasNamed = false) },
                        "Persona (shape)" to { HomeSuggestion.PersonaNudge(hasNamed = true) },
                        "Reunion" to {
                            spotlightChar(sampleChar).let { c ->
                                HomeSuggestion.Reunion(
                                    character = c,
                                    line = (c.greetingMessage?.ifBlank { null } ?: c.description).ifBlank { null },
                                )
                            }
                        },
                    )
                    // Each tap builds a fresh suggestion and forces it, replacing any card forced
                    // earlier.
                    cards.forEach { (label, build) ->
                        OutlinedButton(onClick = {
                            haptics.tap()
                            HomeSuggestionDebug.force(build())
                        }) { Text(label) }
                    }
                }
                HorizontalDivider()
                // Passing null clears the forced card, which also turns the help text above back
                // to its default.
                SettingMenuItemRow(
                    title = "Restore real spotlight",
                    description = "Clears the forced card — the suggestion engine picks " +
                        "again on the next Home visit.",
                    onClick = { HomeSuggestionDebug.force(null) },
                )
            }

            // One button per NokoHaptics haptic.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Vibration, "Haptics sampler")
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Bound function references to the haptics instance, so each button calls its
                    // haptic directly with no wrapper lambda.
                    listOf(
                        "Tap" to haptics::tap,
                        "Confirm" to haptics::confirm,
                        "Reject" to haptics::reject,
                        "Toggle on" to haptics::toggleOn,
                        "Toggle off" to haptics::toggleOff,
                        "Tick" to haptics::tick,
                        "Long press" to haptics::longPress,
                    ).forEach { (label, buzz) ->
                        OutlinedButton(onClick = buzz) { Text(label) }
                    }
                }
            }
        }
    }
    // Detail sheet for the badge tapped in the catalogue above.
    BadgeDetailBottomSheet(
        badge = selectedBadge,
        onDismiss = { selectedBadge = null },
    )
    // Confirming closes the dialog first and then launches the sign-out, so the dialog is not left
    // on screen while the sign-out runs.
    if (showReplayConfirm) {
        NokoConfirmDialog(
            title = { Text("Sign out & replay") },
            text = {
                Text(
                    "Replay onboarding signs you out and restarts the full " +
                        "first-run flow on the next sign-in — you'll need your " +
                        "passkey (or the Local-server bypass) to get back in. " +
                        "Continue?"
                )
            },
            confirmLabel = "Sign out & replay",
            dismissLabel = "Cancel",
            onConfirm = {
                showReplayConfirm = false
                scope.launch { replayOnboarding() }
            },
            onDismiss = { showReplayConfirm = false },
        )
    }
}

/**
 * Spotlight sample metadata — the real newest chat when one exists, a
 * recognisable stand-in otherwise. [deep] sets the message count of the
 * deep-dive variant.
 */
private fun spotlightMeta(real: ChatSessionMeta?, deep: Boolean = false): ChatSessionMeta =
    (real ?: ChatSessionMeta(
        id = "treatment",
        characterId = "treatment",
        characterName = "Aria",
        lastMessagePreview = "",
        updatedAt = 0L,
    )).let { if (deep) it.copy(messageCount = 132) else it }

/** Reunion anchor — the first saved character, else a stand-in. */
private fun spotlightChar(real: PersonaEntry?): PersonaEntry =
    real ?: PersonaEntry(
        id = "treatment",
        type = PersonaType.CHARACTER,
        name = "Aria",
        description = "Debug stand-in character.",
    )

/** A fake /v1/usage payload: [usedPermille] of a 1M allowance spent. */
internal fun fakeUsage(usedPermille: Int, creditMicros: Long = 0): UsageSnapshot =
    UsageSnapshot(
        tier = "treatment",
        cost_used_micros = 1_000_000L * usedPermille / 1_000L,
        cost_limit_micros = 1_000_000L,
        credit_micros = creditMicros,
    )

// One quota preset: publishes the fake snapshot in place of the real usage.
@Composable
private fun QuotaRow(title: String, subtitle: String = "Publishes a fake usage snapshot.", snapshot: () -> UsageSnapshot) {
    // Calls the snapshot lambda on every click, so each tap publishes a newly built snapshot
    // rather than one cached at composition.
    SettingMenuItemRow(
        title = title,
        description = subtitle,
        onClick = { AuthManager.debugForceUsage(snapshot()) },
        contentPadding = nokoListItemPadding,
    )
}

// Signs out, so the app returns to the sign-in flow of onboarding.
private suspend fun replayOnboarding() {
    // Runs after the confirm dialog has already closed, inside the screen's scope.
    AuthManager.signOut()
}


// Clear the age bracket and lift the under-13 lockout.
private suspend fun resetAgeGate() {
    // Both calls are needed; clearing the bracket alone would leave an existing lockout set.
    SettingsManager.setAgeBracket(null)
    SettingsManager.setUnder13Lockout(false)
}

/**
 * Sets only the lockout; the stored age bracket stays unchanged.
 */
private suspend fun lockUnder13() {
    // Only this flag is written; with a bracket already stored, the status line shows that bracket
    // and the armed marker together.
    SettingsManager.setUnder13Lockout(true)
}

/**
 * Changes only the bracket; any existing under-13 lockout stays as it was.
 */
private suspend fun setTeenAgeBracket() {
    // The status line picks this up through the ageBracket flow and shows the new bracket's wire
    // value.
    SettingsManager.setAgeBracket(AgeBracket.Teen)
}

/**
 * Changes only the bracket; any existing under-13 lockout stays as it was.
 */
private suspend fun setAdultAgeBracket() {
    // As with the teen helper, only the stored bracket changes and the status line updates through
    // the same flow.
    SettingsManager.setAgeBracket(AgeBracket.Adult)
}

// Mark tours pending, then open Explore.
private suspend fun markToursPendingAndOpenExplore(onOpenExplore: () -> Unit) {
    // The flag is set before Explore opens, so it is already pending when that screen appears.
    SettingsManager.setToursPending()
    onOpenExplore()
}
