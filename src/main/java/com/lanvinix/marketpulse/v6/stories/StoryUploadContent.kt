/*
 * Draws the strip tile for a story upload. The chat's avatar sits under a progress ring drawn by
 * StripArcDraw, and a failed upload adds a red badge with a refresh icon. The 64 dp box leaves 5
 * dp on each side of the 54 dp avatar, which makes room for the 3 dp ring.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent

internal class StoryUploadContent(
    private val upload: StoryUpload,
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            Avatar(storyChatAvatar(upload.chat, title), 54.dp)

            val failed = upload.phase == StoryUpload.Phase.Failed
            // The accent is copied into a local so it can key remember. The draw lambda is rebuilt
            // only when the accent, the failed state or the upload instance changes; a new
            // progress value on the same instance is still read at draw time.
            val accent = accent
            Box(
                Modifier
                    .size(64.dp)
                    .drawBehind(remember(accent, failed, upload) { StripArcDraw(accent, failed, upload) }),
            )

            if (failed) {
                // The badge is shown only in the Failed phase. The 2 dp offset pushes it partly
                // past the tile's corner. Its 2 dp border in the background colour separates it
                // from the ring beneath.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(2.dp, 2.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Pal.red)
                        .border(2.dp, TgC.bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    TgIcon(TgIcons.refresh, Color.White, 14.dp)
                }
            }
        }
    }
}
