/*
 * Draws the footer line at the bottom of a channel message bubble as one horizontal row of small
 * optional icons and labels. The class keeps the message, the admin flag, any pending edit, any
 * outbox item and an accent colour. Content reads these values on each composition and adds marks
 * in a fixed order: pinned, silent, edited, time or schedule, then send state. No state is stored
 * between compositions, so the row changes only when it is built again with new values.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * The footer line inside a bubble — time, "edited", schedule badge and, for our
 * own, delivery state.
 */
internal class BubbleMetaRow(
    private val message: V6Channels.Message,
    private val isAdmin: Boolean,
    private val edit: ChannelOutbox.Edit?,
    private val accent: Color,
    private val local: ChannelOutbox.Item?,
) {
    @Composable
    fun Content() {
        Row(
            Modifier.padding(start = 12.dp, end = 10.dp, top = 3.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // TextDirection.Content lets each label take its direction from its own characters, so
            // both Persian and English text lay out correctly inside the row.
            val meta = tg(12f, color = TgC.text3).copy(textDirection = TextDirection.Content)
            // Pinned mark.
            if (message.pinned) TgIcon(TgIcons.keepFill, TgC.text3, 13.dp)
            // Silent mark, shown to admins only.
            if (isAdmin && message.silent) TgIcon(TgIcons.notificationsOff, TgC.text3, 13.dp)
            // Edited: a pending own edit counts too.
            if (message.editedAt != null || edit != null) {
                T(tr("ویرایش‌شده", "edited"), style = meta)
            }
            // Time: the publish time, otherwise the scheduled time.
            val published = message.publishedAt
            // A publish time takes priority. The accent-coloured schedule badge, with its day pill
            // and clock, appears only when publishedAt is null and scheduledAt is set, as with a
            // queued post.
            if (published != null) {
                T(DateFmt.clock(published), style = meta)
            } else if (message.scheduledAt != null) {
                TgIcon(TgIcons.schedule, accent, 13.dp)
                T(
                    tr("زمان‌بندی: ", "Scheduled: ") + DateFmt.dayPill(message.scheduledAt) +
                        " " + DateFmt.clock(message.scheduledAt),
                    style = meta.copy(color = accent, fontWeight = FontWeight.SemiBold),
                )
            }
            // A failed outbox item shows only the failure mark. Otherwise, because && binds before
            // ||, the sending clock shows for an unscheduled outbox item or for any pending edit.
            if (local != null && local.failed) {
                SendFailedMark()
            } else if (local != null && message.scheduledAt == null || edit != null) {
                SendingClock(TgC.text3)
            }
        }
    }
}
