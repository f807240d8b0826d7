/*
 * Runs a three-step flow (Input, Code, Done) that sets or changes the account email.
 * EmailChangePage keeps every piece of step state in remembered Compose state and passes values
 * and callbacks down to three private step composables. requestCode validates the address, asks
 * AccountEdit to send a code, records the send in EmailFlow and moves to Code. confirm sends the
 * five digits, clears EmailFlow, updates AccountStore if the session token is still the same, and
 * shows Done. A half-second clock feeds EmailFlow's wait, expiry and pending lookups so the
 * countdowns redraw.
 */
package com.lanvinix.marketpulse.v6.profile

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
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
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.settings.InfoRow
import com.lanvinix.marketpulse.v6.settings.PageFrame
import com.lanvinix.marketpulse.v6.settings.PillButton
import com.lanvinix.marketpulse.v6.settings.TgTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

// Email change in two steps: enter the new address, then confirm it with the code sent by SMS to
// the account's phone number. A placeholder email is hidden here so it reads as "not set".

// Resend wait, in milliseconds.
private const val EMAIL_RESEND_MS = 60_000L

// The placeholder domain, so it is never shown as a real address.
private const val PLACEHOLDER_DOMAIN = "@phone.placeholder.example"

// The email itself, or "" when it is unset or the placeholder.
fun realEmailOf(raw: String?): String {
    val e = raw?.trim().orEmpty()
    if (e.lowercase(Locale.US).endsWith(PLACEHOLDER_DOMAIN)) return ""
    return e
}

// Seconds as m:ss.
private fun mmss(s: Long): String =
    java.lang.String.format(Locale.US, "%d:%02d", s / 60L, s % 60L)

/**
 * Owns all state for the flow. The step composables below only read values and call back, so every
 * change to step, input, target, code, busy and error happens in this function.
 */
