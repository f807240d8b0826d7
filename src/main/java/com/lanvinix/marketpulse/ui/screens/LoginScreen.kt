/*
 * Renders a two-step SMS login screen that draws all of its state from AppViewModel. The value of
 * loginStep picks either the phone branch or the code branch. Input fields send each edit back
 * through the view model's update callbacks, and the buttons and links call requestOtp, verifyOtp
 * or backToPhone. A LaunchedEffect keyed on the step restarts the resend countdown each time the
 * code step is entered. The private LoginInput and PrimaryButton give every field and button the
 * same look, and an error box with a connection notice appears whenever loginError is non-null.
 */
package com.lanvinix.marketpulse.ui.screens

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.LoginStep
import com.lanvinix.marketpulse.ui.components.AppLogo
import com.lanvinix.marketpulse.ui.components.VpnNotice
import com.lanvinix.marketpulse.ui.components.VpnNoticeIfConnection
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vazir
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.safeTopPadding

/**
 * ورود به اپ از طریق پیامک در دو گام: شمارهٔ موبایل، سپس کد پیامک‌شده.
 * برای کاربر تازه، نام و نام خانوادگی هم در گام کد گرفته می‌شود.
 */
@Composable
fun LoginScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The accent is read once here and passed explicitly to each field and button, so the helpers
    // below never read LocalAccent themselves.
    val accent = LocalAccent.current
    // The same step value drives both the effect key and the when branch, so the UI and the
    // countdown restart always follow the same step.
    val step = vm.loginStep

    // هنگام ورود به گام کد، شمارش معکوس ارسال مجدد را (دوباره) شروع کن.
    LaunchedEffect(step) { if (vm.loginStep == LoginStep.Code) vm.startResendCountdown() }

    // The order of modifiers matters. The background comes before the inset paddings so it fills
    // behind the system bars. imePadding comes before verticalScroll so the scroll viewport
    // shrinks above the keyboard and the lower fields can still be scrolled into view.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Pal.appBg)
            .safeTopPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo and title header sits above both steps and stays the same for each of them.
        Spacer(Modifier.height(36.dp))
        AppLogo(64.dp)
        Spacer(Modifier.height(18.dp))
        T("چشم عقاب", vz(22.0, FontWeight.ExtraBold))
        Spacer(Modifier.height(6.dp))
        T("اتاق سیگنال VIP", vz(12.5, FontWeight.Medium, color = Pal.muted))
        Spacer(Modifier.height(28.dp))

        when (step) {
            LoginStep.Phone -> {
                T(
                    "شماره موبایلی که با آن در سایت عضو شده\u200cاید را وارد کنید",
                    vz(12.5, lineHeight = 23.0, color = Pal.body).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                LoginInput(
                    value = vm.loginPhone,
                    onChange = vm::updateLoginPhone,
                    placeholder = "۰۹۱۲۳۴۵۶۷۸۹",
                    accent = accent,
                    keyboardType = KeyboardType.Phone,
                )
                Spacer(Modifier.height(14.dp))
                // The label is chosen in priority order: busy first, then empty input, then too
                // short. For example, "0912" has 4 characters, so the label says the number must
                // be 11 digits and the button stays disabled.
                PrimaryButton(
                    text = when {
                        vm.loginBusy -> "در حال ارسال\u2026"
                        vm.loginPhone.isEmpty() -> "شماره موبایل را وارد کنید"
                        vm.loginPhone.length < 11 -> "شماره باید ۱۱ رقم باشد"
                        else -> "دریافت کد"
                    },
                    enabled = !vm.loginBusy && vm.loginPhone.length >= 11,
                    accent = accent,
                    onClick = { vm.requestOtp() },
                )
            }

            LoginStep.Code -> {
                T(
                    "کد ۵ رقمی پیامک\u200cشده به ${Fa.d(vm.loginPhone)} را وارد کنید",
                    vz(12.5, lineHeight = 23.0, color = Pal.body).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                // The code field uses a NumberPassword keyboard, and centered switches it to the
                // larger 20sp centred style.
                LoginInput(
                    value = vm.loginCode,
                    onChange = vm::updateLoginCode,
                    placeholder = "- - - - -",
                    accent = accent,
                    keyboardType = KeyboardType.NumberPassword,
                    centered = true,
                )
                // The name field appears only when the view model reports a new user. The button's
                // enabled state below does not depend on it, so verifyOtp can be called with an
                // empty name.
                if (vm.loginNeedsName) {
                    Spacer(Modifier.height(12.dp))
                    T(
                        "خوش آمدید. برای ساخت حساب، نام و نام خانوادگی خود را بنویسید.",
                        vz(11.5, lineHeight = 21.0, color = Pal.muted),
                    )
                    Spacer(Modifier.height(8.dp))
                    LoginInput(
                        value = vm.loginName,
                        onChange = vm::updateLoginName,
                        placeholder = "نام و نام خانوادگی",
                        accent = accent,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The label gives busy priority over the new-account wording. The button is
                // enabled once the code has at least 5 characters, for example after typing
                // "12345", unless a check is already running.
                PrimaryButton(
                    text = when {
                        vm.loginBusy -> "در حال بررسی\u2026"
                        vm.loginNeedsName -> "ساخت حساب و ورود"
                        else -> "ورود"
                    },
                    enabled = !vm.loginBusy && vm.loginCode.length >= 5,
                    accent = accent,
                    onClick = { vm.verifyOtp() },
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        "تغییر شماره",
                        vz(12.0, FontWeight.SemiBold, color = Pal.muted),
                        modifier = Modifier.tap { vm.backToPhone() },
                    )
                    // While resendIn is positive, only a passive countdown is shown with no tap
                    // handler. At 0 or below, the link calls requestOtp again, which is the same
                    // entry point the phone step uses.
                    if (vm.resendIn > 0) {
                        T(
                            "ارسال دوباره تا ${Fa.d(vm.resendIn)} ثانیه",
                            vz(12.0, color = Pal.muted3),
                        )
                    } else {
                        T(
                            "ارسال دوباره کد",
                            vz(12.0, FontWeight.SemiBold, color = accent),
                            modifier = Modifier.tap { vm.requestOtp() },
                        )
                    }
                }
            }
        }

        // The error box is drawn only while loginError is non-null, and it sits below whichever
        // step is active.
        vm.loginError?.let { err ->
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pal.redBgWeak)
                    .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
                    .padding(12.dp),
            ) {
                T(
                    err,
                    vz(12.0, FontWeight.Medium, 21.0, Pal.redSoft).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // اگر خطا مربوط به اتصال بود، یادآوری VPN را نشان بده.
            Spacer(Modifier.height(10.dp))
            // The raw error text is passed on so the notice can decide from the message whether to
            // show itself.
            VpnNoticeIfConnection(err)
        }

        Spacer(Modifier.height(16.dp))
        // This general notice is shown on every render, whatever the error state.
        VpnNotice()

        Spacer(Modifier.height(34.dp))
        T(
            "برای دیدن سیگنال\u200cها باید اشتراک فعال داشته باشید",
            vz(11.0, color = Pal.muted3),
        )
        Spacer(Modifier.height(40.dp))
    }
}

// ---- اجزای کمکی ----

@Composable
private fun LoginInput(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    accent: Color,
    keyboardType: KeyboardType = KeyboardType.Text,
    centered: Boolean = false,
) {
    // The textAlign set here only reaches the placeholder, because the field's own style below
    // overrides it with Center. The size is 20sp for centred fields and 15sp otherwise.
    val textStyle = vz(if (centered) 20.0 else 15.0, FontWeight.Bold).copy(
        fontFamily = vazir,
        textAlign = if (centered) TextAlign.Center else TextAlign.Right,
    )
    // فیلد همیشه چپ‌به‌راست چیده می‌شود و متن واردشده وسط‌چین است.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Edits are passed straight to onChange with no filtering or length limit. Any restriction
        // on digits or length has to happen in the view model callbacks.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = textStyle.copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.input)
                        .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The placeholder is drawn only while the value is empty. inner() is called
                    // after it, so the cursor and text are layered above it in the same centred
                    // box.
                    if (value.isEmpty()) {
                        T(placeholder, textStyle.copy(color = Pal.muted3, fontWeight = FontWeight.Normal))
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * PrimaryButton switches its background between the accent and a flat chip colour, and its text
 * between ink and muted, based on enabled. It passes enabled together with onClick to tap.
 */
@Composable
private fun PrimaryButton(
    text: String,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    // clip comes before background so the fill takes the rounded shape. padding comes after tap,
    // so the tappable area includes the vertical padding.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) accent else Pal.chipFlatOnBg)
            .tap(enabled, onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text colour follows the same enabled flag as the background, so a disabled button reads
        // as muted on the flat colour.
        T(
            text,
            vz(14.0, FontWeight.ExtraBold, color = if (enabled) Pal.ink else Pal.muted3),
        )
    }
}
