/*
 * Renders a full-screen modal that leads the user through switching one notification channel off
 * behind an SMS verification code. Every piece of state is read from AppViewModel. notifyOffTarget
 * decides whether anything shows and which channel is meant. notifyOffStep picks between
 * explanation content and code-entry content. busy and saving gate every tap. User actions only
 * forward events to the model (sendNotifyOffCode, updateNotifyOffCode, confirmNotifyOff,
 * cancelNotifyOff), which changes the step, flags and error that the next recomposition reads
 * back.
 */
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.NotifySetting
import com.lanvinix.marketpulse.ui.SmsOffStep
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.profile.plainPhone

@Composable
fun NotifyOffDialog(model: AppViewModel) {
    // When no target is set the dialog composes nothing, so opening and closing it is driven
    // entirely by the model setting or clearing notifyOffTarget.
    val setting = model.notifyOffTarget ?: return
    val step = model.notifyOffStep
    val busy = model.notifyOffBusy
    val saving = model.notifyOffSaving
    val error = model.notifyOffError
    val code = model.notifyOffCode
    val resendIn = model.notifyOffResendIn
    val accent = LocalAccent.current
    val context = LocalContext.current
    // A blank feed phone is turned into null by takeIf so that the stored Session phone is used
    // instead; the plainPhone result may still be null or blank, which the code step checks before
    // showing it.
    val userPhone = model.feed?.userPhone?.takeIf { it.isNotBlank() } ?: Session.userPhone(context)
    val phone = plainPhone(userPhone)

    // Back cancels (disabled mid-save). The scrim backdrop dismisses only on the explain step and
    // only while no request is in flight.
    BackHandler(enabled = true) { if (!saving) model.cancelNotifyOff() }
    // imePadding keeps the centred card above the keyboard once the code field takes focus, and
    // the full-size scrim is what receives taps outside the card.
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            .imePadding()
            .tap(
                onClick = { if (step == SmsOffStep.Explain && !busy && !saving) model.cancelNotifyOff() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Content box — taps are consumed here so they don't reach the scrim.
        Column(
            Modifier
                .padding(22.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                .tap(onClick = {})
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the copy differs by step; the error box and the two buttons below are shared by
            // both steps.
            when (step) {
                SmsOffStep.Explain -> {
                    T("«${setting.label}» خاموش شود؟", style = vz(14.0, FontWeight.ExtraBold))
                    Spacer(Modifier.height(10.dp))
                    // The consequence text is chosen per channel by lossText, so each setting
                    // explains its own loss.
                    T(
                        lossText(setting),
                        style = vz(11.5, color = Pal.body, lineHeight = 21.0),
                    )
                    Spacer(Modifier.height(10.dp))
                    T(
                        "خیلی از کاربران ناخواسته این کلیدها را خاموش کرده بودند و مدت‌ها بدون اینکه بدانند خبرها را از دست می‌دادند. برای همین خاموش کردنش کد تایید می‌خواهد.",
                        style = vz(11.5, color = Pal.muted, lineHeight = 21.0),
                    )
                    Spacer(Modifier.height(10.dp))
                    T(
                        "متن پیامک «کد ورود» است. روشن کردن دوباره هیچ کدی نمی‌خواهد و با یک لمس انجام می‌شود.",
                        style = vz(11.0, color = Pal.muted2, lineHeight = 20.0),
                    )
                }
                SmsOffStep.Code -> {
                    T("کد تایید را وارد کنید", style = vz(14.0, FontWeight.ExtraBold))
                    Spacer(Modifier.height(10.dp))
                    T(
                        "کد تایید ۵ رقمی برای شما پیامک شد. برای خاموش شدن «${setting.label}» کد را وارد کنید.",
                        style = vz(11.5, color = Pal.body, lineHeight = 21.0),
                    )
                    // The number is shown only when one could be resolved, so the user can check
                    // where the code was sent.
                    if (!phone.isNullOrBlank()) {
                        Spacer(Modifier.height(5.dp))
                        T(Fa.d(phone), style = vz(11.5, FontWeight.Bold, color = Pal.muted))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Typed digits go to the model and come back as notifyOffCode on
                    // recomposition; the field is locked while saving so the code cannot change
                    // during confirmation.
                    SmsOffCodeInput(code, model::updateNotifyOffCode, enabled = !saving, accent = accent)
                    Spacer(Modifier.height(10.dp))
                    T(
                        "تا وقتی کد را تایید نکنید، کلید روشن می‌ماند.",
                        style = vz(10.5, color = Pal.muted2, lineHeight = 18.0),
                    )
                    Spacer(Modifier.height(10.dp))
                    // The model owns the countdown; while resendIn is above zero only the
                    // remaining seconds are shown, and at zero or below the resend link appears,
                    // disabled while a send or a save is in flight.
                    if (resendIn > 0) {
                        T("ارسال دوباره تا ${Fa.d(resendIn)} ثانیه", style = vz(11.5, color = Pal.muted3))
                    } else {
                        T(
                            "ارسال دوباره کد",
                            style = vz(11.5, FontWeight.SemiBold, color = accent),
                            modifier = Modifier.tap(enabled = !busy && !saving, onClick = { model.sendNotifyOffCode() }),
                        )
                    }
                }
            }

            // Any error set by the model appears under the step content, whether it came from
            // sending or from confirming.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.redBgWeak)
                        .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
                        .padding(11.dp),
                ) { T(error, style = vz(11.5, FontWeight.Medium, color = Pal.redSoft, lineHeight = 20.0)) }
                // For push, offer a link to the system notification settings as an alternative way off.
                if (setting == NotifySetting.Push) {
                    // This link is disabled only while saving, so it stays usable while a code
                    // send is pending.
                    Spacer(Modifier.height(10.dp))
                    T(
                        "کد به دستتان نمی‌رسد؟ از تنظیمات اندروید خاموشش کنید",
                        style = vz(11.0, FontWeight.SemiBold, color = accent, lineHeight = 19.0),
                        modifier = Modifier.tap(enabled = !saving, onClick = { Notifier.openAppNotificationSettings(context) }),
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Cases are checked in order: on the explain step, busy gives the sending label,
                // otherwise the send-code label. On the code step, saving gives the checking
                // label, otherwise the confirm label.
                val chipLabel = when {
                    step == SmsOffStep.Explain && busy -> "در حال ارسال…"
                    step == SmsOffStep.Explain -> "ارسال کد تایید"
                    saving -> "در حال بررسی…"
                    else -> "تایید و خاموش کردن"
                }
                // On the explain step only the two flags matter. On the code step the code must
                // also be at least five characters, matching the five-digit code in the copy. For
                // example, "1234" keeps the chip disabled and "12345" enables it when neither busy
                // nor saving.
                val chipEnabled = !busy && !saving && (step == SmsOffStep.Explain || code.length >= 5)
                Box(
                    Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (chipEnabled) accent else Pal.chipFlatOnBg)
                        // Disabled while a request is in flight so it can't double-fire.
                        .tap(
                            enabled = chipEnabled,
                            onClick = { if (step == SmsOffStep.Explain) model.sendNotifyOffCode() else model.confirmNotifyOff() },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        chipLabel,
                        style = vz(12.5, FontWeight.ExtraBold, color = if (chipEnabled) Pal.ink else Pal.muted3),
                        maxLines = 1,
                    )
                }
                // Cancel follows the same rule as Back: it stays tappable while a code is being
                // sent and is blocked only during saving.
                Box(
                    Modifier
                        .height(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.pill)
                        .tap(enabled = !saving, onClick = { model.cancelNotifyOff() })
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", style = vz(12.5, FontWeight.Bold, color = Pal.pillFg), maxLines = 1) }
            }
        }
    }
}

/** What switching a given channel off costs the user, per channel. */
private fun lossText(setting: NotifySetting): String = when (setting) {
    // The when has no else branch, so adding a NotifySetting value stops compilation here until
    // that value gets its own text.
    NotifySetting.Push -> "اعلان تنها راهی است که سیگنال تازه را بدون باز کردن اپلیکیشن به شما می‌رساند. با خاموش کردن این کلید، هیچ اعلانی روی گوشی شما نمی‌آید و خبرها را فقط وقتی می‌بینید که خودتان اپلیکیشن را باز کنید."
    NotifySetting.SoundSignals -> "با خاموش کردن این کلید، اعلان خرید و فروش‌ها بدون صدا می‌آید. اعلان همچنان بالای صفحه می‌پرد، در لیست اعلان‌ها می‌ماند و گوشی هم مثل قبل می‌لرزد — فقط صدایی پخش نمی‌شود."
    NotifySetting.SoundNotes -> "با خاموش کردن این کلید، اعلان نکته‌ها، ویس‌ها و نمودارها بدون صدا می‌آید. خود اعلان و لرزش مثل قبل هستند و صدای سیگنال‌های خرید و فروش هم دست‌نخورده می‌ماند."
    NotifySetting.WakeScreen -> "با خاموش کردن این کلید، وقتی سیگنال می‌آید نمایشگر خودش روشن نمی‌شود. اعلان و صدایش سر جایشان هستند، ولی اگر گوشی روی میز باشد چیزی روی صفحه نمی‌بینید."
}