@Composable
fun EmailChangePage(vm: AppViewModel) {
    val context = LocalContext.current
    // This call sits outside remember or LaunchedEffect, so it runs on every recomposition, not
    // just the first.
    AccountStore.prime(context)
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()

    // The token is captured once. confirm later compares it with the live session token, and
    // EmailFlow lookups are keyed by it.
    val token = remember { Session.token(context) }
    // Read only at first composition, to pick the starting step. A pending address resumes at Code
    // with input and target prefilled. Later changes are tracked through pendingNow instead.
    val pending = remember { EmailFlow.pending(token) }

    var step by remember { mutableStateOf(if (pending != null) EmailStep.Code else EmailStep.Input) }
    var input by remember { mutableStateOf(pending ?: "") }
    var target by remember { mutableStateOf(pending ?: "") }
    var code by remember { mutableStateOf("") }
    // Guards requestCode and confirm against a second submit while a request is in flight. It also
    // disables the fields and buttons in the steps.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Filled only when confirm succeeds, and read only by the Done step.
    var doneMessage by remember { mutableStateOf("") }
    var doneEmail by remember { mutableStateOf("") }

    // Remembered so the same requester stays attached to its text field across recompositions. The
    // focus effect below can then reach it.
    val emailFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }

    // Half-second ticker drives the timers (code expiry, resend wait, pending code).
    val now by produceState(initialValue = SystemClock.elapsedRealtime()) {
        // The loop ends only when the page leaves composition, because produceState cancels its
        // coroutine then. The 500 ms period keeps the displayed seconds within half a second of
        // real time.
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(500)
        }
    }
    // derivedStateOf recomputes on each tick of now but notifies readers only when the result
    // changes. Two ticks inside the same second therefore cause no recomposition. The value is
    // read as seconds, with 0 meaning no wait.
    val wait by remember { derivedStateOf { EmailFlow.waitSeconds(token, now) } }
    val codeLeft by remember { derivedStateOf { EmailFlow.codeSecondsLeft(token, now) } }
    val pendingNow by remember { derivedStateOf { EmailFlow.pending(token, now) } }

    val profile = AccountStore.profile
    // Empty when the profile is missing, has no email, or has the placeholder. That selects the
    // "Add" title and the "Not set" row.
    val current = realEmailOf(profile?.email)

    // Keyed on Unit, so it runs once per entry to the page. It loads the profile only if none is
    // cached yet.
    LaunchedEffect(Unit) { if (AccountStore.profile == null) AccountStore.refresh(context) }

    // Focus the field for the current step. Swallow a missed focus request, so it can never crash.
    LaunchedEffect(step) {
        // Waits after each step change so the new step's field has entered composition before
        // focus is requested. The Done step has no field to focus.
        delay(250)
        runCatching {
            when (step) {
                EmailStep.Input -> emailFocus.requestFocus()
                EmailStep.Code -> codeFocus.requestFocus()
                EmailStep.Done -> Unit
            }
        }
    }

    // Keeps input and target, so the address typed earlier is still in the field. It does not
    // touch EmailFlow, so a code already sent can still be resumed through the pending offer.
    val goBackInFlow: () -> Unit = {
        step = EmailStep.Input
        error = null
        code = ""
    }

    // The system back first retreats from the code screen to editing the email,
    // instead of leaving the page on the first back press.
    val onTopBack: (() -> Unit)? = if (step == EmailStep.Code && !busy) goBackInFlow else null
    // Registered only while on Code and not busy. In every other case this handler is absent and
    // PageFrame gets a null onBack.
    if (step == EmailStep.Code && !busy) BackHandler(onBack = goBackInFlow)

    // The title depends on whether a real address exists, not on the current step.
    val title = if (current.isEmpty()) tr("\u0627\u0641\u0632\u0648\u062F\u0646 \u0627\u06CC\u0645\u06CC\u0644", "Add email")
    else tr("\u062A\u063A\u06CC\u06CC\u0631 \u0627\u06CC\u0645\u06CC\u0644", "Change email")

    // Validation failures set a local error and make no network call. busy is set before the
    // launch so a second tap returns early. The coroutine runs on the view model's scope, so
    // leaving the page does not cancel it. The application context is passed so the request holds
    // no reference to the activity.
    fun requestCode() {
        if (busy) return
        val normalized = AccountEdit.normalizeEmail(input)
        if (!AccountEdit.isValidEmail(normalized)) {
            error = L.t(
                "\u0627\u06CC\u0645\u06CC\u0644 \u0631\u0627 \u062F\u0631\u0633\u062A \u0648\u0627\u0631\u062F \u06A9\u0646\u06CC\u062F\u060C \u0645\u062B\u0644 name@example.com",
                "Enter a valid email, like name@example.com"
            )
            return
        }
        busy = true
        error = null
        val app = context.applicationContext
        vm.viewModelScope.launch {
            when (val r = AccountEdit.requestEmailChange(app, normalized)) {
                is Api.Result.Ok -> {
                    busy = false
                    // Records the target, ttl and masked phone under this token. These later feed
                    // codeLeft, phoneMasked and pendingNow. The step switch follows after this
                    // record.
                    EmailFlow.sent(token, normalized, r.data.ttlSeconds, r.data.phoneMasked)
                    target = normalized
                    input = normalized
                    code = ""
                    step = EmailStep.Code
                }
                is Api.Result.Err -> {
                    busy = false
                    error = NetStatus.friendly(r.message)
                    // Only 429 and 5xx start a cooldown. A 400, for example, shows its error and
                    // leaves the send button usable right away.
                    if (r.status == 429 || r.status >= 500) EmailFlow.cooldown(token)
                }
            }
        }
    }

    // Reached from the button, the keyboard action, and automatically when the fifth digit is
    // typed. The length and busy checks keep those paths from double-submitting.
    fun confirm() {
        if (busy || code.length != 5) return
        busy = true
        error = null
        val app = context.applicationContext
        // Snapshots taken before the launch, so edits made while the request runs don't change
        // what is sent or reported.
        val mail = target
        val typed = code
        vm.viewModelScope.launch {
            when (val r = AccountEdit.confirmEmailChange(app, mail, typed)) {
                is Api.Result.Ok -> {
                    busy = false
                    EmailFlow.clear()
                    // Falls back to the address that was submitted when the response carries a
                    // blank email.
                    val newEmail = r.data.email.ifBlank { mail }
                    // Store the new address right away, only for the account and token that asked for it.
                    if (token != null && Session.token(app) == token) {
                        AccountStore.applyEmail(app, newEmail, token)
                        // The forced refresh runs after applyEmail, so the locally applied address
                        // is then replaced by whatever the server returns.
                        AccountStore.refresh(app, force = true)
                    }
                    doneMessage = r.data.message
                    doneEmail = newEmail
                    code = ""
                    step = EmailStep.Done
                }
                is Api.Result.Err -> {
                    busy = false
                    error = NetStatus.friendly(r.message)
                }
            }
        }
    }

    // onTopBack is null except on a non-busy Code step, matching the BackHandler above.
    PageFrame(title, onBack = onTopBack) {
        when (step) {
            EmailStep.Input -> EmailInputStep(
                current = current,
                input = input,
                onInput = {
                    input = latinDigits(it).filterNot { c -> c.isWhitespace() }.take(254)
                    error = null
                },
                busy = busy,
                wait = wait,
                error = error,
                pending = pendingNow,
                focus = emailFocus,
                onSend = { requestCode() },
                onHaveCode = {
                    target = it
                    input = it
                    code = ""
                    error = null
                    step = EmailStep.Code
                }
            )
            EmailStep.Code -> EmailCodeStep(
                target = target,
                phoneMasked = EmailFlow.phoneMasked(token),
                code = code,
                onCode = {
                    code = latinDigits(it).filter { c -> c.isDigit() }.take(5)
                    error = null
                    if (code.length == 5) confirm()
                },
                busy = busy,
                wait = wait,
                codeLeft = codeLeft,
                error = error,
                focus = codeFocus,
                onConfirm = { confirm() },
                onResend = {
                    // Send a fresh code to the same target, re-bound to this token.
                    input = target
                    requestCode()
                },
                onEditEmail = goBackInFlow
            )
            EmailStep.Done -> EmailDoneStep(
                message = doneMessage,
                email = doneEmail,
                onDone = { nav.popAnimated(scope) }
            )
        }
    }
}

