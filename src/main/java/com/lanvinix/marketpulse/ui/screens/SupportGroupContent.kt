/*
 * Builds the three support rows. Two rows call vm.openSupport and differ only in the suggestion
 * flag. The terms row takes its description, warn flag and trailing TermsStatusText from
 * termsAccepted and termsOutdated, and opens the terms review on click.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Jalali

@Composable
internal fun ColumnScope.SupportGroupContent(vm: AppViewModel) {
    SettingRow(
        title = "پیام به پشتیبانی",
        desc = "پاسخ در بخش تیکت‌های سایت می‌آید",
        onClick = remember(vm) { { vm.openSupport(suggestion = false) } },
        extra = { T("‹", vz(14.0, FontWeight.Medium, color = Pal.muted3)) },
    )
    SettingRow(
        title = "نظر و پیشنهاد",
        desc = "هرچه به نظرتان بهتر می‌شود بنویسید",
        onClick = remember(vm) { { vm.openSupport(suggestion = true) } },
        extra = { T("‹", vz(14.0, FontWeight.Medium, color = Pal.muted3)) },
    )
    // termsAccepted is tri-state, and null (not yet known) is checked first. termsOutdated is
    // checked before true, so an outdated acceptance shows the re-read prompt instead of the
    // accepted text.
    val termsStatus = when {
        vm.termsAccepted == null -> "در حال بررسی وضعیت…"
        vm.termsOutdated -> "متن به‌روز شده — لطفا دوباره بخوانید و بپذیرید"
        // A dash and the date are appended only when Jalali.dayStampOfIso returns a non-empty
        // stamp. Otherwise the accepted text stands alone.
        vm.termsAccepted == true -> "پذیرفته‌اید${Jalali.dayStampOfIso(vm.termsAcceptedAt).let { if (it.isNotEmpty()) " — $it" else "" }}"
        else -> "هنوز نپذیرفته‌اید — برای خواندن و پذیرفتن بزنید"
    }
    SettingRow(
        title = "توافق‌نامه استفاده از خدمات",
        desc = termsStatus,
        warn = vm.termsAccepted == false || vm.termsOutdated,
        onClick = remember(vm) { { vm.openTermsReview() } },
        extra = { TermsStatusText(vm) },
    )
}
