/*
 * Lays out a chat info screen's buttons in a row, giving each weight(1f) so the two or three
 * buttons share the width equally. A tap either writes the mute state to V6Prefs, pushes a chat
 * search route keyed by the chat id, or opens basket settings through the view model.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.tr

/** The action buttons row  -  Mute (when muteable), Search, and Baskets (Actions chat only). */
@Composable
internal fun RowScope.ChatInfoActionsRow(
    muteable: Boolean, muted: Boolean, ctx: Context, sys: SysChat,
    nav: NavState, vm: AppViewModel
) {
    // The icon and label name the opposite of the current state, and a tap stores !muted. The
    // button only changes once the caller passes in the new muted value.
    if (muteable) InfoButton(
        if (muted) TgIcons.Notifications else TgIcons.notificationsOff,
        tr(if (muted) "صدادار" else "بی‌صدا", if (muted) "Unmute" else "Mute"),
        Modifier.weight(1f),
    ) { V6Prefs.setMuted(ctx, sys.id, !muted) }
    InfoButton(TgIcons.search, tr("جست‌وجو", "Search"), Modifier.weight(1f)) {
        nav.push(Route.ChatSearch(sys.id))
    }
    if (sys == SysChat.Actions) {
        InfoButton(TgIcons.Tune, tr("سبدها", "Baskets"), Modifier.weight(1f)) {
            vm.openBasketSettings()
        }
    }
}
