/*
 * Builds the body of a bottom sheet for editing a message's text or caption. From top to bottom it
 * shows a grip, a header with cancel, title and save, the rich text field, a hint and counter row,
 * and an optional error line. The field reads `state.value` and `state.entities`. Typed edits pass
 * through `capEdit` into `state.onValueChange`, format actions go to `state.format`, and pastes go
 * to `state.addPasted`. Save sends `content.text` and `content.entities` from the `content`
 * parameter rather than from `state`, so the caller must keep the two in step.
 */
package com.lanvinix.marketpulse.v6.edit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// قاب فیلد متن برگهٔ ویرایش: وقتی متن خالی است، جای‌نگهدار (کپشن یا متن پیام)
// زیر فیلد ورودی نشان داده می‌شود.
internal class EditTextFieldOverlay(
    private val state: RichTextState,
    private val allowEmpty: Boolean,
) {
    /**
     * `invoke` lets an instance be called directly as the field's decoration. The placeholder is
     * placed before `inner`, so the field draws on top of it, and `propagateMinConstraints` gives
     * both children the Box's minimum size.
     */
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
            // The check reads `state.text`, not the inner field, so the placeholder follows the
            // state's text.
            if (state.text.isEmpty()) {
                // The `allowEmpty` flag picks the optional-caption wording; otherwise the
                // message-text wording is used.
                T(
                    if (allowEmpty) tr("کپشن (اختیاری)", "Caption (optional)") else tr("متن پیام", "Message text"),
                    tg(16f, color = TgC.text3, lineHeight = 24f),
                    maxLines = 1,
                )
            }
            // A BasicTextField decoration box must call the inner field exactly once, and nothing
            // else here draws it.
            inner()
        }
    }
}

/**
 * `remaining` may go negative when the text is over `maxLength`, and `hardCap` is the limit
 * applied to each edit. The `canSave` and `busy` flags only gate the buttons and the field here.
 * Nothing in this body validates the text itself.
 */
@Composable
internal fun AnimatedVisibilityScope.EditTextSheetContent(
    title: String,
    accent: Color,
    canSave: Boolean,
    content: RichContent,
    state: RichTextState,
    remaining: Int,
    maxLength: Int,
    emptyBlocked: Boolean,
    error: String?,
    busy: Boolean,
    hardCap: Int,
    focus: FocusRequester,
    allowEmpty: Boolean,
    onCancel: () -> Unit,
    onSave: (String, List<TextEntity>) -> Unit,
) {
    // The clickable has no indication and an empty handler, so taps on the sheet are consumed here
    // and don't reach the content behind it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(TgC.bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .navigationBarsPadding()
            // Lift the whole sheet over the keyboard.
            .imePadding()
            .padding(bottom = 6.dp),
    ) {
        // Draws a 38×4 dp rounded grip, centred above the header.
        Box(
            Modifier
                .padding(top = 8.dp)
                .align(Alignment.CenterHorizontally)
                .size(38.dp, 4.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(2.dp))
                .background(Pal.grip),
        )

        // Both button boxes are 46 dp wide. The weighted title takes the remaining width and is
        // cut with an ellipsis.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 6.dp, top = 2.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel button; disabled while busy.
            Box(
                Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .press(enabled = !busy, onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                TgIcon(TgIcons.close, TgC.icon, contentDescription = tr("انصراف", "Cancel"))
            }
            T(
                title, tg(18f, FontWeight.Bold),
                Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Save button: spinner while busy, accent background when saving is allowed.
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                // While busy, a spinner replaces the save button, so save can't be pressed again
                // until `busy` clears.
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp), color = accent, strokeWidth = 2.dp,
                    )
                } else {
                    // Pressing works only when `canSave` is true. The lambda reads `content` at
                    // click time, so it sends the latest content passed in.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (canSave) accent else TgC.chip)
                            .press(enabled = canSave, onClick = { onSave(content.text, content.entities) }),
                        contentAlignment = Alignment.Center,
                    ) {
                        TgIcon(
                            TgIcons.check,
                            if (canSave) Color.White else TgC.text3,
                            size = 24.dp,
                            contentDescription = tr("ذخیره", "Save"),
                        )
                    }
                }
            }
        }

        // `weight(1f, fill = false)` lets the field box shrink to share the column's height with
        // the other rows. It doesn't stretch when the text is short, and the 72 dp minimum comes
        // from the field's own `heightIn`.
        Box(
            Modifier
                .padding(horizontal = 12.dp)
                .weight(1f, fill = false)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(TgC.input)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each callback is remembered with the values it reads as keys. If `busy` were left
            // out of the keys, the lambda would keep a stale value and go on applying or blocking
            // edits after the flag changes.
            RichEditorField(
                value = state.value,
                entities = state.entities,
                // While busy, only changes that keep the text as it is (e.g. selection
                // moves) are applied; every edit is capped at hardCap.
                onValueChange = remember(busy, state, hardCap) {
                    { nv: TextFieldValue ->
                        if (!busy || nv.text == state.text) state.onValueChange(capEdit(state.value, nv, hardCap))
                    }
                },
                onFormat = remember(state) {
                    { f: RichFormat, s: Int, e: Int -> state.format(f, s, e) }
                },
                accent = accent,
                textStyle = tg(16f, lineHeight = 24f),
                modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                enabled = !busy,
                linkOpen = state.linkRequest != null,
                focusRequester = focus,
                onPasteFormat = remember(state) {
                    { s, pasted, ents -> state.addPasted(s, pasted, ents) }
                },
                decorationBox = { inner -> EditTextFieldOverlay(state = state, allowEmpty = allowEmpty)(inner) },
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 26.dp, end = 26.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, with `maxLength` 500 and 503 characters, `remaining` is -3, so `over`
            // is true.
            val over = remaining < 0
            // Order of priority: an over-length message beats the empty-text message, which beats
            // the formatting hint. Only the over-length case turns red.
            T(
                when {
                    over -> tr(
                        "متن از $maxLength نویسه بلندتر است.",
                        "The text is longer than $maxLength characters.",
                    )
                    emptyBlocked -> tr(
                        "متن پیام نمی\u200Cتواند خالی باشد.",
                        "The message text cannot be empty.",
                    )
                    else -> tr(
                        "برای بولد، لینک و قالب\u200Cهای دیگر، بخشی از متن را انتخاب کنید.",
                        "Select part of the text for bold, links and other formats.",
                    )
                },
                tg(12.5f, color = if (over) Pal.red else TgC.text3, lineHeight = 18f),
                Modifier.weight(1f),
            )
            // The counter appears only when 100 or fewer characters are left, negative values
            // included. At 101 it is hidden; at 100 it shows "100".
            if (remaining <= 100) {
                // Forcing left-to-right keeps the minus sign of a value such as "-3" before the
                // digits inside a right-to-left layout.
                T(
                    remaining.toString(),
                    tg(13f, FontWeight.SemiBold, color = if (over) Pal.red else TgC.text3)
                        .copy(textDirection = TextDirection.Ltr),
                    Modifier.padding(start = 10.dp),
                )
            }
        }
        // The error line appears in addition to the hint row, not instead of it.
        if (error != null) {
            T(
                error, tg(14f, color = Pal.red, lineHeight = 21f),
                Modifier.padding(start = 26.dp, end = 26.dp, top = 2.dp, bottom = 4.dp),
            )
        }
    }
}
