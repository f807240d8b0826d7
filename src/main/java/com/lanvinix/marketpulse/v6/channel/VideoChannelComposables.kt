package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.BubbleStyle
import com.lanvinix.marketpulse.ui.screens.VideoCard
import com.lanvinix.marketpulse.ui.screens.feedFrame
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// Centered pill heading the list of daily videos.
internal val latestVideosHeader: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: clip before background makes the fill follow the 14.dp rounded
        // corners, and padding after background keeps the 12.dp and 3.dp space inside the coloured
        // pill.
        T(
            tr("آخرین ویدیوهای روزانه", "Latest daily videos"),
            tg(13.5f, FontWeight.SemiBold, Color.White),
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(datePillColor)
                .padding(horizontal = 12.dp, vertical = 3.dp)
        )
    }
}

/** Centered day pill above the first video of a day. */
@Composable
internal fun DayPill(ms: Long) {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        T(
            DateFmt.dayPill(ms),
            tg(13.5f, FontWeight.SemiBold, Color.White),
            Modifier.clip(RoundedCornerShape(14.dp)).background(datePillColor).padding(horizontal = 12.dp, vertical = 3.dp),
        )
    }
}

/** The bar above the first unseen video. */
@Composable
internal fun UnreadSeparator() {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(datePillColor), contentAlignment = Alignment.Center) {
        T(tr("ویدیوهای تازه", "New videos"), tg(13.5f, FontWeight.SemiBold, Color.White), Modifier.padding(vertical = 3.dp))
    }
}

/**
 * A video post of the video channel [sys]: the video card in a message bubble whose tail sits on
 * the left when [tailLeft], with the row menu, a pin mark while [pinned] and the jump flash of
 * [flashToken]. [accent] is the packed accent colour.
 */
@Composable
internal fun VideoPost(vm: AppViewModel, v: VideoItem, sys: SysChat, tailLeft: Boolean, accent: Long, pinned: Boolean, flashToken: Long?) {
    val tint = Color(accent.toULong())
    val section = if (sys == SysChat.Daily) AppViewModel.VideoSection.Daily else AppViewModel.VideoSection.Vip
    Box(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).videoRowMenu(vm, v, section)
            .feedFrame(17.dp, TgC.bubble, null, BubbleStyle(TgC.bubble, tailLeft)).padding(4.dp),
    ) {
        VideoCard(vm, v, tint) { vm.openVideo(v) }
        if (pinned) TgIcon(TgIcons.keepFill, tint, 18.dp, Modifier.align(Alignment.TopEnd).padding(12.dp))
        FlashOverlay(flashToken, tint)
    }
}
