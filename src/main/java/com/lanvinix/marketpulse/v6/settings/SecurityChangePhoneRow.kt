package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.profile.plainPhone
import com.lanvinix.marketpulse.v6.profile.phoneOf

/** Change-phone row — opens Settings(phone). */
@Composable
fun ColumnScope.SecurityChangePhoneRow(vm: AppViewModel, ctx: Context, nav: NavState) {
    // A null phone makes the subtitle fall back to the SMS-code hint instead of the current
    // number.
    val phone = plainPhone(phoneOf(vm, ctx))
    // remember(nav) reuses one click lambda across recompositions until nav changes; the subtitle
    // stays on one line.
    KitRow(
        title = tr("تغییر شماره موبایل", "Change mobile number"),
        sub = phone?.let { tr("شماره فعلی: $it", "Current: $it") }
            ?: tr("با کد پیامکی به شماره تازه", "With an SMS code to the new number"),
        icon = TgIcons.phoneAndroid,
        bg = Tiles.account,
        maxLines = 1,
        trailing = { RowChevron() },
        onClick = remember(nav) { { nav.push(Route.Settings("phone")) } },
    )
}
