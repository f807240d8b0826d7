package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.chats.ChatListDims
import com.lanvinix.marketpulse.v6.chats.dialogSeparator

/**
 * The promo row in the chat list: promo avatar, a bold one-line title with a VIP pill, an optional
 * subtitle, then a mini sparkline over a return chip.
 * It shows only when [PromoStore.visible] yields data and the config opts the row in; otherwise
 * nothing is drawn. Tapping it marks the promo as engaged and pushes [Route.Promo].
 */
@Composable
fun PromoChatRow(model: AppViewModel) {
    val context = LocalContext.current
    // Warm the promo data as soon as a logged-in user who needs a subscription lands here.
    LaunchedEffect(model.loggedIn, model.needsSubscription) { if (model.loggedIn && model.needsSubscription) PromoStore.refresh(context, model.viewModelScope) }
    // Pull-to-refresh also forces a promo refresh for the same users.
    LaunchedEffect(model.refreshing) { if (model.refreshing && model.loggedIn && model.needsSubscription) PromoStore.refresh(context, model.viewModelScope, force = true) }

    // This early return sits below both effects on purpose, so the refresh still runs while
    // nothing is visible yet and the row can appear once data arrives.
    val data = PromoStore.visible(model, context) ?: return            // gate: nothing visible
    // Visible data alone is not enough; the config must also opt the row in.
    if (!data.config.row) return
    val main = data.main

    // Horizontal fade `bg → wash` that follows the layout direction.
    val layoutDirection = LocalLayoutDirection.current
    // The wash always sits on the start edge. In RTL the gradient runs left to right as bg then
    // wash, so the wash lands on the right.
    val brush = if (layoutDirection == LayoutDirection.Rtl) Brush.horizontalGradient(listOf(TgC.bg, PromoColors.wash))
        else Brush.horizontalGradient(listOf(PromoColors.wash, TgC.bg))

    // The promo is marked engaged before the route is pushed, so the promo screen opens with the
    // engagement already recorded.
    Row(
        modifier = Modifier.fillMaxWidth().background(brush)
            .press { PromoStore.markEngaged(context, model.viewModelScope); NavBus.push(Route.Promo) }
            .heightIn(min = ChatListDims.RowHeight + 6.dp)                       // promo row reads a touch taller
            .dialogSeparator(show = true, color = TgC.sep)
            .padding(start = ChatListDims.AvatarStart, top = 8.dp, end = ChatListDims.End, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PromoAvatar(size = ChatListDims.Avatar)
        HSpace(ChatListDims.AvatarGap)
        // Weight 1f gives the text column only the width left after the avatar and the spark
        // column, so long text ellipsizes instead of shrinking the sparkline.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Title row: bold one-line title + trailing VIP pill.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title yields space first, so the VIP pill is never pushed out of
                // the row.
                T(
                    PromoText.raw(data, "rowTitle"),
                    style = tg(16f, FontWeight.Bold),
                    modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                HSpace(6.dp)
                VipPill()
            }
            // Optional one-line subtitle in the secondary text color.
            val summary = rowSubtitle(data)
            // When the subtitle is null, no line is emitted and the 3.dp spacing does not apply.
            if (summary != null) T(summary, style = tg(14f, color = TgC.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HSpace(10.dp)
        // Mini sparkline over the return chip.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A fixed 66×26 dp box keeps the spark column the same width on every row.
            PromoSpark(series = main.series, modifier = Modifier.size(66.dp, 26.dp))
            Box(
                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(profitGreen)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            ) {
                T(
                    PromoFormat.pctInText(main.returnPct),
                    style = tg(12.5f, FontWeight.ExtraBold, Color.White),
                    maxLines = 1,
                )
            }
        }
    }
}
