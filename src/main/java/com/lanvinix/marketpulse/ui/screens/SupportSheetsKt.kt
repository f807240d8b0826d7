/*
 * Holds the support sheet's helpers: functions that pass the typed MutableState values to
 * AppViewModel, and two composables that draw the chat. The helpers read and reset the caller's
 * MutableState holders, so the sheet that owns subject, message and reply must pass the same
 * instances it renders. MessageBubble lays out one message as a sender label, body and timestamp,
 * and the internal SheetButton is the shared action button.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.ui.components.tap

/** Closes the support sheet only when nothing has been typed or attached. */
private fun closeSupportIfEmpty(
    sending: Boolean,
    model: AppViewModel,
    subject: MutableState<String>,
    message: MutableState<String>,
    reply: MutableState<String>,
) {
    // A send must not be in progress, all three texts must be blank and neither file list may hold
    // anything, so any typed character or pending file keeps the sheet open. isBlank counts
    // whitespace-only text as empty.
    if (!sending && subject.value.isBlank() && message.value.isBlank() && reply.value.isBlank() &&
        model.supportFiles.isEmpty() && model.replyFiles.isEmpty()
    ) {
        model.closeSupport()
    }
}

/** Sends the reply text to the open ticket and clears the input. */
private fun sendReply(model: AppViewModel, reply: MutableState<String>) {
    model.sendReply(reply.value)
    // The text was already read into the call above, so clearing the state afterwards does not
    // change what was sent.
    reply.value = ""
}

/**
 * Unlike sendReply, this leaves the subject and message fields as they are, so any reset is up to
 * the caller or the model.
 */
private fun sendNewTicket(model: AppViewModel, subject: MutableState<String>, message: MutableState<String>) {
    model.sendSupport(subject.value, message.value)
}

/** Message bubble; support messages align to the start, the user's to the end. */
@Composable
private fun MessageBubble(fromSupport: Boolean, text: String, ts: String, color: Color) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (fromSupport) Alignment.Start else Alignment.End,
    ) {
        // The bubble takes 92% of the row width, and the outer Column's alignment pushes this
        // narrower box to the start or end edge.
        Box(
            Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(14.dp))
                .background(if (fromSupport) Pal.inner else Pal.pill)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // Only support messages use the passed color for the sender label; the user's
                // label is always muted.
                T(
                    if (fromSupport) "پشتیبانی نمونه" else "شما",
                    vz(10.0, FontWeight.Bold, color = if (fromSupport) color else Pal.muted),
                )
                Spacer(Modifier.height(5.dp))
                T(text, vz(12.0, lineHeight = 22.0))
                Spacer(Modifier.height(6.dp))
                // The raw ts string goes through Jalali.stamp before display.
                T(Jalali.stamp(ts), vz(9.5, FontWeight.Medium, color = Pal.muted3))
            }
        }
    }
}

// Full-width rounded button: drawn in the given color and tappable only when
// active, otherwise shown on the pill background with muted text.
@Composable
internal fun SheetButton(label: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // An inactive button has no tap modifier attached, so tapping it never calls onClick. maxLines
    // = 1 keeps long labels on one line inside the fixed 48dp height.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) color else Pal.pill)
            .then(if (active) Modifier.tap(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { T(label, vz(13.5, FontWeight.ExtraBold, color = if (active) Pal.ink else Pal.muted), maxLines = 1) }
}
