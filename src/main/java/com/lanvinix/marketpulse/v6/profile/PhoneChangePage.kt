package com.lanvinix.marketpulse.v6.profile

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.settings.InfoRow
import com.lanvinix.marketpulse.v6.settings.PageFrame
import com.lanvinix.marketpulse.v6.settings.PillButton
import com.lanvinix.marketpulse.v6.settings.Tiles
import com.lanvinix.marketpulse.v6.settings.TgTextField

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * «تغییر شماره موبایل»، دوقدمی:
 *  ۱) شماره‌ی تازه را بنویس → کد پیامک می‌شود (AccountEdit.requestPhoneChange).
 *  ۲) کد را وارد کن → تأیید (AccountEdit.confirmPhoneChange).
 * روی موفقیت شمارهٔ کش + نشست + نام‌وموبایل همان‌جا به‌روز می‌شود.
 */
private const val RESEND_MS = 60_000L

/**
 * Formats seconds as minutes:seconds, e.g. 75 gives "1:15" and 5 gives "0:05". Locale.US keeps the
 * digits Latin whatever the device locale.
 */
private fun mmss(sec: Long): String = String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)

@Composable
fun PhoneChangePage(vm: AppViewModel) {
    val ctx = LocalContext.current
    AccountStore.prime(ctx)
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val accentColor = accent
    // Read once per visit. It keys every PhoneFlow lookup and is compared after confirming to
    // detect an account switch.
    val token = remember { Session.token(ctx) }

    // Restore a mid-flight flow if the user navigated away and returned.
    val pending = remember { PhoneFlow.pending(token) }
    // A pending flow from an earlier visit opens directly on the Code step with its number.
    var step by remember { mutableStateOf(if (pending != null) PhoneStep.Code else PhoneStep.Input) }
    var input by remember { mutableStateOf(pending ?: "") }
    var target by remember { mutableStateOf(pending ?: "") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var doneMessage by remember { mutableStateOf("") }
    var donePhone by remember { mutableStateOf("") }
    val phoneFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }

    // Ticks every 500 ms, so a displayed countdown second changes within half a second of the real
    // one. The loop stops when the page leaves composition.
    val clock by produceState(initialValue = SystemClock.elapsedRealtime()) {
        while (true) { value = SystemClock.elapsedRealtime(); delay(500) }
    }
    // The derived values recompose only when their result changes, not on every tick.
    val waitSec by remember { derivedStateOf { PhoneFlow.waitSeconds(token, clock) } }
    val codeSec by remember { derivedStateOf { PhoneFlow.codeSecondsLeft(token, clock) } }
    // Unlike pending above, this is re-read against the clock on every tick.
    val pendingLive by remember { derivedStateOf { PhoneFlow.pending(token, clock) } }

    // Loads the profile only if none is cached, so the current-number row can fill in.
    LaunchedEffect(Unit) { if (AccountStore.profile == null) AccountStore.refresh(ctx) }
    // The short delay lets the new step's field compose and attach its FocusRequester first.
    // requestFocus throws if the requester is not attached, so runCatching drops a failed focus
    // attempt instead of crashing.
    LaunchedEffect(step) {
        delay(250)
        runCatching {
            when (step) {
                PhoneStep.Input -> phoneFocus.requestFocus()
                PhoneStep.Code -> codeFocus.requestFocus()
                PhoneStep.Done -> Unit
            }
        }
    }

    // The busy guard stops a second request while one is in flight.
    fun requestCode() {
        if (busy) return
        val clean = AccountEdit.normalizeMobile(input)
        if (!AccountEdit.isValidMobile(clean)) {
            error = L.t("شماره موبایل را درست وارد کنید: 11 رقم که با 09 شروع شود.", "Enter a valid mobile number: 11 digits starting with 09.")
            return
        }
        busy = true; error = null
        // The application context is captured because the coroutine can outlive this page's
        // activity.
        val app = ctx.applicationContext
        // Runs in viewModelScope, not the composition scope, so the request finishes even if the
        // page is left. The PhoneFlow record written on success is what restores the Code step on
        // return.
        vm.viewModelScope.launch {
            val r = AccountEdit.requestPhoneChange(app, clean)
            busy = false
            when (r) {
                is Api.Result.Ok -> {
                    // The flow is recorded before switching step, so leaving and returning lands
                    // back on the Code step for this number.
                    PhoneFlow.sent(token, clean, r.data)
                    target = clean; input = clean; code = ""
                    step = PhoneStep.Code
                }
                is Api.Result.Err -> {
                    error = NetStatus.friendly(r.message)
                    // Only rate-limit (429) and server errors (5xx) start a cooldown. Other
                    // failures can be retried straight away.
                    if (r.status == 429 || r.status >= 500) PhoneFlow.cooldown(token)
                }
            }
        }
    }

    fun confirm() {
        // Submits only exactly five digits; shorter input is ignored silently.
        if (busy || code.length != 5) return
        busy = true; error = null
        val app = ctx.applicationContext
        // Target and code are snapshotted, so edits made while the request is in flight do not
        // change what is sent.
        val mob = target
        val typed = code
        vm.viewModelScope.launch {
            val r = AccountEdit.confirmPhoneChange(app, mob, typed)
            busy = false
            when (r) {
                is Api.Result.Ok -> {
                    // A blank phone in the reply falls back to the number that was submitted.
                    val newPhone = r.data.phone.ifBlank { mob }
                    // The pending flow is cleared even when the account check below fails, so a
                    // stale code step is never restored.
                    PhoneFlow.clear()
                    // Keep session/cache in step with the new number, IF we are still
                    // on the same account (guard in case they signed out meanwhile).
                    if (token != null && Session.token(app) == token) {
                        AccountStore.applyPhone(app, newPhone, token)
                        // The loaded profile's name wins; the session's stored name is used only
                        // when no profile is loaded.
                        val name = AccountStore.profile?.name ?: Session.userName(app)
                        Session.saveUser(app, name, newPhone)
                        vm.refreshFeed(true)
                        AccountStore.refresh(app, true)
                    }
                    doneMessage = r.data.message
                    donePhone = newPhone
                    code = ""
                    step = PhoneStep.Done
                }
                is Api.Result.Err -> { error = NetStatus.friendly(r.message) }
            }
        }
    }

    val goBackToInput = { step = PhoneStep.Input; error = null; code = "" }
    // Back is intercepted only on the Code step and never while busy. Otherwise the default back
    // behaviour applies.
    if (step == PhoneStep.Code && !busy) {
        BackHandler(onBack = goBackToInput)
    }

    // onBack uses the same condition as the BackHandler, so both back routes agree.
    PageFrame(
        title = tr("تغییر شماره موبایل", "Change mobile number"),
        onBack = if (step == PhoneStep.Code && !busy) goBackToInput else null,
    ) {
        when (step) {
            PhoneStep.Input -> InputStep(
                vm = vm, input = input,
                onInput = { v -> input = latinDigits(v).filter { it.isDigit() || it == '+' }.take(14); error = null },
                busy = busy, waitSec = waitSec, error = error, pending = pendingLive,
                phoneFocus = phoneFocus,
                onSend = { requestCode() },
                onHaveCode = { p -> target = p; input = p; code = ""; error = null; step = PhoneStep.Code },
            )
            PhoneStep.Code -> CodeStep(
                target = target, code = code,
                onCode = { v -> code = latinDigits(v).filter { it.isDigit() }.take(5); error = null; if (code.length == 5) confirm() },
                busy = busy, waitSec = waitSec, codeSec = codeSec, error = error,
                codeFocus = codeFocus, onConfirm = { confirm() },
                onResend = { input = target; requestCode() },
                onEditNumber = goBackToInput,
            )
            PhoneStep.Done -> DoneStep(
                message = doneMessage, phone = donePhone,
                onDone = { nav.popAnimated(scope) },
            )
        }
        // Done draws its own KeepNote variant, so the plain one is left off there.
        if (step != PhoneStep.Done) KeepNote(accentColor)
    }
}

