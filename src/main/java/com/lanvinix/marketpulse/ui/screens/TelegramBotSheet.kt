/*
 * Draws a bottom sheet for linking a personal Telegram bot, using state read from AppViewModel:
 * `model.telegram` for the link, `telegramBusy`, the token draft, the error and the
 * unlink-confirmation flag. The main composable checks those flags, then stacks a status area, a
 * token-entry section, an error box and either the action buttons or the unlink confirmation, with
 * a close button at the bottom. Actions talks back through two callbacks that set or clear the
 * sheet-local `forceToken` flag. A polling effect keeps refreshing the link while the bot isn't
 * active. Back presses and scrim taps go through guards so that a typed draft or a running request
 * is not dropped.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.TelegramStatus
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.SheetGrip
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tutorials.BotTutorialCard
import com.lanvinix.marketpulse.v6.tutorials.tutorialCoversBotSheet
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.TelegramLink
import com.lanvinix.marketpulse.util.Fa
import androidx.compose.ui.platform.LocalContext
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Entry point of the sheet, recomposed from the model's observable fields. It draws nothing when
 * the sheet is closed or when the tutorial covers it. Its local state (`forceToken`,
 * `seenSavedCount`) is keyed on `telegramSheetOpen`, so that state starts fresh each time the
 * sheet is opened.
 */
