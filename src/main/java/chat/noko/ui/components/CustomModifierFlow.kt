/*
 * Runs a full-screen editor for one CustomModifier. CustomModifierFlow holds the modifier being
 * edited and its list index; launchNew or launchEdit opens it, and Overlay draws
 * CustomModifierScreen only while that state is set. The screen edits a local draft, enables Save
 * only when the tag, label, instruction and combined prompt length pass their checks, asks before
 * discarding changes, and shows a live preview through BlockPreview. Saving or deleting goes back
 * through the flow's callbacks, which then clear the state so the overlay disappears.
 * rememberCustomModifierFlow keeps one flow per composition while always calling the newest
 * callbacks.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.BlockStyle
import chat.noko.model.CustomModifier
import chat.noko.model.MAX_MODIFIER_EXAMPLE_CHARS
import chat.noko.model.MAX_MODIFIER_INSTRUCTION_CHARS
import chat.noko.model.MAX_MODIFIER_LABEL_CHARS
import chat.noko.model.MAX_MODIFIER_PROMPT_CHARS
import chat.noko.model.MessageBlock
import chat.noko.model.acceptsEdit
import chat.noko.model.isValidBlockTag
import chat.noko.model.promptInstruction
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_blocks_delete
import chat.noko.shared.resources.character_blocks_discard_body
import chat.noko.shared.resources.character_blocks_discard_title
import chat.noko.shared.resources.character_blocks_example
import chat.noko.shared.resources.character_blocks_example_hint
import chat.noko.shared.resources.character_blocks_example_too_long
import chat.noko.shared.resources.character_blocks_instruction
import chat.noko.shared.resources.character_blocks_instruction_hint
import chat.noko.shared.resources.character_blocks_label
import chat.noko.shared.resources.character_blocks_preview_reply
import chat.noko.shared.resources.character_blocks_preview_sample
import chat.noko.shared.resources.character_blocks_screen_title_edit
import chat.noko.shared.resources.character_blocks_screen_title_new
import chat.noko.shared.resources.character_blocks_style
import chat.noko.shared.resources.character_blocks_style_chip
import chat.noko.shared.resources.character_blocks_style_quote
import chat.noko.shared.resources.character_blocks_style_thought
import chat.noko.shared.resources.common_discard
import chat.noko.shared.resources.common_keep_editing
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.explore_submit_preview_title
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.util.rememberMarkdown
import org.jetbrains.compose.resources.stringResource

/**
 * Overlay flow for the custom-modifier screen. Plain state holder;
 * [Overlay] shows the editor while one is open and returns whether it did.
 */
class CustomModifierFlow(
    private val onSave: (index: Int?, modifier: CustomModifier) -> Unit,
    private val onDelete: (index: Int) -> Unit
) {
    /** null index = creating a new modifier, non-null = editing the one at that index. */
    private var editing by mutableStateOf<Pair<Int?, CustomModifier>?>(null)

    /**
     * Picks the first of "mod1", "mod2", … that no existing modifier uses; for tags mod1 and mod3
     * it yields mod2. The list is finite, so first always finds a tag. Label and instruction start
     * empty, which keeps Save disabled until both are filled.
     */
    fun launchNew(modifiers: List<CustomModifier>) {
        // Auto-generate a default tag not already in use.
        val tag = generateSequence(1) { it + 1 }.map { "mod$it" }.first { t ->
            modifiers.none { it.tag == t }
        }
        // A null index means the modifier is new, so Overlay passes isNew = true and gives the
        // screen no delete handler.
        editing = null to CustomModifier(tag = tag, label = "", instruction = "")
    }

    /**
     * Replaces any editor already open; the index is handed back unchanged to onSave or onDelete,
     * so it must be the caller's list position.
     */
    fun launchEdit(index: Int, value: CustomModifier) {
        editing = index to value
    }

    @Composable
    fun Overlay(): Boolean {
        // Reading the state here makes Overlay recompose whenever a launch call sets it or a
        // callback clears it, which is what opens and closes the editor.
        val state = editing ?: return false
        val index = state.first
        val modifier = state.second
        // The delete lambda is built only for an existing index; for a new modifier the screen
        // receives null and hides its Delete button.
        CustomModifierScreen(
            initial = modifier,
            isNew = index == null,
            onCancel = { editing = null },
            onSave = { saved ->
                onSave(index, saved)
                editing = null
            },
            onDelete = index?.let {
                {
                    // The caller's callback runs first, then editing is cleared, the same order as
                    // in onSave.
                    onDelete(it)
                    editing = null
                }
            }
        )
        return true
    }
}

