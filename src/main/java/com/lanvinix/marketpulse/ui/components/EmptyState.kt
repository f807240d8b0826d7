/*
 * Lays out a placeholder column inside a full-size box, so it sits centered in whatever space the
 * caller's modifier allows. The icon slot defaults to a private inbox glyph tinted with the
 * current LocalAccent value. Optional parts appear only when non-null, and each brings its own
 * spacer with it.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * Centered empty/placeholder state — icon in a fixed-size box, a bold
 * title, a muted subtitle, an optional caption and an optional footer.
 */
@Composable
fun EmptyState(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
    icon: @Composable () -> Unit = { DefaultGlyph() },
    footer: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier is applied before fillMaxSize, so any size limits it sets bound the
    // area used for centering.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The extra 60dp of bottom padding lifts the content above the box's true vertical center.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 34.dp).padding(bottom = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 74dp slot keeps the title in the same place whatever size the icon content
            // draws; the default glyph is 32dp.
            Box(
                Modifier.size(74.dp),
                contentAlignment = Alignment.Center,
            ) { icon() }
            Spacer(Modifier.height(18.dp))
            T(title, vz(15.0, FontWeight.Bold).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            T(
                subtitle, vz(12.5, color = Pal.muted, lineHeight = 23.0).copy(textAlign = TextAlign.Center),
                Modifier.fillMaxWidth(),
            )
            // The spacer sits inside the check, so a null caption leaves no 14dp gap; the footer
            // below works the same way with 16dp.
            if (caption != null) {
                Spacer(Modifier.height(14.dp))
                T(caption, vz(11.5, FontWeight.Medium, color = Pal.muted3).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
            }
            if (footer != null) {
                Spacer(Modifier.height(16.dp))
                footer()
            }
        }
    }
}

// Default icon shown when no custom icon is given
@Composable private fun DefaultGlyph() { Icon(Ic.inbox, size = 32.dp, tint = LocalAccent.current) }
