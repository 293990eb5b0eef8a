/*
 * Lets a user set, for each modifier in MODIFIER_CATALOG, whether it is unconstrained, required
 * (optionally with one chosen value) or blocked, and then shows a read-only summary of those
 * rules. The ModifierRules extension functions read one id's state and return updated copies. The
 * editor composes one ModifierConstraintRow per catalog entry and sends each edit to onRulesChange
 * as a whole new ModifierRules, so the caller owns the state and must pass it back in. The title,
 * description and value-label lookups turn known ids into string resources and fall back to the
 * raw id, an empty string or the raw value.
 */
package chat.noko.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.model.ModifierConstraint
import chat.noko.model.ModifierDescriptor
import chat.noko.model.ModifierKind
import chat.noko.model.MODIFIER_CATALOG
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_modifier_auto_format
import chat.noko.shared.resources.ai_settings_modifier_auto_format_desc
import chat.noko.shared.resources.ai_settings_modifier_reasoning
import chat.noko.shared.resources.ai_settings_modifier_reasoning_desc
import chat.noko.shared.resources.ai_settings_modifier_reply_length
import chat.noko.shared.resources.ai_settings_modifier_reply_length_desc
import chat.noko.shared.resources.ai_settings_reply_length_auto
import chat.noko.shared.resources.ai_settings_reply_length_long
import chat.noko.shared.resources.ai_settings_reply_length_long_warning
import chat.noko.shared.resources.ai_settings_reply_length_short
import chat.noko.shared.resources.explore_submit_modifier_state_any
import chat.noko.shared.resources.explore_submit_modifier_state_blocked
import chat.noko.shared.resources.explore_submit_modifier_state_required
import chat.noko.shared.resources.explore_submit_modifiers_desc
import chat.noko.shared.resources.explore_submit_modifiers_title
import chat.noko.shared.resources.explore_submit_review_no_rules
import chat.noko.shared.resources.explore_submit_modifier_required_value
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.defaultVisibilityEnter
import chat.noko.ui.motion.defaultVisibilityExit
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

/**
 * The required list is checked before the blocked list, so an id found in both reports REQUIRED.
 * An id found in neither reports ANY.
 */
fun ModifierRules.stateFor(id: String): ModifierConstraintState = when {
    required.any { it.id == id } -> ModifierConstraintState.REQUIRED
    blocked.contains(id) -> ModifierConstraintState.BLOCKED
    else -> ModifierConstraintState.ANY
}

fun ModifierRules.withState(
    descriptor: ModifierDescriptor,
    state: ModifierConstraintState,
): ModifierRules {
    // The id is first taken out of both required and blocked, so the chosen state replaces any
    // earlier one instead of being added beside it.
    val cleared =
        copy(
            required = required.filterNot { it.id == descriptor.id },
            blocked = blocked - descriptor.id,
        )
    return when (state) {
        ModifierConstraintState.ANY -> cleared
        // A new required constraint starts with the descriptor's first value, or null when it has
        // no values. For example, values [short, auto, long] give "short". Picking REQUIRED again
        // also resets an earlier chosen value, because cleared no longer holds it.
        ModifierConstraintState.REQUIRED ->
            cleared.copy(
                required =
                    cleared.required +
                        ModifierConstraint(
                            id = descriptor.id,
                            value = descriptor.values.firstOrNull(),
                        ),
            )
        // A blocked entry keeps only the id and carries no value.
        ModifierConstraintState.BLOCKED ->
            cleared.copy(
                blocked = cleared.blocked + descriptor.id,
            )
    }
}

/**
 * Only existing required entries with a matching id change. If the id is not required, the
 * required list comes back unchanged. The value is not checked against the descriptor's values.
 */
fun ModifierRules.withRequiredValue(
    id: String,
    value: String,
): ModifierRules =
    copy(
        required =
            required.map { constraint ->
                if (constraint.id == id) constraint.copy(value = value) else constraint
            },
    )

/**
 * The editor holds no state of its own: a tap shows up only after the caller feeds the returned
 * rules back in as rules.
 */
