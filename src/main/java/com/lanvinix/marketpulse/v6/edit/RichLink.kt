/*
 * renders a modal dialog for attaching a web address to a piece of selected rich text.
 * RichLinkDialog holds the field text and an invalid flag. Pressing Done or the keyboard's Done
 * action runs Rich.linkInput on the text: a non-null result calls onSubmit, while null sets
 * invalid, which turns the border and hint red until the next edit. The dialog window is kept in
 * always-visible, resize-around-keyboard mode, and focus is requested once so the keyboard opens.
 * LinkButton draws each action in the bottom row.
 */
package com.lanvinix.marketpulse.v6.edit

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.DialogBars
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * prompts for a web address and returns the URL the caller should link the
 * selection to. stays open until the user enters a valid link
 * (Rich.linkInput), dismisses from the buttons, or taps outside to cancel.
 *
 * an unusable entry is not submitted: the dialog stays open and shows
 * what is accepted.
 *
 * hasLink = this selection is already a link; shows the "remove" button.
 */
@Composable
fun RichLinkDialog(
    selected: String,
    initialUrl: String,
    hasLink: Boolean,
    accent: Color,
    onSubmit: (String) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    var input by remember(selected, initialUrl) {
        mutableStateOf(TextFieldValue(initialUrl, TextRange(initialUrl.length)))
    }
    // no error on first appearance. it appears only after a submit that does
    // not validate; any edit resets it so the message doesn't linger once the
    // user corrects the address.
    var invalid by remember(selected, initialUrl) { mutableStateOf(false) }
    // not keyed, so the same requester survives recompositions; it is attached to the text field
    // below and used by the LaunchedEffect, whose runCatching swallows a failure if focus cannot
    // be requested yet.
    val focus = remember { FocusRequester() }

    // validity is decided only by whether Rich.linkInput returns null. onSubmit receives
    // input.text as typed, not the value linkInput returns. Both the Done button and the
    // keyboard's Done action go through this lambda, so neither skips the check.
    val submit: () -> Unit = {
        if (Rich.linkInput(input.text) == null) invalid = true
        else onSubmit(input.text)
    }

    Dialog(
        onDismissRequest = onDismiss,
        // full width for own scrim; back and outside taps still dismiss
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        DialogBars()
        val view = LocalView.current
        // the dialog's content view has a DialogWindowProvider parent; if the cast fails, window
        // is null and the soft input mode is simply not set.
        val window = (view.parent as? DialogWindowProvider)?.window
        // keep the keyboard shown and resize the dialog window around it
        SideEffect {
            // SideEffect runs after every successful composition, so the mode flags are re-applied
            // on each recomposition rather than only once.
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        // kick the keyboard on once the dialog window exists
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

        // forces left alignment and left-to-right direction so addresses lay out correctly even
        // when the surrounding strings from tr are right-to-left.
        val ltr = tg(16f).copy(textAlign = TextAlign.Left, textDirection = TextDirection.Ltr)
        // newlines become spaces, the result is trimmed and capped at 80 characters plus an
        // ellipsis, e.g. a 100-character selection shows its first 80 characters then "…" (81 in
        // total); the label below also limits it to two lines.
        val shown = selected.replace('\n', ' ').trim().let {
            if (it.length > 80) it.take(80) + "…" else it
        }
        // centred card, at most 420dp wide
        Box(Modifier.fillMaxWidth().padding(horizontal = 28.dp), Alignment.Center) { Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .shadow(18.dp, RoundedCornerShape(22.dp), clip = false)
                .clip(RoundedCornerShape(22.dp))
                .background(TgC.card)
                .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // the title reflects whether the selection is already linked, matching the presence of
            // the remove button.
            T(
                if (hasLink) tr("ویرایش لینک", "Edit link") else tr("ساختن لینک", "Create link"),
                tg(19f, FontWeight.Bold)
            )
            VSpace(8.dp)
            T(
                tr("روی متن: «$shown»", "On text: \"$shown\""),
                tg(14f, color = TgC.text2, lineHeight = 21f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            VSpace(14.dp)

            val fieldStyle = ltr
            // every edit both updates input and clears invalid, which is what resets the red
            // border and error hint.
            BasicTextField(
                value = input,
                onValueChange = { input = it; invalid = false },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = fieldStyle,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                cursorBrush = SolidColor(accent),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(TgC.input)
                            .border(1.dp, if (invalid) Pal.red else accent.copy(.55f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        contentAlignment = Alignment.TopStart,
                        propagateMinConstraints = true
                    ) {
                        if (input.text.isEmpty()) {
                            T("https://", fieldStyle.copy(color = TgC.text3),
                                Modifier.fillMaxWidth(), maxLines = 1)
                        }
                        inner()
                    }
                }
            )
            VSpace(7.dp)
            // the hint line doubles as the error line: when invalid it switches to the rejection
            // message in semibold red, otherwise it shows accepted examples in secondary colour.
            T(
                if (invalid) tr(
                    "این نشانی معتبر نیست. فقط لینک http یا https (مثلا mysite.example) یا آیدی تلگرام (@...) پذیرفته می\u200cشود.",
                    "This address is not valid. Only an http or https link (e.g. mysite.example) or a Telegram ID (@...) is accepted."
                )
                else tr("نشانی سایت (مثلا mysite.example) یا آیدی تلگرام (مثلا @sample_channel)",
                    "Website (e.g. mysite.example) or Telegram ID (e.g. @sample_channel)"),
                tg(
                    12.5f,
                    if (invalid) FontWeight.SemiBold else FontWeight.Normal,
                    if (invalid) Pal.red else TgC.text2,
                    lineHeight = 19f
                )
            )

            VSpace(10.dp)
            // the weighted Spacer pushes Cancel and Done to the end; Remove occupies the start
            // only when hasLink is true, otherwise the spacer takes that room.
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                if (hasLink) LinkButton(tr("حذف لینک", "Remove link"), Pal.red, onRemove)
                Spacer(Modifier.weight(1f))
                LinkButton(tr("انصراف", "Cancel"), accent, onDismiss)
                // wired to submit rather than onSubmit, so a tap runs the same validation as the
                // keyboard action.
                LinkButton(tr("ثبت", "Done"), accent, submit)
            }
        } }
    }
}

/**
 * a text-only action with a 44dp minimum height. The 12dp clip is applied before press, and both
 * the padding and the single bold line of text are in the button colour passed in.
 */
@Composable
private fun LinkButton(text: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .press(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) { T(text, tg(15.5f, FontWeight.Bold, color), maxLines = 1) }
}
