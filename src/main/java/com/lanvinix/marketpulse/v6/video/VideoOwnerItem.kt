/*
 * Renders one lazy-list row for a video's owner: an avatar, the owner title on a single line, and
 * a pill-shaped "Show in chat" action that appears only when an onOwner callback is supplied. The
 * whole row and the pill both route taps to that same callback. With a null callback the pill is
 * left out and the row's press lambda does nothing. The pill's colors switch with Pal.isLight.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * ردیف مالک: آواتار + عنوان مالک + دکمهٔ «نمایش در گفتگو»/«Show in chat».
 */
internal class VideoOwnerItem(
    private val onOwner: (() -> Unit)?,
    private val owner: com.lanvinix.marketpulse.v6.video.VideoOwner,
) {
    @Composable
    @Suppress("UnstableCollections")
    fun LazyItemScope.Content() {
        // The row's press gets whether a callback exists and a null-safe invoke, so a missing
        // onOwner never throws here.
        Row(
            Modifier
                .fillMaxWidth()
                .press(onOwner != null) { onOwner?.invoke() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null chatId becomes "" because ChatAvatar takes a non-null id.
            ChatAvatar(owner.chatId ?: "", owner.avatar, 38.dp)
            HSpace(10.dp)
            // weight(1f) gives the title only the width left over, so a long title ellipsizes and
            // the pill keeps its space.
            T(
                owner.title,
                style = tg(15.5f, FontWeight.Bold, TgC.text),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // onOwner is a private val, so after this check it smart-casts and can be called
            // directly as onOwner().
            if (onOwner != null) {
                HSpace(8.dp)
                // Colors invert by theme: light gives near-black fill with white text, dark gives
                // light grey fill with near-black text. Clip comes before background so the fill
                // is rounded, and padding comes after press so the padded area is tappable too.
                T(
                    tr("نمایش در گفتگو", "Show in chat"),
                    style = tg(
                        13.5f,
                        FontWeight.Bold,
                        if (Pal.isLight) Color.White else Color(0xFF0F0F0F),
                    ),
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (Pal.isLight) Color(0xFF0F0F0F) else Color(0xFFF1F1F1))
                        .press { onOwner() }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    maxLines = 1,
                )
            }
        }
    }
}