@Composable
fun rememberCustomModifierFlow(
    onDelete: (Int) -> Unit,
    onSave: (Int?, CustomModifier) -> Unit,
): CustomModifierFlow {
    // The flow below is created once, so it reads these updated holders at call time and always
    // reaches the latest lambdas, not the ones from first composition.
    val currentSave by rememberUpdatedState(onSave)
    val currentDelete by rememberUpdatedState(onDelete)
    // No keys, so the same flow instance and its editing state survive every recomposition.
    return remember {
        CustomModifierFlow(
            { index, value -> currentSave(index, value) },
            { index -> currentDelete(index) },
        )
    }
}

@Composable
internal fun CustomModifierScreen(
    initial: CustomModifier,
    isNew: Boolean,
    onCancel: () -> Unit,
    onSave: (CustomModifier) -> Unit,
    onDelete: (() -> Unit)?,
) {
    HideNokoBottomBar()
    // The draft is seeded from initial only on first composition; a different initial passed later
    // does not reset it.
    var draft by remember { mutableStateOf(initial) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Recomputed only when instruction or example change; compares the length of
    // promptInstruction() against MAX_MODIFIER_PROMPT_CHARS.
    val promptTooLong = remember(draft.instruction, draft.example) {
        draft.promptInstruction().length > MAX_MODIFIER_PROMPT_CHARS
    }
    // The example may stay empty; only tag, label, instruction and the combined length gate Save.
    val canSave = isValidBlockTag(draft.tag) &&
            draft.label.isNotBlank() &&
            draft.instruction.isNotBlank() &&
            !promptTooLong
    // Although remembered, the lambda reads draft through its state delegate, so it compares the
    // current draft with initial. Unchanged means it closes at once; otherwise it opens the
    // discard dialog.
    val requestCancel: () -> Unit = remember(initial, onCancel) {
        {
            if (draft == initial) {
                onCancel()
            } else {
                confirmDiscard = true
            }
        }
    }
    // System back follows the same path as the toolbar back arrow, so unsaved edits are never
    // dropped silently.
    PaneBackHandler(true, onBack = { requestCancel() })
    if (confirmDiscard) {
        // Confirming calls onCancel directly and drops the draft; dismissing only hides the dialog
        // and keeps editing.
        NokoConfirmDialog(
            title = { Text(stringResource(Res.string.character_blocks_discard_title)) },
            text = { Text(stringResource(Res.string.character_blocks_discard_body)) },
            confirmLabel = stringResource(Res.string.common_discard),
            dismissLabel = stringResource(Res.string.common_keep_editing),
            onConfirm = onCancel,
            onDismiss = { confirmDiscard = false },
            destructive = true,
        )
    }
    // Save hands over the whole draft; the flow clears its state afterwards.
    NokoScreenScaffold(
        title = stringResource(
            if (isNew) Res.string.character_blocks_screen_title_new
            else Res.string.character_blocks_screen_title_edit,
        ),
        onBack = requestCancel,
        actions = {
            val haptics = rememberNokoHaptics()
            TextButton(
                onClick = {
                    haptics.confirm()
                    onSave(draft)
                },
                enabled = canSave,
            ) {
                Text(stringResource(Res.string.common_save))
            }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(top = padding.calculateTopPadding())
                .padding(16.dp)
                .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Takes the draft on each recomposition, so the preview follows every keystroke.
            BlockPreview(draft)
            // acceptsEdit sees the new text, the old text and the limit; a rejected edit leaves
            // draft unchanged, so the field keeps showing the old text. The tag has no field and
            // keeps the value it was opened with.
            OutlinedTextField(
                value = draft.label,
                onValueChange = { value ->
                    if (acceptsEdit(value, draft.label, MAX_MODIFIER_LABEL_CHARS)) draft = draft.copy(label = value)
                },
                label = { Text(stringResource(Res.string.character_blocks_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = nokoFieldShape,
            )
            OutlinedTextField(
                value = draft.instruction,
                onValueChange = { value ->
                    if (acceptsEdit(value, draft.instruction, MAX_MODIFIER_INSTRUCTION_CHARS)) draft = draft.copy(instruction = value)
                },
                label = { Text(stringResource(Res.string.character_blocks_instruction)) },
                supportingText = {
                    Text(stringResource(Res.string.character_blocks_instruction_hint))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
                shape = nokoFieldShape,
            )
            // The error state comes from the combined prompt check, so an example within
            // MAX_MODIFIER_EXAMPLE_CHARS can still be flagged when instruction and example
            // together exceed the prompt limit.
            OutlinedTextField(
                value = draft.example,
                onValueChange = { value ->
                    if (acceptsEdit(value, draft.example, MAX_MODIFIER_EXAMPLE_CHARS)) draft = draft.copy(example = value)
                },
                label = { Text(stringResource(Res.string.character_blocks_example)) },
                supportingText = {
                    Text(
                        stringResource(
                            if (promptTooLong) Res.string.character_blocks_example_too_long
                            else Res.string.character_blocks_example_hint,
                        ),
                    )
                },
                isError = promptTooLong,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
                shape = nokoFieldShape,
            )
            Text(
                text = stringResource(Res.string.character_blocks_style),
                style = MaterialTheme.typography.labelLarge,
            )
            // Labels are built in the same order as entries, so styleLabels[idx] always matches
            // styles[idx].
            val styles = BlockStyle.entries
            // The when has no else branch, so a new BlockStyle entry fails to compile until it
            // gets a label string.
            val styleLabels = styles.map { style ->
                stringResource(
                    when (style) {
                        BlockStyle.THOUGHT -> Res.string.character_blocks_style_thought
                        BlockStyle.CHIP -> Res.string.character_blocks_style_chip
                        BlockStyle.QUOTE -> Res.string.character_blocks_style_quote
                    },
                )
            }
            NokoToggleButtonGroup(Modifier.fillMaxWidth()) {
                // Position comes from index and count to shape the first, middle and last buttons.
                // Unchecking is ignored, so exactly one style stays selected.
                styles.forEachIndexed { idx, style ->
                    NokoToggleButton(
                        checked = style == draft.style,
                        onCheckedChange = { if (it) draft = draft.copy(style = style) },
                        position = nokoButtonPositionForIndex(idx, styles.size),
                        modifier = Modifier.weight(1f),
                        label = styleLabels[idx],
                    ) {
                        Text(styleLabels[idx], maxLines = 1)
                    }
                }
            }
            // Shown only when editing an existing modifier; it deletes at once with no
            // confirmation dialog.
            if (onDelete != null) {
                val haptics = rememberNokoHaptics()
                TextButton(
                    onClick = {
                        haptics.tap()
                        onDelete()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(Res.string.character_blocks_delete))
                }
            }
        }
    }
}

@Composable
private fun BlockPreview(draft: CustomModifier) {
    val sample = stringResource(Res.string.character_blocks_preview_sample)
    val reply = stringResource(Res.string.character_blocks_preview_reply)
    // A blank tag becomes "tag" for display, and the same value goes into both the block and the
    // modifier copy so the two carry the same tag.
    val previewTag = draft.tag.ifBlank { "tag" }
    // Text falls back from example to instruction to the sample string; with a blank example and
    // an instruction of "be terse", the block shows "be terse".
    val preview = MessageBlock(
        tag = previewTag,
        text = draft.example.ifBlank { draft.instruction }.ifBlank { sample },
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(Res.string.explore_submit_preview_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.background,
            shape = nokoCardShape,
        ) {
            Column(Modifier.padding(16.dp)) {
                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = nokoCardShape,
                ) {
                    Text(
                        rememberMarkdown(reply),
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Uses a fixed 280 dp bubble width and a one-item list holding the current draft's
                // modifier.
                MessageBlocks(
                    blocks = listOf(preview),
                    modifiers = listOf(draft.copy(tag = previewTag)),
                    bubbleMaxWidth = 280.dp,
                )
            }
        }
    }
}
