package com.lanvinix.marketpulse.v6.edit

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.lanvinix.marketpulse.ui.components.richColors
import com.lanvinix.marketpulse.ui.theme.vazir
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import kotlinx.coroutines.flow.first

/**
 * Rich-text editing field: a [BasicTextField] styled by [RichEditorTransformation]
 * with the app's [RichSelectionToolbar] installed as the text toolbar.
 *
 * The transformation never alters length or offsets, so IME, undo and
 * selection work on the plain text.
 */
@Composable
internal fun RichEditorField(
    value: TextFieldValue,
    entities: List<TextEntity>,
    onValueChange: (TextFieldValue) -> Unit,
    onFormat: (RichFormat, Int, Int) -> Unit,
    accent: Color,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Whether the selection toolbar offers formatting; formatting is applied
     *  only to a non-collapsed selection while this is true. */
    formatsEnabled: Boolean = true,
    /** True while a screen that took focus is shown over the field. When it
     *  turns false again, focus and the keyboard are restored once the window
     *  regains focus. */
    linkOpen: Boolean = false,
    /** Read when the restore fires (not when it is scheduled): false skips
     *  refocusing and showing the keyboard. */
    refocusAllowed: Boolean = true,
    focusRequester: FocusRequester = remember { FocusRequester() },
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
    /** Called after a paste whose text still matches the in-app clipboard,
     *  with the offset where it landed, the pasted text and its entities.
     *  Null for editors that don't need it. */
    onPasteFormat: ((offset: Int, text: String, entities: List<TextEntity>) -> Unit)? = null,
    decorationBox: @Composable (@Composable () -> Unit) -> Unit = { it() },
) {
    RichEditCheck.runOnce(LocalContext.current)

    val colors = richColors(accent)
    val transformation = remember(entities, colors) {
        RichEditorTransformation(entities, colors)
    }

    // Latest value seen, readable from the toolbar callbacks outside composition.
    val latest = remember { arrayOf(value) }
    // Runs after each successful composition, so the toolbar callbacks, which fire outside
    // composition, read the last committed value rather than one from a discarded pass.
    SideEffect { latest[0] = value }

    val currentEntities by rememberUpdatedState(entities)
    val currentOnFormat by rememberUpdatedState(onFormat)
    val currentFormatsEnabled by rememberUpdatedState(formatsEnabled)

    val view = LocalView.current
    val toolbar = remember(view) { RichSelectionToolbar(view) }

    val resolver = LocalFontFamilyResolver.current
    val fonts = remember(resolver, vazir) { labelFonts(resolver, vazir) }
    SideEffect { toolbar.fonts = fonts }

    // Start offset of a paste in progress, or -1.
    val pasteAt = remember { intArrayOf(-1) }

    // The host is bound to this toolbar instance. Clearing it and hiding on dispose keeps a
    // toolbar that is still showing from calling into a field that has left composition.
    DisposableEffect(toolbar) {
        toolbar.host = object : RichSelectionToolbar.Host {
            override fun selection(): TextRange = latest[0].selection

            override fun formatsEnabled(): Boolean = currentFormatsEnabled

            override fun onFormat(format: RichFormat) {
                val selection = latest[0].selection
                if (!selection.collapsed && currentFormatsEnabled) {
                    currentOnFormat(format, selection.min, selection.max)
                }
            }

            override fun onCopy() {
                val v = latest[0]
                val sel = v.selection
                // The selection is checked against the text length before slicing, so a selection
                // that has not caught up with the text cannot make substring throw.
                if (!sel.collapsed && sel.max <= v.text.length) {
                    RichClipboard.keep(
                        v.text.substring(sel.min, sel.max),
                        Rich.slice(v.text, currentEntities, sel.min, sel.max),
                    )
                }
            }

            override fun beforePaste() {
                // A paste replaces the selection, so the pasted text starts at its lower end.
                pasteAt[0] = latest[0].selection.min
            }

            override fun afterPaste() {
                // Cleared here too, so a paste that produced no value change does not make a later
                // ordinary edit look like a paste.
                pasteAt[0] = -1
            }
        }
        onDispose {
            toolbar.host = null
            toolbar.hide()
        }
    }

    val keyboard = LocalSoftwareKeyboardController.current
    val windowInfo = LocalWindowInfo.current
    val currentRefocusAllowed by rememberUpdatedState(refocusAllowed)
    var linkWasOpen by remember { mutableStateOf(false) }

    // Restarts on every change of linkOpen, which cancels a pending wait if the screen opens
    // again. The restore runs only on a true-to-false transition, so the initial false does
    // nothing.
    LaunchedEffect(linkOpen) {
        if (linkOpen) {
            linkWasOpen = true
            return@LaunchedEffect
        }
        if (!linkWasOpen) return@LaunchedEffect
        linkWasOpen = false
        // Wait until the window has focus again before refocusing the field.
        snapshotFlow { windowInfo.isWindowFocused }.first { it }
        if (currentRefocusAllowed) {
            // requestFocus throws if the requester is not attached to a composed node, which can
            // happen if the field left composition while the screen was open.
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        }
    }

    CompositionLocalProvider(LocalTextToolbar provides toolbar) {
        BasicTextField(
            value = value,
            onValueChange = { nv ->
                val at = pasteAt[0]
                pasteAt[0] = -1
                onValueChange(nv)
                latest[0] = nv
                if (at >= 0) {
                    // The formatting is reapplied only when the text at the paste offset equals
                    // the in-app clipboard text. Text from any other clipboard source gets no
                    // entities.
                    val pasted = RichClipboard.peek()
                    if (pasted != null && onPasteFormat != null &&
                        pasted.first.length + at <= nv.text.length &&
                        nv.text.regionMatches(at, pasted.first, 0, pasted.first.length)
                    ) {
                        onPasteFormat(at, pasted.first, pasted.second)
                    }
                }
            },
            modifier = modifier.focusRequester(focusRequester),
            enabled = enabled,
            textStyle = textStyle.copy(fontFamily = vazir),
            keyboardOptions = keyboardOptions,
            singleLine = false,
            visualTransformation = transformation,
            cursorBrush = SolidColor(accent),
            decorationBox = decorationBox,
        )
    }
}