@Composable
fun ModifierRulesEditor(
    rules: ModifierRules,
    onRulesChange: (ModifierRules) -> Unit,
) {
    val haptics = rememberNokoHaptics()

    Text(
        text = stringResource(Res.string.explore_submit_modifiers_desc),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )

    NokoSectionCard {
        // The divider goes between rows, so there is none above the first entry.
        MODIFIER_CATALOG.forEachIndexed { index, descriptor ->
            if (index > 0) {
                HorizontalDivider()
            }
            // Both callbacks are remembered with rules as a key, so they are rebuilt whenever
            // rules change. Without that key they would keep an older rules value, and the next
            // edit would drop the edits made since.
            ModifierConstraintRow(
                descriptor = descriptor,
                state = rules.stateFor(descriptor.id),
                onStateChange = remember(haptics, onRulesChange, rules, descriptor) {
                    { newState ->
                        haptics.tap()
                        // The haptic tap fires before the new rules are reported.
                        onRulesChange(rules.withState(descriptor, newState))
                    }
                },
                requiredValue = rules.required.firstOrNull { it.id == descriptor.id }?.value,
                onRequiredValueChange = remember(haptics, onRulesChange, rules, descriptor) {
                    { value ->
                        haptics.tap()
                        // This relies on withRequiredValue, so it has an effect only while the
                        // descriptor is already required.
                        onRulesChange(rules.withRequiredValue(descriptor.id, value))
                    }
                },
            )
        }
    }
}