/**
 * Stateless. It shows the current address, the new-address field, the SMS note, any error, the
 * send button, and the pending-code offer when one exists.
 */
@Composable
private fun EmailInputStep(
    current: String,
    input: String,
    onInput: (String) -> Unit,
    busy: Boolean,
    wait: Long,
    error: String?,
    pending: String?,
    focus: FocusRequester,
    onSend: () -> Unit,
    onHaveCode: (String) -> Unit
) {
    // The current email, as a labelled row.
    GroupCard(Modifier.padding(top = 6.dp)) {
        // Left-to-right styling applies only to a real address, not to the "Not set" label.
        InfoRow(
            title = current.ifEmpty { tr("\u062B\u0628\u062A \u0646\u0634\u062F\u0647", "Not set") },
            subtitle = tr("\u0627\u06CC\u0645\u06CC\u0644 \u0641\u0639\u0644\u06CC", "Current email"),
            ltr = current.isNotEmpty()
        )
    }

    GroupHeader(tr("\u0627\u06cc\u0645\u06cc\u0644 \u062a\u0627\u0632\u0647", "New email"))
    GroupCard {
        TgTextField(
            value = input,
            onValueChange = onInput,
            placeholder = "name@example.com",
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Send,
            singleLine = true,
            enabled = !busy,
            focusRequester = focus,
            onImeAction = { if (wait == 0L) onSend() }
        )
    }
    GroupNote(
        tr(
            "\u0628\u0631\u0627\u06cc \u0627\u0645\u0646\u06cc\u062a \u062d\u0633\u0627\u0628\u060c \u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f 5 \u0631\u0642\u0645\u06cc \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0645\u06cc\u200c\u0634\u0648\u062f\u060c \u0646\u0647 \u0628\u0647 \u0627\u06cc\u0645\u06cc\u0644.",
            "For your account's security, a 5-digit code is sent by SMS to your account's mobile number, not to the email."
        )
    )
    EmailErrorText(error)

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp)
    ) {
        // Order matters: busy wins over the wait countdown, which wins over the idle label. mmss
        // turns seconds into m:ss, so a wait of 75 shows 1:15.
        val sendLabel = when {
            busy -> tr("\u062F\u0631 \u062D\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 \u06A9\u062F\u2026", "Sending the code\u2026")
            wait > 0L -> tr("\u0627\u0631\u0633\u0627\u0644 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0627 ${mmss(wait)}", "Send again in ${mmss(wait)}")
            else -> tr("\u0627\u0631\u0633\u0627\u0644 \u06A9\u062F \u062A\u0627\u06CC\u06CC\u062F", "Send verification code")
        }
        // The same conditions disable the button that decide the label, plus a non-blank check on
        // input.
        PrimaryButton(
            text = sendLabel,
            onClick = onSend,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && wait == 0L && input.isNotBlank()
        )
    }

    // A code is still pending, so offer to go on with it.
    val haveCode = pending
    // Shown only while EmailFlow reports a pending address. Tapping it passes that address up, not
    // the text in the field.
    if (haveCode != null) {
        GroupCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .press(onClick = { onHaveCode(haveCode) })
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    T(
                        tr("\u06A9\u062F \u0631\u0627 \u06AF\u0631\u0641\u062A\u0647\u200C\u0627\u0645", "I already have the code"),
                        style = tg(size = 16f, color = LocalAccent.current)
                    )
                    T(
                        tr("\u06A9\u062F \u0627\u0631\u0633\u0627\u0644\u200C\u0634\u062F\u0647 \u0628\u0631\u0627\u06CC $haveCode \u0631\u0627 \u0648\u0627\u0631\u062F \u06A9\u0646\u06CC\u062F", "Enter the code sent for $haveCode"),
                        style = tg(size = 13.5f, color = TgC.text2)
                    )
                }
            }
        }
    }
}

