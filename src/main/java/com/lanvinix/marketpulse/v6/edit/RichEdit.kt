/*
 * Provides Compose rich-text editing built around a RichTextState: a standalone field and a
 * full-screen sheet with cancel and save. RichTextField passes each edit through capEdit into the
 * state and sends format and paste callbacks to the same state. The link dialog appears whenever
 * the state holds a linkRequest, and its submit, remove and dismiss actions go back to that state.
 * EditTextSheet compares the state's content with the trimmed initial content to decide whether
 * saving is allowed, and animates a scrim and the sheet into view.
 */
package com.lanvinix.marketpulse.v6.edit

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg

// Default maximum length of the edited text.
const val MAX_TEXT_LEN = 4096

/** Plain remember — later changes of the inputs are ignored. */
@Composable
fun rememberRichTextState(
    initialText: String = "",
    initialEntities: List<TextEntity> = emptyList(),
): RichTextState = remember { RichTextState(initialText, initialEntities) }

/** Rich text field with placeholder and link dialog. */
@Composable
fun RichTextField(
    state: RichTextState,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    textStyle: TextStyle = tg(16f),
    enabled: Boolean = true,
    maxHeight: Dp = 240.dp,
    maxLength: Int = MAX_TEXT_LEN,
    focusRequester: FocusRequester? = null,
) {
    // A caller-supplied requester takes priority; otherwise a local one is remembered so it stays
    // the same across recompositions.
    val fr = focusRequester ?: remember { FocusRequester() }
    // Each raw edit reaches the state only after capEdit has seen the previous value, the new
    // value and maxLength.
    RichEditorField(
        value = state.value,
        entities = state.entities,
        onValueChange = { nv -> state.onValueChange(capEdit(state.value, nv, maxLength)) },
        onFormat = { f, s, e -> state.format(f, s, e) },
        accent = accent,
        textStyle = textStyle,
        modifier = modifier.fillMaxWidth().heightIn(max = maxHeight),
        enabled = enabled,
        linkOpen = state.linkRequest != null,
        focusRequester = fr,
        onPasteFormat = { i, pasted, ents -> state.addPasted(i, pasted, ents) },
        decorationBox = { box ->
            Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
                // The placeholder shares the TopStart box with the editable text and is drawn only
                // while the text is empty and a placeholder was given.
                if (state.text.isEmpty() && placeholder.isNotEmpty()) {
                    T(placeholder, textStyle.copy(color = TgC.text3), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // box() must be called in every case, because it draws the editable text itself;
                // calling it after the placeholder draws the text on top.
                box()
            }
        },
    )
    // Composes nothing unless the field's state currently has a pending link request.
    LinkSheetFor(state, accent)
}

/**
 * Returns early when no link request is pending, so no dialog is composed; every dialog action is
 * handled by the state that made the request.
 */
@Composable
private fun LinkSheetFor(state: RichTextState, accent: Color) {
    val req = state.linkRequest ?: return
    RichLinkDialog(
        selected = req.selected,
        initialUrl = req.initialUrl,
        hasLink = req.hasLink,
        accent = accent,
        onSubmit = { state.applyLink(it) },
        onRemove = { state.removeLink() },
        onDismiss = { state.cancelLink() },
    )
}

/** Bottom-sheet rich text editor with cancel and save actions and an optional inline [error]. */
@Composable
fun EditTextSheet(
    title: String,
    initialText: String,
    initialEntities: List<TextEntity>,
    busy: Boolean = false,
    error: String? = null,
    placeholder: String? = null,
    allowEmpty: Boolean = false,
    maxLength: Int = MAX_TEXT_LEN,
    onSave: (String, List<TextEntity>) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on the initial inputs, so new initial text or entities rebuild the state and discard
    // any in-progress edits.
    val state = remember(initialText, initialEntities) {
        RichTextState(initialText, initialEntities)
    }
    // The trimmed baseline used to detect changes; for example, adding only an entity to identical
    // text still counts as a change.
    val original = remember(initialText, initialEntities) {
        Rich.trimWithEntities(initialText, initialEntities)
    }
    val currentRich = state.content()
    // This goes negative when the text is over the limit, for example 4100 characters against 4096
    // gives -4, which disables saving.
    val remaining = maxLength - currentRich.text.length
    val unchanged = currentRich.text == original.first &&
        currentRich.entities == original.second
    // Saving is blocked while busy, when nothing has changed, when over the limit, or when the
    // text is empty and empty text is not allowed.
    val saveDisabled = busy || unchanged || remaining < 0 || (!allowEmpty && currentRich.text.isEmpty())
    val focusRequester = remember { FocusRequester() }
    // Raw edit cap is twice the limit, saturating at Int.MAX_VALUE.
    val maxRawLength = if (maxLength > Int.MAX_VALUE / 2) Int.MAX_VALUE else maxLength * 2
    // Back is ignored while a save is in progress.
    BackHandler { if (!busy) onCancel() }
    // requestFocus can throw if the requester is not yet attached to a node, so a failure here is
    // swallowed.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The state starts hidden and targets visible, so both enter animations run on the first
    // composition.
    val visState = remember { MutableTransitionState(false).apply { targetState = true } }

    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visibleState = visState, enter = fadeIn(tween(180))) {
            val interactionSource = remember { MutableInteractionSource() }
            // A tap on the scrim closes the sheet only when nothing has been edited and no save is
            // running, so a stray tap cannot drop edits.
            Box(Modifier.fillMaxSize().background(Pal.scrim).clickable(interactionSource, indication = null) { if (!busy && unchanged) onCancel() })
        }
        Box(Modifier.fillMaxSize().safeTopPadding().padding(top = 40.dp), contentAlignment = Alignment.BottomCenter) {
            // The slide offset equals the sheet's full height, so the sheet rises from just below
            // the screen.
            AnimatedVisibility(visibleState = visState, enter = slideInVertically(tween(240)) { it }) {
                // hardCap gives the content twice maxLength, saturating at Int.MAX_VALUE, as the
                // raw edit ceiling, while remaining reports the real limit.
                EditTextSheetContent(
                    title = title,
                    accent = accent,
                    canSave = !saveDisabled,
                    content = currentRich,
                    state = state,
                    remaining = remaining,
                    maxLength = maxLength,
                    emptyBlocked = !allowEmpty && currentRich.text.isEmpty(),
                    error = error,
                    busy = busy,
                    hardCap = maxRawLength,
                    focus = focusRequester,
                    allowEmpty = allowEmpty,
                    onCancel = onCancel,
                    onSave = onSave,
                )
            }
        }
    }
    // Composed after the sheet's Box, so the link dialog appears above the sheet.
    LinkSheetFor(state, accent)
}
