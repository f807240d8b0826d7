package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.TelegramNudge
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.safeTopPadding

/**
 * Telegram promotion dialog. Shown only while a nudge is pending and the Telegram link carries a
 * non-blank title and body; the title, body and button text come from that link.
 *
 * The scrim and the dialog body swallow touches, so it closes only through the back gesture,
 * `بعدا` or the button.
 */
@Composable
fun TelegramNudgeDialog(model: AppViewModel) {
    // With no pending nudge nothing is composed, so the BackHandler below is not registered either
    // and back goes to whatever is behind.
    if (model.telegramNudge == TelegramNudge.None) return
    // A pending nudge without a Telegram link draws nothing.
    val nudge = model.telegram ?: return
    // Blank text skips the dialog without dismissing, so the pending state is left as it is.
    if (nudge.nudgeTitle.isBlank() || nudge.nudgeBody.isBlank()) return
    val pal = Pal
    val accent = LocalAccent.current

    // The back gesture dismisses the nudge like the secondary button.
    BackHandler(true) { model.dismissTelegramNudge() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pal.scrim)
            .tap { },   // swallow touches so nothing behind the scrim is tappable
        contentAlignment = Alignment.Center,
    ) {
        // The insets and the 24dp margin come before clip and background, so that outer ring shows
        // the scrim, not the card; the trailing 20dp pads the content inside the card.
        Column(
            modifier = Modifier
                .safeTopPadding()
                .navigationBarsPadding()
                .padding(24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(pal.sheet)
                .border(1.dp, pal.border, RoundedCornerShape(20.dp))
                .tap { }    // a tap on the dialog body never reaches the scrim
                .padding(20.dp),
        ) {
            // Title and body scroll beyond 400dp; the buttons stay reachable below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                T(
                    nudge.nudgeTitle,
                    vz(14.0, FontWeight.ExtraBold, 22.0),
                )
                Spacer(Modifier.height(10.dp))
                T(
                    nudge.nudgeBody,
                    vz(11.5, color = pal.body, lineHeight = 21.0),
                )
            }

            Spacer(Modifier.height(18.dp))

            // Primary — opens Telegram through the view model.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent)
                    .tap { model.openTelegramFromNudge() },
                contentAlignment = Alignment.Center,
            ) {
                // The button has a fixed 48dp height, so the label from the link is held to one
                // line.
                T(nudge.nudgeAction, vz(13.0, FontWeight.ExtraBold, color = pal.ink), maxLines = 1)
            }

            Spacer(Modifier.height(4.dp))

            // Secondary — dismisses the nudge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .tap { model.dismissTelegramNudge() },
                contentAlignment = Alignment.Center,
            ) {
                // Unlike the other texts, this label is fixed and does not come from the link.
                T("بعدا", vz(12.5, FontWeight.Bold, color = pal.muted), maxLines = 1)
            }
        }
    }
}
