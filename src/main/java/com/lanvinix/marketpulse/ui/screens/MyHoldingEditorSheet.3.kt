package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Confirmation dialog for deleting a holding: a scrim with a tappable sheet that offers
// cancel and delete actions.
@Composable
fun MyHoldingDeleteDialog(vm: AppViewModel) {
    // Nothing is drawn while no holding is pending deletion, so this field alone decides whether
    // the dialog is shown. Everything below may assume a non-null target.
    val target = vm.myHoldingPendingDelete ?: return
    // Placed after the early return, so Back is intercepted only while the dialog is composed. It
    // cancels the deletion instead of leaving the screen.
    BackHandler { vm.cancelDeleteMyHolding() }
    // A tap on the scrim outside the sheet also cancels, matching Back.
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            .tap { vm.cancelDeleteMyHolding() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(28.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                // swallows taps so they do not reach the scrim behind the sheet
                .tap { }
                .padding(20.dp),
        ) {
            T("حذف «${target.symbol}»؟", vz(14.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(8.dp))
            T(
                "این ردیف از پورتفوی شما پاک می‌شود و برنمی‌گردد.",
                vz(11.5, lineHeight = 20.0, color = Pal.muted),
            )
            Spacer(Modifier.height(18.dp))
            // The two buttons get equal weight, so they split the row evenly.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.chipFlatOnBg)
                        .tap { vm.cancelDeleteMyHolding() },
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", vz(13.0, FontWeight.ExtraBold, color = Pal.text)) }
                // This is the only path that confirms the deletion. The message above tells the
                // user it cannot be undone.
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.inner)
                        .tap { vm.confirmDeleteMyHolding() },
                    contentAlignment = Alignment.Center,
                ) { T("حذف", vz(13.0, FontWeight.Bold, color = Pal.red)) }
            }
        }
    }
}