@Composable
fun ModifierRulesSummary(rules: ModifierRules) {
    // The card shows the required entries first, in list order, and then the blocked ones.
    NokoSectionCard {
        Text(
            text = stringResource(Res.string.explore_submit_modifiers_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // When there are no rules of either kind, placeholder text takes the place of the rows.
        if (rules.required.isEmpty() && rules.blocked.isEmpty()) {
            Text(
                text = stringResource(Res.string.explore_submit_review_no_rules),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // A value label is added only when the constraint holds a non-null value.
            rules.required.forEach { constraint ->
                RuleSummaryRow(
                    title = modifierTitle(constraint.id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_required),
                    valueLabel = constraint.value?.let { modifierValueLabel(constraint.id, it) },
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            rules.blocked.forEach { id ->
                RuleSummaryRow(
                    title = modifierTitle(id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_blocked),
                    valueLabel = null,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

@Composable
fun RuleSummaryRow(
    title: String,
    stateLabel: String,
    valueLabel: String?,
    color: Color,
) {
    // The title and the state text share one line, with the state label at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the leftover width, which pushes the state text to the
        // right edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Null entries are dropped before joining. A stateLabel X with a valueLabel Y gives "X ·
        // Y", and with a null valueLabel it gives just "X".
        Text(
            text = listOfNotNull(stateLabel, valueLabel).joinToString(" · "),
            color = color,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * An id that does not match any case is shown as its raw text.
 */
@Composable
fun modifierTitle(id: String): String = when (id) {
    "auto_format" -> stringResource(Res.string.ai_settings_modifier_auto_format)
    "reasoning" -> stringResource(Res.string.ai_settings_modifier_reasoning)
    "reply_length" -> stringResource(Res.string.ai_settings_modifier_reply_length)
    else -> id
}

/**
 * An unknown id gives an empty string, so the row still renders an empty description Text.
 */
@Composable
fun modifierDescription(id: String): String = when (id) {
    "auto_format" -> stringResource(Res.string.ai_settings_modifier_auto_format_desc)
    "reasoning" -> stringResource(Res.string.ai_settings_modifier_reasoning_desc)
    "reply_length" -> stringResource(Res.string.ai_settings_modifier_reply_length_desc)
    else -> ""
}

/**
 * Only the three reply_length values are localized. Every other id and value pair comes back
 * unchanged, so ("reply_length", "medium") gives "medium".
 */
@Composable
fun modifierValueLabel(id: String, value: String): String = when {
    id == "reply_length" && value == "short" ->
        stringResource(Res.string.ai_settings_reply_length_short)
    id == "reply_length" && value == "auto" ->
        stringResource(Res.string.ai_settings_reply_length_auto)
    id == "reply_length" && value == "long" ->
        stringResource(Res.string.ai_settings_reply_length_long)
    else -> value
}

@Composable
fun ReplyLengthRow(
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Disabled text is dimmed by lowering the alpha of the usual color to 0.38.
    val titleColor =
        if (enabled) {
            MaterialTheme.colorScheme.onSurface
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        }
    val secondaryColor =
        if (enabled) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.ai_settings_modifier_reply_length),
            color = titleColor,
        )
        Text(
            text = stringResource(Res.string.ai_settings_modifier_reply_length_desc),
            color = secondaryColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // The list order sets both the button order and each button's position. A selected value
        // outside this list leaves every button unchecked.
        val values = listOf("short", "auto", "long")
        val labels = values.map { modifierValueLabel("reply_length", it) }
        NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
            // Only check-on events are passed to onSelect, so an uncheck event from the selected
            // button is ignored.
            values.forEachIndexed { index, value ->
                NokoToggleButton(
                    checked = value == selected,
                    onCheckedChange = { if (it) onSelect(value) },
                    position = nokoButtonPositionForIndex(index, values.size),
                    label = labels[index],
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                ) { Text(text = labels[index], maxLines = 1) }
            }
        }
        // The warning depends only on the selection, so it also shows while the row is disabled.
        if (selected == "long") {
            NokoErrorText(
                text = stringResource(Res.string.ai_settings_reply_length_long_warning),
            )
        }
    }
}

/**
 * Shows one descriptor's title, description and state selector. For CHOICE modifiers in the
 * REQUIRED state it also shows a value picker.
 */
@Composable
fun ModifierConstraintRow(
    descriptor: ModifierDescriptor,
    state: ModifierConstraintState,
    onStateChange: (ModifierConstraintState) -> Unit,
    requiredValue: String? = null,
    onRequiredValueChange: (String) -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = modifierTitle(descriptor.id))
        Text(
            text = modifierDescription(descriptor.id),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The pair order here sets the left-to-right order of the buttons.
        val options =
            listOf(
                ModifierConstraintState.ANY to stringResource(Res.string.explore_submit_modifier_state_any),
                ModifierConstraintState.REQUIRED to stringResource(Res.string.explore_submit_modifier_state_required),
                ModifierConstraintState.BLOCKED to stringResource(Res.string.explore_submit_modifier_state_blocked),
            )
        // As in ReplyLengthRow, only check-on events reach onStateChange, so one state button
        // always stays selected.
        NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
            options.forEachIndexed { index, (option, label) ->
                NokoToggleButton(
                    checked = option == state,
                    onCheckedChange = { if (it) onStateChange(option) },
                    position = nokoButtonPositionForIndex(index, options.size),
                    label = label,
                    modifier = Modifier.weight(1f),
                ) { Text(text = label, maxLines = 1) }
            }
        }
        // The value picker is shown only when both conditions hold. AnimatedVisibility animates it
        // in and out with the shared motion settings.
        val showRequiredValue = descriptor.kind == ModifierKind.CHOICE &&
            state == ModifierConstraintState.REQUIRED
        AnimatedVisibility(
            visible = showRequiredValue,
            enter = defaultVisibilityEnter(LocalNokoMotion.current),
            exit = defaultVisibilityExit(LocalNokoMotion.current),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(Res.string.explore_submit_modifier_required_value),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The labels are built once and read by index, in step with descriptor.values.
                val labels = descriptor.values.map { modifierValueLabel(descriptor.id, it) }
                NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
                    // When requiredValue is null, or is not one of descriptor.values, no value
                    // button is checked.
                    descriptor.values.forEachIndexed { index, value ->
                        NokoToggleButton(
                            checked = value == requiredValue,
                            onCheckedChange = {
                                if (it) onRequiredValueChange(value)
                            },
                            position = nokoButtonPositionForIndex(index, descriptor.values.size),
                            label = labels[index],
                            modifier = Modifier.weight(1f),
                        ) { Text(text = labels[index], maxLines = 1) }
                    }
                }
            }
        }
    }
}
