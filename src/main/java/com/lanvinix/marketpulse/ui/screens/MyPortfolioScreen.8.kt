package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventCardKind
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * Each pair shares one RGB value; the border's higher alpha byte makes it stronger than the fill.
 */
private val EvtGoldBg = Color(0x1FE6B450)
private val EvtGoldBorder = Color(0x5CE6B450)
private val EvtAmberBg = Color(0x24FF9F45)
private val EvtAmberBorder = Color(0x70FF9F45)

/**
 * One event card: the body for the card kind and, when set, the error line.
 */
@Composable
private fun HoldingEventCard(model: AppViewModel, event: HoldingEvent, color: Color) {
    // Focuses the event once per event id.
    val id = event.id
    // The effect restarts only when the id changes, so it keeps the event from its first
    // composition; a new event object with the same id is not focused again.
    LaunchedEffect(id) { model.focusHoldingEvent(event) }

    // Only New cards are gold; Rights, Fix and None all use the amber pair.
    val gold = event.card == HoldingEventCardKind.New
    val cardShape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(if (gold) EvtGoldBg else EvtAmberBg)
            .border(1.dp, if (gold) EvtGoldBorder else EvtAmberBorder, cardShape)
            .padding(15.dp),
    ) {
        when (event.card) {
            HoldingEventCardKind.New -> EvtNewBody(model, event, color)
            HoldingEventCardKind.Rights -> EvtRightsBody(model, event, color)
            HoldingEventCardKind.Fix -> EvtFixBody(model, event, color)
            // None draws no body, but the card frame and any error line still show.
            HoldingEventCardKind.None -> {}
        }
        // The error comes from the model, not from this event.
        val err = model.myHoldingEventError
        if (err != null) {
            // The gap exists only when an error line follows the body.
            Spacer(Modifier.height(11.dp))
            // Tapping the error line dismisses it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.redBgWeak)
                    .tap { model.dismissHoldingEventError() }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) { T(err, vz(11.0, FontWeight.Bold, 19.0, Pal.red)) }
        }
    }
}
