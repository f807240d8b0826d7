package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.justified
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/**
 * Shows one of four views, chosen from model state in this order: the full document, the
 * already-accepted view, the OTP step, or the checklist sheet. The terms are required when
 * termsGateIsRequired is true, and then the sheet cannot be dismissed.
 */
@Composable
fun TermsSheet(model: AppViewModel) {
    // With no gate, nothing is composed and no BackHandler is registered, so Back goes to whatever
    // handler comes next.
    if (model.termsGate == null) return
    val isBuy = model.termsGateIsBuy
    val required = model.termsGateIsRequired
    val accent = LocalAccent.current

    // Inner overlays compose their own BackHandler after this one, and the later handler takes
    // precedence. TermsAcceptedView adds none, so Back on the accepted view still follows this
    // rule and does nothing when the terms are required.
    BackHandler(enabled = true) {
        // Back closes the sheet only when the terms are optional.
        if (!required) model.closeTermsGate()
    }

    // Read once per composition. Both the footer message and the accept button depend on these
    // values.
    val allChecked = model.termsAllChecked
    val uncheckedCount = model.termsChecks.count { !it }

    // The full terms document replaces the sheet.
    if (model.termsDocOpen) {
        TermsDocumentOverlay(model = model)
        return
    }
    // Already accepted terms show a read-only view.
    if (model.termsAlreadyAccepted) {
        TermsAcceptedView(model = model)
        return
    }
    // The OTP verification step replaces the sheet.
    if (model.termsOtpStep) {
        TermsOtpStep(model = model)
        return
    }
    // Tapping the dimmed area dismisses only optional terms. The inner column's empty tap keeps
    // taps inside the sheet from reaching this handler.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            .tap { if (!required) model.closeTermsGate() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .tap { /* do not close the sheet by tapping inside */ }
                .padding(start = 18.dp, end = 18.dp, top = 18.dp, bottom = 14.dp),
        ) {
            // header
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    T(
                        text = when {
                            // A buy takes precedence over required for the title. Both subtitles
                            // can appear together when a gate is both a buy and required.
                            isBuy -> "پیش از پرداخت"
                            required -> "برای ادامه، این را بپذیرید"
                            else -> "توافق‌نامه استفاده از خدمات"
                        },
                        style = vz(16.0, FontWeight.ExtraBold),
                    )
                    if (required) {
                        Spacer(Modifier.height(3.dp))
                        T(
                            text = "توافق‌نامه استفاده از خدمات",
                            style = vz(11.5, FontWeight.Bold, color = accent),
                            maxLines = 1,
                        )
                    }
                    if (isBuy) {
                        Spacer(Modifier.height(3.dp))
                        T(
                            text = model.termsGateTitle.orEmpty(),
                            style = vz(11.5, FontWeight.Bold, color = accent),
                            maxLines = 1,
                        )
                    }
                }
                // Without this button, a required sheet can only be left by accepting, since Back
                // and the scrim tap are also disabled for it.
                if (!required) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(Pal.circle)
                            .tap { model.closeTermsGate() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Ic.close, size = 16.dp, tint = Pal.muted)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            T(
                text = if (isBuy) {
                    "لطفا هر بند را بخوانید و تیک بزنید. تا همه تیک نخورند دکمه پرداخت فعال نمی‌شود."
                } else if (required) {
                    "این توافق‌نامه تازه اضافه شده و پذیرش آن برای مشترکان الزامی است. لطفا هر بند را بخوانید و تیک بزنید تا بتوانید از اپلیکیشن استفاده کنید."
                } else {
                    "لطفا هر بند را بخوانید و تیک بزنید. تا همه تیک نخورند دکمه پذیرش فعال نمی‌شود."
                },
                style = justified(vz(11.5, lineHeight = 21.0, color = Pal.muted2)),
            )

            Spacer(Modifier.height(10.dp))
            // Button that opens the full terms document.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Pal.inner)
                    .border(1.dp, Pal.borderInput, RoundedCornerShape(13.dp))
                    .tap { model.openTermsDocument() },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ic.inbox, size = 15.dp, tint = accent)
                    Spacer(Modifier.width(7.dp))
                    T(
                        text = "خواندن متن کامل توافق‌نامه",
                        style = vz(11.5, FontWeight.Bold, color = accent),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Capped at 400dp and scrolls past that. The scroll position is lost whenever the
            // sheet leaves composition, for example after opening the full document and coming
            // back. Check states live in the model and survive.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A clause with no matching entry in termsChecks shows as unchecked instead of
                // throwing. toggleTerm receives the same index i.
                model.termsItems.forEachIndexed { i, clause ->
                    TermRow(
                        text = clause,
                        checked = model.termsChecks.getOrElse(i) { false },
                        color = accent,
                        onClick = { model.toggleTerm(i) },
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // OTP error message, if any.
            model.termsOtpError?.let { error ->
                T(
                    text = error,
                    style = vz(11.0, FontWeight.Bold, lineHeight = 19.0, color = Pal.redSoft).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
            }
            // When the OTP failed, required terms can be accepted without a code.
            if (model.termsOtpFailed && required) {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, Pal.borderStrong, RoundedCornerShape(14.dp))
                        .tap(enabled = !model.termsSaving && allChecked) { model.acceptTermsWithoutCode() },
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        text = if (allChecked) "پیامک نیامد؟ بدون کد ثبت کن" else "ابتدا همه موارد را تیک بزنید",
                        style = vz(12.0, FontWeight.Bold, color = Pal.muted2),
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            // Shown whenever any check is false, above the disabled accept button, so the user
            // sees how many clauses remain.
            if (!allChecked) {
                T(
                    text = "هنوز ${Fa.d(uncheckedCount)} مورد تیک نخورده است.",
                    style = vz(11.0, FontWeight.Bold, color = Pal.redSoft).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
            }

            // The tap modifier is only attached when every clause is checked, so a disabled button
            // has no click handling at all. It is not just ignoring clicks.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (allChecked) accent else Pal.circle)
                    .then(
                        if (allChecked) Modifier.tap { model.acceptTermsAndContinue() } else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    text = when {
                        // Order of the label checks: unchecked clauses win, then a buy, then the
                        // busy state. A buy never shows the sending text.
                        !allChecked -> "ابتدا همه موارد را تیک بزنید"
                        isBuy -> "می‌پذیرم و به پرداخت می‌روم"
                        model.termsOtpBusy -> "در حال ارسال کد…"
                        else -> "تایید با کد پیامکی"
                    },
                    style = vz(
                        13.0,
                        FontWeight.ExtraBold,
                        color = if (allChecked) Pal.ink else Pal.muted3,
                    ),
                    maxLines = 1,
                )
            }

            if (!required) {
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .tap { model.closeTermsGate() },
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        text = "انصراف",
                        style = vz(12.0, FontWeight.Bold, color = Pal.muted2),
                    )
                }
            }
        }
    }
}