@Composable
fun TelegramBotSheet(model: AppViewModel) {
    // Both early returns come before any remembered state or effect. While the sheet is closed,
    // the poll loop and the saved-count watcher do not run.
    if (!model.telegramSheetOpen) return
    if (tutorialCoversBotSheet(model)) return
    val accent = LocalAccent.current
    val c = model.telegram
    val busy = model.telegramBusy

    // Whether the token-entry box is forced open. It's needed anyway while there's
    // no live link. (rememberSaveable so it survives rotation.)
    var forceToken by rememberSaveable(model.telegramSheetOpen) { mutableStateOf(false) }
    // The token box is needed when nothing is loaded, when no bot is linked, when the link is in
    // Error, or when the user chose to replace the token. For example, a linked link with status
    // Active and `forceToken` false gives false, while the same link with status Error gives true
    // whatever `forceToken` is.
    val needsToken = c == null || !c.linked || c.status == TelegramStatus.Error || forceToken

    // Once a token has been saved, hide the forced token box again.
    var seenSavedCount by rememberSaveable(model.telegramSheetOpen) { mutableStateOf(model.telegramSavedCount) }
    // Restarts each time the saved count changes. `seenSavedCount` is captured when the sheet
    // opens, so the first run just records the current count and does not clear the flag.
    LaunchedEffect(model.telegramSavedCount) {
        // Worked case: the sheet opens with count 2, the user taps replace (`forceToken` = true),
        // and a save bumps the count to 3. Since 3 > 0 and 3 != 2, the box closes. A count of 0
        // never clears it.
        if (model.telegramSavedCount > 0 && model.telegramSavedCount != seenSavedCount) forceToken = false
        // Recording the count after the check means a recomposition with the same count cannot
        // clear the flag a second time.
        seenSavedCount = model.telegramSavedCount
    }

    // Light poll every 3 seconds while the sheet is open and the bot isn't active yet.
    LaunchedEffect(model.telegramSheetOpen, model.telegramActive) {
        // The effect is keyed on `telegramActive`. When that becomes true, the running loop's
        // coroutine is cancelled and the relaunched effect skips the loop. Closing the sheet also
        // ends the loop, because the early return takes this effect out of composition.
        if (model.telegramSheetOpen && !model.telegramActive) {
            // The delay comes before the load, so the first background refresh happens three
            // seconds after the sheet opens or the bot leaves the active state. The loop itself
            // never exits; only cancellation stops it.
            while (true) { delay(3_000); model.loadTelegram(background = true) }
        }
    }

    // Shared by the system back button. While a request is running, back does nothing. During
    // unlink confirmation, back steps out of the confirmation instead of closing the whole sheet.
    fun requestClose() {
        if (busy) return
        if (model.telegramConfirmUnlink) model.cancelTelegramUnlink() else model.closeTelegramSheet()
    }
    // Only registered while the sheet is composed, so back presses reach other handlers when the
    // sheet is hidden.
    BackHandler(onBack = ::requestClose)

    // A full-screen scrim with the sheet pinned to the bottom. Its tap handler is the outside-tap
    // path for closing.
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            // Tapping the scrim closes the sheet only when nothing would be lost.
            .tap {
                // All three conditions must hold. A running request, an open unlink confirmation
                // or any non-blank draft keeps the sheet open, so an accidental tap cannot discard
                // a pasted token.
                if (!busy && !model.telegramConfirmUnlink && model.telegramTokenDraft.isBlank()) {
                    model.closeTelegramSheet()
                }
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Clip comes before background so the rounded top corners show. The navigation-bar and IME
        // paddings lift the content above the system bar and the keyboard. The padding sits
        // outside `verticalScroll`, so the scrolling area is inset by 18dp.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .imePadding()
                // Swallows taps so they don't reach the scrim behind the sheet.
                .tap { }
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            SheetGrip(Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(14.dp))

            // Sheet title, followed by a paragraph saying that every notification and SMS the app
            // sends will also arrive in the user's own bot, and that existing channels are
            // untouched.
            T("ربات تلگرام شخصی", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            T(
                "یک ربات مال خودتان بسازید و توکنش را این‌جا بگذارید. از آن به بعد هر اعلان و هر پیامکی که برایتان می‌فرستیم، در همان ربات هم برایتان می‌آید. اعلان‌ها و پیامک‌های فعلی دست‌نخورده سر جایشان می‌مانند.",
                vz(11.5, color = Pal.muted2, lineHeight = 21.0),
            )
            // The tutorial card is given the model and is drawn on every state of the sheet, above
            // the status area.
            BotTutorialCard(model)

            // Has no branch for a loaded but unlinked link. In that case the token section below
            // carries the screen.
            when {
                // Still checking / never loaded: a quiet placeholder, never a blank gap.
                c == null -> {
                    Spacer(Modifier.height(20.dp))
                    // The placeholder text switches on `telegramError`: a "status could not be
                    // fetched" message when an error is set, otherwise a "checking status"
                    // message.
                    T(
                        if (model.telegramError != null) "وضعیت ربات دریافت نشد" else "در حال بررسی وضعیت…",
                        vz(12.0, FontWeight.Bold, color = Pal.muted2),
                    )
                    if (model.telegramError != null) {
                        Spacer(Modifier.height(10.dp))
                        // The retry pill appears only with the error message, so a first load
                        // still in progress shows no button.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Pal.pill)
                                .tap { model.retryTelegram() }
                                .padding(horizontal = 16.dp, vertical = 9.dp),
                        ) {
                            T("تلاش دوباره", vz(12.0, FontWeight.Bold, color = accent), maxLines = 1)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                }

                // A linked bot: show its status card.
                c.linked -> {
                    Spacer(Modifier.height(14.dp))
                    // The toast runs from LinkCodeBox's copy tap, right after the clipboard call.
                    StatusCard(link = c, accent = accent, onCopy = { model.showToast("کد اتصال کپی شد") })
                }
            }

            // Token setup: how to get it (steps + an example card), then the entry box.
            // Shown only while a token is needed.
            if (needsToken && c != null) {
                // The section is skipped while `c` is null even though `needsToken` is then true,
                // because the help steps come from the loaded link.
                Spacer(Modifier.height(16.dp))
                HelpSteps(steps = c.helpSteps, accent = accent)
                Spacer(Modifier.height(16.dp))
                T("توکن ربات", vz(11.0, FontWeight.Bold, color = Pal.muted))
                Spacer(Modifier.height(7.dp))
                T(
                    "کل پیامی که BotFather برایتان فرستاده را کپی کنید و همین‌جا بچسبانید — " +
                        "لازم نیست دنبال توکن بگردید، خودمان پیدایش می‌کنیم. " +
                        "اگر هم فقط خود توکن را دارید، همان را بگذارید.",
                    vz(10.5, color = Pal.muted2, lineHeight = 19.0),
                )
                Spacer(Modifier.height(9.dp))
                // A sample BotFather reply, since the hint above asks users to paste that whole
                // message.
                TokenExample()
                Spacer(Modifier.height(9.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        // heightIn (not a fixed height) so a pasted multi-line message grows
                        // the box instead of clipping it.
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.input)
                        .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Multi-line so a whole pasted message fits. Every edit goes straight to
                    // `setTelegramToken`, and the field locks while busy. The LTR style and ASCII
                    // keyboard suit a Latin token inside the surrounding right-to-left layout.
                    BasicTextField(
                        value = model.telegramTokenDraft,
                        onValueChange = model::setTelegramToken,
                        enabled = !busy,
                        singleLine = false,
                        textStyle = ltr(vz(12.0, FontWeight.Medium, lineHeight = 20.0)),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        cursorBrush = SolidColor(accent),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(7.dp))
                T(
                    "این توکن مثل رمز است؛ آن را جای دیگری نفرستید. ما فقط چند رقم اولش را به شما نشان می‌دهیم و بقیه‌اش رمزگذاری شده نگه داشته می‌شود.",
                    vz(10.0, color = Pal.muted2, lineHeight = 18.0),
                )
            }

            // Gated on `c != null` because, while nothing is loaded, the placeholder above already
            // reports the error. This keeps it from being shown twice.
            if (c != null) model.telegramError?.let { err ->
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.redBgWeak)
                        .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
                        .padding(11.dp),
                ) {
                    T(err, vz(11.5, FontWeight.Medium, 20.0, Pal.redSoft))
                }
            }

            // Nothing is drawn here before the first load, so no action is offered without link
            // data.
            if (c != null) {
                // While the unlink confirmation is open, it takes the place of the action buttons,
                // so save, test and replace cannot be tapped at the same time.
                when {
                    // Unlink confirmation step
                    model.telegramConfirmUnlink -> { Spacer(Modifier.height(14.dp)); UnlinkConfirm(model, busy) }

                    // Action buttons; they can open or close the token box.
                    else -> {
                        Spacer(Modifier.height(16.dp))
                        // The arguments are positional: `needsToken` becomes Actions' `editing`
                        // and `forceToken` its `linkedNow`. The two lambdas open and close the
                        // replace-token box.
                        Actions(
                            model, c, needsToken, forceToken,
                            accent, busy,
                            { forceToken = true },
                            { forceToken = false },
                        )
                    }
                }
            }

            // The close action, always reachable.
            Spacer(Modifier.height(12.dp))
            // Unlike the scrim tap, this button closes even with a non-blank draft or an open
            // confirmation. Only a running request disables it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pal.pill)
                    .tap(enabled = !busy, onClick = model::closeTelegramSheet),
                contentAlignment = Alignment.Center,
            ) {
                T("بستن", vz(13.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1)
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

// Draws the status card of the Telegram bot sheet.
@Composable
private fun StatusCard(link: TelegramLink, accent: Color, onCopy: () -> Unit) {
    // Error wins first. Green needs both Active status and an online relay, so Active with the
    // relay offline falls through to the accent color.
    val color = when {
        link.status == TelegramStatus.Error -> Pal.red
        link.status == TelegramStatus.Active && link.relayOnline -> Pal.green
        else -> accent
    }
    // The branch order decides overlapping states. Active with the relay offline is tested before
    // `waitingForRelay`, and `waitingForRelay` before plain Active. So an Active link with
    // `relayOnline` false gets the "connected, sending paused" title even if `waitingForRelay` is
    // also set.
    val title = when {
        link.status == TelegramStatus.Error -> "اتصال ربات مشکل دارد"
        link.status == TelegramStatus.Active && !link.relayOnline -> "وصل است، ارسال موقتا متوقف"
        link.waitingForRelay -> "ثبت شد، به‌زودی فعال می‌شود"
        link.status == TelegramStatus.Active -> "ربات شما وصل است"
        link.chatLinked -> "در حال تکمیل اتصال"
        else -> "منتظر Start شما در ربات"
    }
    // Follows the same branch order as the title, so each title always pairs with its matching
    // explanation.
    val desc = when {
        link.status == TelegramStatus.Error ->
            "توکن را دوباره از BotFather کپی کنید و پایین بگذارید. اگر ربات را بلاک کرده‌اید، اول از بلاک درش بیاورید."
        link.status == TelegramStatus.Active && !link.relayOnline ->
            "اتصال شما سالم است ولی سرور تلگرام ما همین حالا در دسترس نیست. پیام‌ها در صف می‌مانند و به محض برگشتن فرستاده می‌شوند. کاری از شما لازم نیست."
        link.waitingForRelay ->
            "توکن شما ثبت شد. سرور تلگرام ما هنوز راه‌اندازی نشده و تا آن موقع پیامی فرستاده نمی‌شود. فعلا کاری از شما لازم نیست؛ به محض آماده شدن، همین‌جا از شما می‌خواهیم یک بار داخل ربات Start را بزنید. لازم نیست برنامه را به‌روز کنید."
        link.status == TelegramStatus.Active ->
            "از این به بعد هر اعلان و پیامکی که برایتان می‌فرستیم در همین ربات هم می‌آید."
        link.chatLinked ->
            "پیام شما رسید و اتصال تا چند لحظه دیگر کامل می‌شود. کار دیگری لازم نیست."
        else ->
            "وارد ربات خودتان شوید و دکمه Start را بزنید، یا کد زیر را برایش بفرستید. تا چند لحظه بعد اتصال کامل می‌شود."
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A small status dot in the same color as the title.
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            T(title, vz(12.5, weight = FontWeight.ExtraBold, color = color),
                modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        T(desc, vz(11.0, lineHeight = 20.0, color = Pal.body))

        // The username gets an "@" prefix. The row is omitted when the link carries no username.
        link.botUsername?.let {
            Spacer(Modifier.height(10.dp))
            InfoLine("نام ربات شما", "@$it", accent)
        }
        if (link.maskedToken.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            InfoLine("توکن ثبت‌شده", link.maskedToken, Pal.muted)
        }
        // The link code is only offered until a chat is linked. A blank code is never shown.
        if (!link.chatLinked && link.linkCode.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            LinkCodeBox(link.linkCode, accent, onCopy)
        }
        if (link.pending > 0 || link.sent > 0) {
            Spacer(Modifier.height(10.dp))
            // Only the positive counters are written, joined by a bullet when both are present.
            // For example, pending 3 and sent 0 gives just the queued part, with no separator.
            val q = buildString {
                if (link.pending > 0) append("${Fa.d(link.pending)} پیام در صف")
                if (link.pending > 0 && link.sent > 0) append(" • ")
                if (link.sent > 0) append("${Fa.d(link.sent)} پیام فرستاده شده")
            }
            T(q, vz(10.5, weight = FontWeight.SemiBold,
                color = Pal.muted2))
        }
        // `lastError` is shown only in Error status, so a stale message is hidden once the link
        // recovers.
        if (link.status == TelegramStatus.Error) {
            link.lastError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(10.5, lineHeight = 18.0, color = Pal.redSoft))
            }
        }
    }
}

// A row that shows a label and a single-line value.
@Composable
private fun InfoLine(label: String, value: String, valueColor: Color) {
    // The value takes the weighted remainder and is limited to one line, so a long token or
    // username cannot push the label out of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        T(label, vz(10.5, FontWeight.Medium, color = Pal.muted2))
        T(value, vz(11.5, FontWeight.Bold, color = valueColor).ltr(), modifier = Modifier.weight(1f), maxLines = 1)
    }
}

// A box that shows the link code with a button that copies it to the clipboard.
@Composable
private fun LinkCodeBox(code: String, valueColor: Color, onCopied: () -> Unit) {
    // Read during composition because the clipboard service is reached through a Context, and the
    // tap lambda runs outside composition.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
            .border(1.dp, Pal.line, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        T("کد اتصال شما", vz(10.5, FontWeight.Bold, color = Pal.muted))
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            T(code, vz(17.0, FontWeight.ExtraBold, color = valueColor).ltr(), modifier = Modifier.weight(1f), maxLines = 1)
            // `onCopied` runs after `copyToClipboard` whether or not the copy succeeded, since
            // that helper swallows every failure.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill)
                    .tap { copyToClipboard(context, code); onCopied() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { T("کپی", vz(11.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1) }
        }
    }
}

/**
 * Any exception from getting or setting the clipboard is discarded by `runCatching`. If the
 * service is not a ClipboardManager, the safe cast gives null and nothing is copied.
 */
private fun copyToClipboard(context: Context, text: String) {
    runCatching {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The first argument is the clip's label. Only the second, the link code, is the copied
        // content.
        cm?.setPrimaryClip(ClipData.newPlainText("cheshm-oghab", text))
    }
}

/** Numbered setup steps for the Telegram bot, with a private-use note. */
@Composable
private fun HelpSteps(steps: List<String>, accent: Color) {
    // Renders one numbered row per step, between a fixed heading and a closing note. An empty list
    // shows just the heading and the note.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .border(1.dp, Pal.line, RoundedCornerShape(14.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        T(
            "ربات خودتان را این\u200cطور بسازید",
            vz(size = 12.0, weight = FontWeight.ExtraBold),
        )
        // Badges count from 1, so the first step's index 0 shows as 1.
        steps.forEachIndexed { index, step ->
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Step number badge.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Pal.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        Fa.d(index + 1),
                        vz(size = 10.0, weight = FontWeight.ExtraBold, color = accent),
                        maxLines = 1,
                    )
                }
                // The step text takes the weighted width beside the fixed 20dp badge, so long
                // steps wrap instead of squeezing the number.
                T(
                    step,
                    vz(size = 11.0, lineHeight = 20.0, color = Pal.body),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        T(
            "ربات مال خودتان است و فقط شما در آن پیام می\u200cگیرید. هر وقت خواستید می\u200cتوانید اتصال را از همین\u200cجا قطع کنید.",
            vz(size = 10.0, lineHeight = 18.0, color = Pal.muted2),
        )
    }
}

/**
 * Static content with no parameters. Every line is forced left-to-right so the English sample
 * reads correctly inside the right-to-left sheet.
 */
@Composable
private fun TokenExample() {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.inner)
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        T("نمونه پیام BotFather:", vz(10.0, FontWeight.Bold, color = Pal.muted2))
        Spacer(Modifier.height(6.dp))
        T(
            "Done! Congratulations on your new bot.\nYou will find it at t.me/example_bot\n\nUse this token to access the HTTP API:",
            vz(10.0, lineHeight = 17.0, color = Pal.muted3).ltr(),
        )
        Spacer(Modifier.height(4.dp))
        T(
            "0000000000:YOUR_BOT_TOKEN_PLACEHOLDER",
            vz(10.5, FontWeight.Bold, lineHeight = 17.0, color = Pal.body).ltr(),
        )
        Spacer(Modifier.height(4.dp))
        T("Keep your token secure and store it safely.", vz(10.0, lineHeight = 17.0, color = Pal.muted3).ltr())
    }
}