@Composable
private fun InputStep(
    vm: AppViewModel,
    input: String,
    onInput: (String) -> Unit,
    busy: Boolean,
    waitSec: Long,
    error: String?,
    pending: String?,
    phoneFocus: FocusRequester,
    onSend: () -> Unit,
    onHaveCode: (String) -> Unit,
) {
    val ctx = LocalContext.current
    GroupCard(Modifier.padding(top = 6.dp)) {
        // Shows an ellipsis until a formatted current number is available.
        InfoRow(
            title = prettyPhone(phoneOf(vm, ctx)) ?: "…",
            subtitle = tr("شماره فعلی", "Current number"),
            ltr = true,
        )
    }
    GroupHeader(tr("شماره تازه", "New number"))
    GroupCard {
        // The keyboard Send action respects the cooldown like the button does. While busy,
        // requestCode returns on its own.
        TgTextField(
            value = input, onValueChange = onInput,
            placeholder = "09123456789",
            keyboardType = KeyboardType.Phone, imeAction = ImeAction.Send,
            ltr = true, enabled = !busy,
            focusRequester = phoneFocus, onImeAction = { if (waitSec == 0L) onSend() },
        )
    }
    GroupNote(tr(
        "کد تایید 5 رقمی به همین شماره تازه پیامک می\u200cشود. از این پس کد ورود به حساب هم به شماره تازه می\u200cآید.",
        "A 5-digit code is sent by SMS to the new number. From then on, your login code goes to the new number too.",
    ))
    ErrorText(error)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp)) {
        PrimaryButton(
            text = when {
                busy -> tr("در حال ارسال کد…", "Sending the code…")
                waitSec > 0 -> tr("ارسال دوباره تا ${mmss(waitSec)}", "Send again in ${mmss(waitSec)}")
                else -> tr("ارسال کد تایید", "Send verification code")
            },
            onClick = onSend,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && waitSec == 0L && input.isNotBlank(),
        )
    }
    // "Already have a code?" — shown while a code request is still pending.
    pending?.let {
        GroupCard {
            Row(
                press(Modifier.fillMaxWidth(), onClick = { onHaveCode(it) }).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    T(tr("کد را گرفته\u200cام", "I already have the code"), tg(16f, color = accent))
                    T(
                        tr("کد ارسال\u200cشده به $it را وارد کنید", "Enter the code sent to $it"),
                        tg(13.5f, color = TgC.text2),
                    )
                }
            }
        }
    }
}