@Composable
private fun TermsOtpStep(model: AppViewModel) {
    val isBuy = model.termsGateIsBuy
    val accent = LocalAccent.current
    // Phone verification changes only the title and description text.
    val isPhoneGate = model.termsGateTitle.orEmpty().contains("شماره موبایل")

    // Back, the scrim and the close button all run the same three calls in the same order. Keep
    // the three places in step when changing one.
    BackHandler(enabled = true) {
        model.closePendingGate()
        model.cancelTermsFlow()
        model.restartTermsCountdown()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            .tap { model.closePendingGate(); model.cancelTermsFlow(); model.restartTermsCountdown() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap consumes taps on the sheet so they do not reach the scrim, which would
        // cancel the flow.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .tap { }
                .padding(18.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    T(
                        text = if (isBuy || isPhoneGate) "تایید شماره موبایل" else "تایید کد",
                        style = vz(16.0, FontWeight.ExtraBold),
                    )
                    Spacer(Modifier.height(3.dp))
                    T(
                        text = model.termsGateTitle.orEmpty(),
                        style = vz(11.5, FontWeight.Bold, color = accent),
                        maxLines = 1,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(Pal.circle)
                        .tap { model.closePendingGate(); model.cancelTermsFlow(); model.restartTermsCountdown() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.close, size = 16.dp, tint = Pal.muted)
                }
            }
            Spacer(Modifier.height(10.dp))
            T(
                text = if (isPhoneGate)
                    "کد ۵ رقمی ارسال شده به شماره‌ی موبایل‌تان را برای تایید وارد کنید."
                else
                    "کد ۵ رقمی ارسال شده به شماره‌ی موبایل‌تان از پیک‌نما را برای تایید پذیرش وارد کنید.",
                style = justified(vz(11.5, lineHeight = 21.0, color = Pal.muted2)),
            )
            Spacer(Modifier.height(16.dp))
            // isError is true whenever an error message exists, even while a new code is being
            // checked.
            OtpCodeInput(
                value = model.termsOtpCode,
                onChange = model::updateTermsOtpCode,
                isError = model.termsOtpError != null,
            )
            Spacer(Modifier.height(10.dp))
            // While busy, the error text and the resend controls are hidden even if termsOtpError
            // is set. The error branch only runs when not busy.
            if (model.termsOtpBusy) {
                T(
                    text = "در حال تایید…",
                    style = vz(11.5, FontWeight.Bold, color = Pal.muted2),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (model.termsOtpError != null) {
                T(
                    text = model.termsOtpError.orEmpty(),
                    style = vz(11.0, FontWeight.Bold, lineHeight = 18.0, color = Pal.redSoft),
                )
                Spacer(Modifier.height(8.dp))
                // The cooldown is split by 60 and each part is padded to two digits, so a value of
                // 75 shows 01:15 and a value of 5 shows 00:05.
                if (model.termsOtpResendIn > 0) {
                    // Countdown until the code can be resent.
                    val cooldown = model.termsOtpResendIn
                    T(
                        text = "امکان ارسال مجدد ${(cooldown / 60).toString().padStart(2, '0').toLatinDigits()}:${(cooldown % 60).toString().padStart(2, '0').toLatinDigits()} دیگر",
                        style = vz(11.0, FontWeight.Bold, color = Pal.muted3),
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Resend button once the countdown ends.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(13.dp))
                            .tap { model.sendTermsOtpCode() },
                        contentAlignment = Alignment.Center,
                    ) {
                        T(
                            text = "ارسال مجدد کد",
                            style = vz(11.0, FontWeight.Bold, color = accent),
                        )
                    }
                }
            } else {
                // When loginPhone is null, a dash is shown in place of the number.
                T(
                    text = "کد به شماره‌ی ${(model.loginPhone ?: "—").toPersianDigits()} ارسال شد.",
                    style = vz(11.0, FontWeight.Bold, color = accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(18.dp))
            // Recomputed only when termsOtpCode changes. The background and label follow canVerify
            // alone, but the tap also needs termsOtpBusy to be false. While busy, the button keeps
            // its active look and ignores taps.
            val canVerify = remember(model.termsOtpCode) { checkOtp(model.termsOtpCode) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (canVerify) accent else Pal.circle)
                    .then(if (canVerify&&!model.termsOtpBusy) Modifier.tap { model.acceptTermsAndContinue() } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    text = if (isBuy) "تایید و ادامه‌ی پرداخت" else "تایید",
                    style = vz(13.0, FontWeight.ExtraBold, color = if (canVerify) Pal.ink else Pal.muted3),
                    maxLines = 1,
                )
            }
        }
    }
}

/** Full-screen view of the complete terms document. */
@Composable
private fun TermsDocumentOverlay(model: AppViewModel) {
    val accent = LocalAccent.current
    // Back and the close button leave the document through cancelTermsFlow. They do not return to
    // the sheet through a separate call.
    BackHandler(enabled = true) { model.cancelTermsFlow() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Pal.appBg),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            // fixed header
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(Pal.circle)
                        .tap { model.cancelTermsFlow() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.close, size = 16.dp, tint = Pal.muted) }
                Spacer(Modifier.width(10.dp))
                T(text = "توافق‌نامه استفاده از خدمات", style = vz(15.0, FontWeight.ExtraBold))
            }
            // scrollable body
            Box(modifier = Modifier.weight(1f)) {
                TermsDocumentBody(model = model)
            }
            // Fixed footer button that accepts and requests the code.
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 14.dp)) {
                // The colour switches while a code is being sent. Accepting here both records
                // agreement and asks for the code.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (model.termsOtpBusy) Pal.border else accent)
                        .tap { model.agreeAndRequestOtp() },
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        text = if (model.termsOtpBusy) "در حال ارسال کد…" else "خواندم و پذیرفتم",
                        style = vz(13.0, FontWeight.ExtraBold, color = Pal.ink),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun TermsDocumentBody(model: AppViewModel) {
    // The state is remembered only while the overlay is composed, so each reopening of the
    // document starts at the top.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 18.dp).padding(bottom = 16.dp),
    ) {
        T(
            text = "این متن حکم توافق‌نامه‌ی استفاده از خدمات پیک‌نما را دارد و با پذیرش آن، تمام شرایط ذکر شده را پذیرفته‌اید.",
            style = justified(vz(11.5, lineHeight = 22.0, color = Pal.ink2)),
        )
        // Terms sections.
        TERMS_SECTIONS.forEach { section ->
            Spacer(Modifier.height(18.dp))
            T(text = section.title, style = vz(13.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            section.paragraphs.forEach { paragraph ->
                T(
                    text = paragraph,
                    style = justified(vz(11.5, lineHeight = 22.0, color = Pal.muted2)),
                )
                Spacer(Modifier.height(8.dp))
            }
        }
        // Closing section.
        Spacer(Modifier.height(10.dp))
        T(
            text = "ترتیبات نهایی و نحوه‌ی ارتباط",
            style = vz(14.0, FontWeight.ExtraBold, color = LocalAccent.current),
        )
        Spacer(Modifier.height(8.dp))
        T(
            text = "در هر زمان مکالمه‌ی ارتباطی با شما در زیر خط بندهای این قرارداد صورت گرفته باشد به عنوان واقع با شما بوده و مکالمه‌ی ارایه شده قبل از افزودن این بند‌ها بی‌اعتبار و تحت عنوان رسید و مواعد الکترونی صحت آن تایید می‌گردد.",
            style = justified(vz(11.5, lineHeight = 22.0, color = Pal.ink2)),
        )
    }
}

/**
 * A read-only view with no BackHandler of its own. Back is handled by the one in TermsSheet.
 */
@Composable
private fun TermsAcceptedView(model: AppViewModel) {
    val accent = LocalAccent.current
    // Accepted terms have nothing left to enforce, so the scrim and the close button close the
    // gate whether or not the terms are required.
    Box(
        modifier = Modifier.fillMaxSize().background(Pal.scrim).tap { model.closeTermsGate() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap stops taps on the sheet from reaching the scrim, which closes the gate.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .tap { }
                .padding(18.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                T(text = "توافق‌نامه استفاده از خدمات", style = vz(16.0, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(11.dp)).background(Pal.circle).tap { model.closeTermsGate() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.close, size = 16.dp, tint = Pal.muted) }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ic.check, size = 14.dp, tint = Pal.greenSoft)
                Spacer(Modifier.width(7.dp))
                T(text = "این توافق‌نامه قبلا توسط شما پذیرفته شده است.", style = vz(11.5, lineHeight = 20.0, color = Pal.greenSoft))
            }
            Spacer(Modifier.height(12.dp))
            // Button that opens the full terms document.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pal.inner)
                    .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
                    .tap { model.openTermsDocument() },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ic.inbox, size = 15.dp, tint = accent)
                    Spacer(Modifier.width(7.dp))
                    T(text = "مشاهده متن کامل توافق‌نامه استفاده از خدمات", style = vz(11.5, FontWeight.Bold, color = accent))
                }
            }
            Spacer(Modifier.height(14.dp))
            // Closes the gate just like the close button. There is nothing to accept on this view.
            Box(
                modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(15.dp)).background(accent).tap { model.closeTermsGate() },
                contentAlignment = Alignment.Center,
            ) { T(text = "متوجه شدم", style = vz(12.0, FontWeight.Bold, color = Pal.ink)) }
        }
    }
}
