/*
 * Tap handler that opens the service-message menu at the given top-left offset, with a 14 dp
 * corner radius converted to pixels through the screen density.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.MsgTarget
import com.lanvinix.marketpulse.v6.channel.openMsgMenu
import kotlinx.coroutines.CoroutineScope

internal class OpenMenuAt(
    private val st: MsgTarget,
    private val density: Density,
    private val m: V6Channels.Message,
    private val isAdmin: Boolean,
    private val vm: AppViewModel,
    private val appScope: CoroutineScope,
    private val ctx: Context,
    private val ch: V6Channels.Channel,
) : (Offset) -> Unit {
    /**
     * The menu entries come from serviceMenuOf, built afresh on every tap from the admin flag,
     * view model, scope, context, channel and message.
     */
    override fun invoke(topLeft: Offset) = openMsgMenu(st, topLeft, with(density) { 14.dp.toPx() }, serviceMenuOf(isAdmin, vm, appScope, ctx, ch, m))
}
