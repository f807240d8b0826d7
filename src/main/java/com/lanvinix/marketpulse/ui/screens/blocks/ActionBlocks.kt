/*
 * Draws a popup action button as a full-width, 46dp rounded box and sends taps to the view model.
 * Its colors depend on whether the action is known and on the button style. An unknown action
 * looks muted, and tapping it shows the block's alt text as a toast instead of running the action.
 */
package com.lanvinix.marketpulse.ui.screens.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.ButtonStyle
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// ── Action blocks ───────────────────────────────────────

@Composable
fun ButtonBlockView(vm: AppViewModel, b: PopupBlock.Button) {
    // The accent comes from the composition local, so ghost and default buttons follow whatever
    // accent is currently provided.
    val accent = LocalAccent.current
    val known = b.action.known
    val bg: Color
    val fg: Color
    val border: Color
    // The `!known` check comes first, so an unknown action stays muted whatever its style; any
    // style not listed gets the accent fill with ink text.
    when {
        !known -> { bg = Pal.pill; fg = Pal.muted2; border = Pal.borderInput }
        b.style == ButtonStyle.Secondary -> { bg = Pal.pill; fg = Pal.pillFg; border = Pal.borderInput }
        b.style == ButtonStyle.Ghost -> { bg = Color.Transparent; fg = accent; border = Pal.borderInput }
        b.style == ButtonStyle.Danger -> { bg = Pal.redBg; fg = Pal.redSoft; border = Pal.borderRed }
        else -> { bg = accent; fg = Pal.ink; border = accent }
    }
    val shape = RoundedCornerShape(14.dp)
    // The clip comes before the background so the fill follows the rounded corners, and the border
    // reuses the same shape so its outline matches.
    val modifier = Modifier
        .fillMaxWidth()
        .height(46.dp)
        .clip(shape)
        .background(bg)
        .border(1.dp, border, shape)
        .tap { if (known) vm.onPopupAction(b.action) else vm.showToast(b.alt) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        T(b.action.label, vz(13.0, FontWeight.ExtraBold, color = fg), maxLines = 1)
    }
}