@Composable
private fun CodeStep(
    target: String,
    code: String,
    onCode: (String) -> Unit,
    busy: Boolean,
    waitSec: Long,
    codeSec: Long,
    error: String?,
    codeFocus: FocusRequester,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
    onEditNumber: () -> Unit,
) {
    val accentColor = accent
    GroupCard(Modifier.padding(top = 6.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            T(tr("کد 5 رقمی به این شماره پیامک شد:", "A 5-digit code was sent to:"), tg(14.5f, color = TgC.text2))
            VSpace(6.dp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(
                    prettyPhone(target) ?: target,
                    ltr(tg(18f, FontWeight.Bold)),
                    modifier = Modifier.weight(1f),
                )
                PillButton(tr("ویرایش شماره", "Edit number"), enabled = !busy, onClick = onEditNumber)
            }
        }
    }
    GroupHeader(tr("کد تایید", "Verification code"))
    GroupCard {
        TgTextField(
            value = code, onValueChange = onCode,
            placeholder = tr("کد 5 رقمی", "5-digit code"),
            keyboardType = KeyboardType.Number, imeAction = ImeAction.Done,
            ltr = true, enabled = !busy,
            focusRequester = codeFocus, onImeAction = onConfirm,
        )
    }
    // A codeSec of 0 is treated as expired.
    GroupNote(if (codeSec > 0) tr(
        "این کد تا ${mmss(codeSec)} دیگر معتبر است.",
        "This code is valid for another ${mmss(codeSec)}.",
    ) else tr("مهلت این کد تمام شده؛ کد تازه بگیرید.", "This code has expired; ask for a new one."))
    ErrorText(error)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PrimaryButton(
            text = if (busy) tr("در حال بررسی…", "Checking…") else tr("تایید و تغییر شماره", "Confirm and change number"),
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && code.length == 5,
        )
        VSpace(8.dp)
        // Resend shares the send cooldown; the link is greyed and unclickable until it ends.
        val canResend = !busy && waitSec == 0L
        T(
            if (waitSec > 0) tr("ارسال دوباره کد تا ${mmss(waitSec)}", "Resend code in ${mmss(waitSec)}")
            else tr("ارسال دوباره کد", "Resend code"),
            tg(15f, FontWeight.Medium, color = if (canResend) accentColor else TgC.text3),
            press(Modifier.clip(RoundedCornerShape(16.dp)),
                enabled = canResend, onClick = onResend,
            ).padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun DoneStep(message: String, phone: String, onDone: () -> Unit) {
    val accentColor = accent
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(76.dp).clip(CircleShape).background(accentColor.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { TgIcon(TgIcons.checkCircleFill, accentColor, 44.dp) }
        VSpace(14.dp)
        T(tr("شماره موبایل عوض شد", "Your mobile number was changed"), tg(20f, FontWeight.Bold))
        VSpace(8.dp)
        T(prettyPhone(phone) ?: phone, ltr(tg(18f, FontWeight.SemiBold, color = accentColor)))
        VSpace(10.dp)
        // The server message is shown only in Persian and only when non-blank; otherwise the local
        // text is used.
        T(
            if (L.isFa && message.isNotBlank()) message
            else tr("از این پس کد ورود به شماره تازه پیامک می\u200cشود.", "From now on your login code is sent to the new number."),
            tg(15f, color = TgC.text2, lineHeight = 23f).copy(textAlign = TextAlign.Center),
        )
    }
    KeepNote(accentColor, done = true)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 18.dp)) {
        PrimaryButton(
            text = tr("تمام", "Done"),
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Reassurance shown with each step: subscriptions belong to the account, not to the number. */
@Composable
private fun KeepNote(accent: Color, done: Boolean = false) {
    GroupCard(Modifier.padding(top = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(Tiles.subs),
                contentAlignment = Alignment.Center,
            ) { TgIcon(TgIcons.WorkspacePremium, Color.White, 20.dp) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T(
                    if (done) tr("اشتراک\u200cهای شما سر جایشان هستند", "Your subscriptions are all still here")
                    else tr("اشتراک\u200cها سر جایشان می\u200cمانند", "Your subscriptions stay"),
                    tg(16f, FontWeight.Bold, color = accent),
                )
                T(
                    tr(
                        "اشتراک\u200cها، سبدها، سرمایه\u200cها و همه اطلاعات شما مال حساب شما هستند، نه شماره. با عوض شدن شماره هیچ چیزی از آن\u200cها کم یا جابه\u200cجا نمی\u200cشود و از اپ هم خارج نمی\u200cشوید.",
                        "Subscriptions, baskets, capital and all your data belong to your account, not to the number. Changing the number removes or moves nothing, and you stay logged in.",
                    ),
                    tg(14.5f, color = TgC.text, lineHeight = 22f),
                )
            }
        }
    }
}

@Composable
private fun ErrorText(error: String?) {
    // Null and blank errors draw nothing.
    error?.takeIf { it.isNotBlank() }?.let {
        T(it, tg(14f, color = Pal.red, lineHeight = 21f), modifier = Modifier.padding(start = 28.dp, end = 28.dp, top = 8.dp))
    }
}
