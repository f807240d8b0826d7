package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.justified
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
private fun TermsOtpStep(model: AppViewModel) {
    val accent = LocalAccent.current
    val required = model.termsGateIsRequired
    // One flag for both sending or checking the code and saving; every action below is disabled
    // while it is true, so a second request never starts while one is pending.
    val busy = model.termsOtpBusy || model.termsSaving
    // Back from the code step returns to the checks step, unless work is in progress.
    BackHandler(enabled = true) { if (!busy) model.backToTermsChecks() }

    // While the keyboard is up, scroll to the bottom so the lower actions stay reachable.
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Keyed on whether the keyboard is up rather than on its raw height, so the scroll reruns only
    // when it opens or closes or the content height changes, not on every frame of the keyboard
    // animation.
    LaunchedEffect(imeBottom > 0, scrollState.maxValue) {
        // A maxValue of zero means the content already fits, so there is nothing to scroll.
        if (imeBottom > 0 && scrollState.maxValue > 0) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // imePadding on the outer box lifts the bottom-aligned sheet above the keyboard, and the empty
    // tap handler keeps taps on the scrim from reaching the screen behind it.
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).imePadding().tap { /* swallow under-sheet taps */ },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // clip comes before background so the fill follows the rounded top corners.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Pal.sheet).navigationBarsPadding().tap { /* swallow under-sheet taps */ }
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 14.dp)
            .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top) {
            T("تایید با کد پیامکی", vz(16.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(3.dp))
            T("توافق‌نامه استفاده از خدمات", vz(11.5, FontWeight.Bold, color = accent), maxLines = 1)
            Spacer(Modifier.height(12.dp))
            T("یک کد پنج رقمی به شماره موبایل شما پیامک شد. برای اینکه ثبت پذیرش شما معتبر باشد، کد را وارد کنید.",
                justified(vz(11.5, lineHeight = 21.0, color = Pal.body)))
            Spacer(Modifier.height(8.dp))
            T("متن پیامک «کد ورود» است؛ همان کد را وارد کنید.",
                vz(11.0, lineHeight = 19.0, color = Pal.muted2))
            Spacer(Modifier.height(14.dp))
            // Input is locked while busy so the code cannot change under a request in flight.
            SmsOffCodeInput(model.termsOtpCode, model::updateTermsOtpCode, enabled = !busy, accent = accent)
            Spacer(Modifier.height(10.dp))
            T("تا کد را وارد نکنید، پذیرش شما ثبت نمی‌شود.",
                vz(10.5, lineHeight = 18.0, color = Pal.muted2))
            Spacer(Modifier.height(10.dp))
            // Countdown until the code can be resent; afterwards a resend link.
            if (model.termsOtpResendIn > 0) {
                T("ارسال دوباره تا ${Fa.d(model.termsOtpResendIn)} ثانیه",
                    vz(11.5, color = Pal.muted3))
            } else {
                T("ارسال دوباره کد",
                    vz(11.5, FontWeight.SemiBold, color = accent),
                    Modifier.tap(enabled = !busy) { model.sendTermsOtpCode() })
            }
            model.termsOtpError?.let { msg ->
                Spacer(Modifier.height(12.dp))
                // Red error card.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Pal.redBgWeak).border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
                    .padding(11.dp)) {
                    T(msg, vz(11.5, FontWeight.Medium, lineHeight = 20.0, color = Pal.redSoft))
                }
            }
            Spacer(Modifier.height(16.dp))
            // Five characters is the shortest code accepted; a shorter entry leaves the button
            // grey with no tap handler at all.
            val canSubmit = !busy && model.termsOtpCode.length >= 5
            Box(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
                .background(if (canSubmit) accent else Pal.circle)
                .then(if (canSubmit) Modifier.tap { model.acceptTermsAndContinue() } else Modifier),
                contentAlignment = Alignment.Center) {
                // The label changes only while saving; while the code is being sent or checked the
                // button is just disabled.
                T(
                    if (model.termsSaving) "در حال ثبت…" else "ثبت پذیرش",
                    vz(13.0, FontWeight.ExtraBold, color = if (canSubmit) Pal.ink else Pal.muted3),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
                .tap(enabled = !busy) { model.backToTermsChecks() }, contentAlignment = Alignment.Center) {
                // The label depends on whether accepting the terms is required.
                T(if (required) "بازگشت به بندها" else "بازگشت",
                    vz(12.0, FontWeight.Bold, color = Pal.muted2))
            }
            // Records consent without the code; offered only after the code step has failed.
            if (model.termsOtpFailed) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                    .tap(enabled = !busy) { model.acceptTermsWithoutCode() }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center) {
                    T("پیامک نیامد؟ بدون کد ثبت کن", vz(12.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1)
                }
            }
        }
    }
}