/**
 * Stateless. It shows where the code went and the address being set, the five-digit field, the
 * expiry note, any error, the confirm button and a resend link.
 */
@Composable
private fun EmailCodeStep(
    target: String,
    phoneMasked: String?,
    code: String,
    onCode: (String) -> Unit,
    busy: Boolean,
    wait: Long,
    codeLeft: Long,
    error: String?,
    focus: FocusRequester,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
    onEditEmail: () -> Unit
) {
    val accent = LocalAccent.current

    // The target the code was sent to, with an edit affordance.
    GroupCard(Modifier.padding(top = 6.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The code goes by SMS to the account's number, never to the address being set, so say so.
            T(
                tr(
                    "\u06a9\u062f 5 \u0631\u0642\u0645\u06cc \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0634\u062f:",
                    "A 5-digit code was sent by SMS to your number:"
                ),
                style = tg(size = 14.5f, color = TgC.text2)
            )
            VSpace(6.dp)
            // Falls back to a generic label when no masked phone was recorded for this token.
            T(
                phoneMasked ?: tr("\u0634\u0645\u0627\u0631\u0647 \u062D\u0633\u0627\u0628", "your account number"),
                style = ltr(tg(size = 18f, weight = FontWeight.Bold))
            )
            VSpace(12.dp)
            T(
                tr("\u0627\u06cc\u0645\u06cc\u0644 \u062a\u0627\u0632\u0647:", "New email:"),
                style = tg(size = 14.5f, color = TgC.text2)
            )
            VSpace(4.dp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(
                    target,
                    style = ltr(tg(size = 16.5f, weight = FontWeight.SemiBold)),
                    modifier = Modifier.weight(1f)
                )
                // Disabled while a confirm is in flight, so the step cannot change underneath the
                // request.
                PillButton(
                    text = tr("\u0648\u06CC\u0631\u0627\u06CC\u0634 \u0627\u06CC\u0645\u06CC\u0644", "Edit email"),
                    enabled = !busy,
                    onClick = onEditEmail
                )
            }
        }
    }

    GroupHeader(tr("\u06A9\u062F \u062A\u0627\u06CC\u06CC\u062F", "Verification code"))
    GroupCard {
        TgTextField(
            value = code,
            onValueChange = onCode,
            placeholder = tr("\u06a9\u062f 5 \u0631\u0642\u0645\u06cc", "5-digit code"),
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            singleLine = true,
            enabled = !busy,
            focusRequester = focus,
            onImeAction = onConfirm
        )
    }
    // Switches to the expired text once codeLeft reaches 0. This only changes the note; the field
    // and the confirm button stay as they are.
    GroupNote(
        if (codeLeft > 0L)
            tr("\u0627\u06CC\u0646 \u06A9\u062F \u062A\u0627 ${mmss(codeLeft)} \u062F\u06CC\u06AF\u0631 \u0645\u0639\u062A\u0628\u0631 \u0627\u0633\u062A.", "This code is valid for another ${mmss(codeLeft)}.")
        else tr("\u0645\u0647\u0644\u062A \u0627\u06CC\u0646 \u06A9\u062F \u062A\u0645\u0627\u0645 \u0634\u062F\u0647\u061B \u06A9\u062F \u062A\u0627\u0632\u0647 \u0628\u06AF\u06CC\u0631\u06CC\u062F.", "This code has expired; ask for a new one.")
    )
    EmailErrorText(error)

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val confirmLabel = if (busy) tr("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc\u2026", "Checking\u2026")
        else tr("\u062A\u0627\u06CC\u06CC\u062F \u0648 \u062A\u063A\u06CC\u06CC\u0631 \u0627\u06CC\u0645\u06CC\u0644", "Confirm and change email")
        PrimaryButton(
            text = confirmLabel,
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && code.length == 5
        )
        VSpace(8.dp)
        // Resend a code to the same target, once the wait is over.
        val canResend = !busy && wait == 0L
        val resendLabel = if (wait > 0L)
            tr("\u0627\u0631\u0633\u0627\u0644 \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u062F \u062A\u0627 ${mmss(wait)}", "Resend code in ${mmss(wait)}")
        else tr("\u0627\u0631\u0633\u0627\u0644 \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u062F", "Resend code")
        T(
            resendLabel,
            style = tg(
                size = 15f,
                weight = FontWeight.Medium,
                color = if (canResend) accent else TgC.text3
            ),
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .press(enabled = canResend, onClick = onResend)
                .padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/**
 * Shows a check badge, the new address, a message and a Done button that calls back to leave the
 * page.
 */
@Composable
private fun EmailDoneStep(message: String, email: String, onDone: () -> Unit) {
    val accent = LocalAccent.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            TgIcon(TgIcons.checkCircleFill, accent, size = 44.dp)
        }
        VSpace(14.dp)
        T(
            tr("\u0627\u06CC\u0645\u06CC\u0644 \u062D\u0633\u0627\u0628 \u0639\u0648\u0636 \u0634\u062F", "Your email was changed"),
            style = tg(size = 20f, weight = FontWeight.Bold)
        )
        VSpace(8.dp)
        T(
            email,
            style = ltr(tg(size = 17f, weight = FontWeight.SemiBold, color = accent))
        )
        VSpace(10.dp)
        // The server message is used only when it is non-blank and L.isFa holds. Otherwise the
        // fixed bilingual text is shown.
        T(
            if (L.isFa && message.isNotBlank()) message
            else tr("\u0627\u06CC\u0645\u06CC\u0644 \u062D\u0633\u0627\u0628 \u0628\u0627 \u0645\u0648\u0641\u0642\u06CC\u062A \u062A\u063A\u06CC\u06CC\u0631 \u06A9\u0631\u062F.", "Your account email was changed."),
            style = tg(size = 15f, color = TgC.text2, lineHeight = 23f).copy(textAlign = TextAlign.Center)
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 18.dp)
    ) {
        PrimaryButton(
            text = tr("\u062A\u0645\u0627\u0645", "Done"),
            onClick = onDone,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Renders nothing for a null or blank error, so callers can pass their error state
 * unconditionally.
 */
@Composable
private fun EmailErrorText(error: String?) {
    if (error.isNullOrBlank()) return
    T(
        text = error,
        style = tg(size = 14f, color = Pal.red, lineHeight = 21f),
        modifier = Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp)
    )
}