/* ============================ اقدام‌ها ============================ */

@Composable
private fun Actions(
    model: AppViewModel,
    link: TelegramLink,
    editing: Boolean,
    linkedNow: Boolean,
    gold: Color,
    interacting: Boolean,
    onReplace: () -> Unit,
    onCancel: () -> Unit,
) {
    // `editing` means the token box is shown, and `linkedNow` means the user opened it on purpose.
    // When neither holds and the link is not linked, this column is empty.
    Column(Modifier.fillMaxWidth()) {
        if (editing) {
            // Save needs a non-blank draft and no running request. An empty paste keeps it
            // disabled.
            val saveEnabled = !interacting && model.telegramTokenDraft.isNotBlank()
            // The busy label is checked first, so it replaces both the "new token" and the "save
            // and link" wording while a save runs.
            val saveLabel = when {
                interacting -> "در حال ثبت…"
                link.linked -> "ثبت توکن تازه"
                else -> "ثبت و اتصال ربات"
            }
            SheetAction(saveLabel, selected = true, enabled = saveEnabled, accent = gold) { model.saveTelegramToken() }
            // Cancel only appears when the box was opened by choice on a linked bot. If the box is
            // open because of an Error status or no link, there is no state to go back to.
            if (linkedNow && link.linked) {
                Spacer(Modifier.height(9.dp))
                T(
                    text = "انصراف از تغییر توکن",
                    style = vz(11.5, FontWeight.SemiBold, color = Pal.muted),
                    modifier = Modifier.tap(enabled = !interacting) { onCancel() },
                )
            }
        }
        if (link.linked) {
            // No test action while the link is in Error, because the token must be replaced first.
            if (link.status != TelegramStatus.Error) {
                // The spacer is only needed when a save button sits above.
                if (editing) Spacer(Modifier.height(9.dp))
                // Before the chat is linked, the action checks the connection; after that, it
                // sends a test message.
                val testLabel = if (link.chatLinked) "ارسال پیام آزمایشی" else "بررسی اتصال"
                // Filled only when no save button is shown, so at most one button is highlighted
                // at a time.
                SheetAction(testLabel, selected = !editing, enabled = !interacting, accent = gold) { model.sendTelegramTest() }
            }
            // The replace link is hidden while the box is already open. Tapping it sets
            // `forceToken`, which makes `needsToken`, and so `editing`, true.
            if (!editing) {
                Spacer(Modifier.height(9.dp))
                T(
                    text = "تغییر توکن ربات",
                    style = vz(11.5, FontWeight.SemiBold, color = gold),
                    modifier = Modifier.tap(enabled = !interacting) { onReplace() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // This does not unlink right away. It raises the model's confirmation flag, which
            // swaps these actions for UnlinkConfirm.
            T(
                text = "قطع اتصال ربات",
                style = vz(11.5, FontWeight.Bold, color = Pal.red),
                modifier = Modifier.tap(enabled = !interacting) { model.askTelegramUnlink() },
            )
        }
    }
}

/** Confirm-destructive state shown before the Telegram bot is unlinked. */
@Composable
private fun UnlinkConfirm(model: AppViewModel, unlinking: Boolean) {
    // `unlinking` is the sheet's busy flag. While it is set, both buttons stop taking taps, so the
    // unlink cannot be confirmed twice or cancelled midway.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(Pal.redBgWeak)
            .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
            .padding(13.dp),
    ) {
        T("اتصال ربات قطع شود؟", vz(12.5, FontWeight.ExtraBold))
        Spacer(Modifier.height(8.dp))
        T(
            "دیگر هیچ پیامی در ربات شما نمی‌آید و پیام‌هایی که در صف مانده‌اند هم پاک می‌شوند. " +
                "اعلان و پیامک همیشگی‌تان مثل قبل سر جایش می‌ماند و دست نمی‌خورد.",
            vz(11.0, color = Pal.body, lineHeight = 20.0),
        )
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The confirm button takes the free width and turns grey with a progress label while
            // the unlink request runs.
            Box(
                Modifier
                    .weight(1f).height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (unlinking) Pal.pill else Pal.red)
                    .tap(enabled = !unlinking) { model.confirmTelegramUnlink() },
                contentAlignment = Alignment.Center,
            ) {
                T(
                    if (unlinking) "در حال قطع…" else "بله، قطع کن",
                    vz(12.5, FontWeight.ExtraBold,
                        color = if (unlinking) Pal.muted else Pal.ink),
                    maxLines = 1,
                )
            }
            // The cancel button sizes to its label, clears the confirmation flag and brings the
            // actions back.
            Box(
                Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                    .tap(enabled = !unlinking) { model.cancelTelegramUnlink() }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("انصراف", vz(12.5, FontWeight.Bold, color = Pal.pillFg),
                    maxLines = 1)
            }
        }
    }
}

/**
 * Full-width rounded action button of the sheet. A disabled button uses the muted pill colors,
 * a selected one is filled with [accent].
 */
@Composable
private fun SheetAction(
    text: String, selected: Boolean, enabled: Boolean, accent: Color, onClick: () -> Unit,
) {
    // Disabled is checked before selected. For example, `enabled` false with `selected` true still
    // gets the muted pill colors.
    val bg = if (!enabled) Pal.pill else if (selected) accent else Pal.chipFlatOnBg
    val fg = if (!enabled) Pal.muted else if (selected) Pal.ink else Pal.text
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(14.dp)).background(bg)
            .tap(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { T(text, vz(13.0, FontWeight.ExtraBold, color = fg), maxLines = 1) }
}
