/*
 * Shows the shared server bubble content with a right-to-left layout direction. The class holds
 * every value ServerBubbleContent needs. In Content it passes them on unchanged while
 * LocalLayoutDirection is set to Rtl, so rows, padding and alignment inside the bubble are
 * mirrored.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.util.TextEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Lays the bubble content out right-to-left.
 */
private class RtlBubble(
    private val message: V6Channels.Message,
    private val reply: ReplyView?,
    private val local: ChannelOutbox.Item?,
    private val vm: AppViewModel,
    private val accent: Color,
    private val sentPreview: ChannelOutbox.SentPreview?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val protect: Boolean,
    private val text: String,
    private val entities: List<TextEntity>,
    private val textStyle: TextStyle,
    private val probe: TextWidthProbe,
    private val onForwardTap: (V6Channels.FwdRef) -> Unit,
    private val isAdmin: Boolean,
    private val edit: ChannelOutbox.Edit?,
) {
    @Composable
    fun Content() {
        // Only composables inside this block see Rtl, and the direction outside the bubble stays
        // as it was.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The arguments are passed by position, so their order here must follow
            // ServerBubbleContent's parameter order.
            ServerBubbleContent(message, reply, local, vm, accent, sentPreview, scope, ctx, protect, text, entities, textStyle, probe, onForwardTap, isAdmin, edit)
        }
    }
}