/**
 * Caps a growing edit at [max] characters by trimming the inserted part,
 * keeping the unchanged prefix and suffix. Edits that don't grow the text or
 * stay within [max] pass through unchanged.
 */
fun capEdit(old: TextFieldValue, nv: TextFieldValue, max: Int): TextFieldValue {
    val text = nv.text
    // Only text that grows past max is touched. A shrinking edit or one that stays within max is
    // returned unchanged, even when it is still over max.
    if (text.length > max && text.length > old.text.length) {
        val prev = old.text
        val common = minOf(prev.length, text.length)
        val caret = if (nv.selection.collapsed) nv.selection.end else null
        var suffix = 0
        var prefix = 0
        // A collapsed caret limits the suffix to text after it, so repeated characters are treated
        // as inserted before the caret. For old "aa", new "aaa" and caret 3, this gives prefix 2,
        // suffix 0.
        if (caret != null && caret in 0..text.length) {
            // The caret bounds the unchanged suffix.
            val maxSuffix = minOf(common, text.length - caret)
            while (suffix < maxSuffix && prev[prev.length - 1 - suffix] == text[text.length - 1 - suffix]) suffix++
            val maxPrefix = common - suffix
            while (prefix < maxPrefix && prev[prefix] == text[prefix]) prefix++
        } else {
            while (prefix < common && prev[prefix] == text[prefix]) prefix++
            val maxSuffix = common - prefix
            while (suffix < maxSuffix && prev[prev.length - 1 - suffix] == text[text.length - 1 - suffix]) suffix++
        }
        val inserted = text.substring(prefix, text.length - suffix)
        // This is the room left for the insertion. For max 10, old "abcdefgh" and "XYZ" pasted at
        // 4: prefix 4, suffix 4, keep 2, result "abcdXYefgh" with the caret at 6.
        var keep = max - (prefix + suffix)
        // No room is left, so the edit is rejected. Dropping the composition stops the IME from
        // keeping a composing span over the rejected text.
        if (keep <= 0) return old.copy(composition = null)
        if (keep > inserted.length) keep = inserted.length
        // Don't split a surrogate pair.
        if (keep in 1 until inserted.length && inserted[keep - 1].isHighSurrogate()) keep--
        if (keep <= 0) return old.copy(composition = null)
        val capped = text.substring(0, prefix) + inserted.substring(0, keep) + text.substring(text.length - suffix)
        return TextFieldValue(capped, TextRange(prefix + keep))
    }
    return nv
}
