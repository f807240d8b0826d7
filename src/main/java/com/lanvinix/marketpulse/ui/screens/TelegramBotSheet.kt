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

@Composable
fun TelegramBotSheet(model: AppViewModel) {
    if (!model.telegramSheetOpen) return
    if (tutorialCoversBotSheet(model)) return
    val accent = LocalAccent.current
    val c = model.telegram
    val busy = model.telegramBusy

    // Whether the token-entry box is forced open. It's needed anyway while there's
    // no live link. (rememberSaveable so it survives rotation.)
    var forceToken by rememberSaveable(model.telegramSheetOpen) { mutableStateOf(false) }
    // The token box shows when nothing is loaded, the bot isn't linked, the status is Error, or
    // the user forced it open. When c is null it is still hidden below, because that section also
    // needs c.
    val needsToken = c == null || !c.linked || c.status == TelegramStatus.Error || forceToken

    // Once a token has been saved, hide the forced token box again.
    LaunchedEffect(model.telegramSavedCount) { if (model.telegramSavedCount > 0) forceToken = false }

    // Light poll every 3 seconds while the sheet is open and the bot isn't active yet.
    LaunchedEffect(model.telegramSheetOpen, model.telegramActive) {
        if (model.telegramSheetOpen && !model.telegramActive) {
            // The delay comes first, so the poll never doubles the initial load. The loop runs
            // until a key changes: closing the sheet or the bot becoming active restarts this
            // effect, which cancels it.
            while (true) { delay(3_000); model.loadTelegram(background = true) }
        }
    }

    // Back does nothing while a request is running. During the unlink confirmation it only backs
    // out of that step, so a second Back is needed to close the sheet.
    fun requestClose() {
        if (busy) return
        if (model.telegramConfirmUnlink) model.cancelTelegramUnlink() else model.closeTelegramSheet()
    }
    BackHandler(onBack = ::requestClose)

    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            // Tapping the scrim closes the sheet only when nothing would be lost.
            .tap {
                // Unlike the close button, the scrim also refuses while the unlink confirmation is
                // showing or a token draft is typed, so a stray tap can't throw either away.
                if (!busy && !model.telegramConfirmUnlink && model.telegramTokenDraft.isBlank()) {
                    model.closeTelegramSheet()
                }
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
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

            T("ربات تلگرام شخصی", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            T(
                "یک ربات مال خودتان بسازید و توکنش را این‌جا بگذارید. از آن به بعد هر اعلان و هر پیامکی که برایتان می‌فرستیم، در همان ربات هم برایتان می‌آید. اعلان‌ها و پیامک‌های فعلی دست‌نخورده سر جایشان می‌مانند.",
                vz(11.5, color = Pal.muted2, lineHeight = 21.0),
            )
            BotTutorialCard(model)

            // A loaded but unlinked bot matches neither branch here. The token section below fills
            // that space instead.
            when {
                // Still checking / never loaded: a quiet placeholder, never a blank gap.
                c == null -> {
                    Spacer(Modifier.height(20.dp))
                    T(
                        if (model.telegramError != null) "وضعیت ربات دریافت نشد" else "در حال بررسی وضعیت…",
                        vz(12.0, FontWeight.Bold, color = Pal.muted2),
                    )
                    // Retry is offered only after a failed load, not while the first load is still
                    // pending.
                    if (model.telegramError != null) {
                        Spacer(Modifier.height(10.dp))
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
                    StatusCard(link = c, accent = accent, onCopy = { model.showToast("کد اتصال کپی شد") })
                }
            }

            // Token setup: how to get it (steps + an example card), then the entry box.
            // Shown only while a token is needed.
            if (needsToken && c != null) {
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
                    // singleLine is false so a whole multi-line BotFather message can be pasted.
                    // Editing is locked while busy so the draft can't change under an in-flight
                    // request.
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

            // This is skipped when c is null because that placeholder already shows its own error
            // line and retry button. Showing both would repeat the failure.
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

            if (c != null) {
                // The unlink confirmation takes the place of the action buttons rather than
                // sitting beside them, so only one set of choices is visible at a time.
                when {
                    // Unlink confirmation step
                    model.telegramConfirmUnlink -> { Spacer(Modifier.height(14.dp)); UnlinkConfirm(model, busy) }

                    // Action buttons; they can open or close the token box.
                    else -> {
                        Spacer(Modifier.height(16.dp))
                        // Actions can't change forceToken itself. It gets the current value plus
                        // these two setters to open or close the token box.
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
            // This button closes directly, with no draft or confirmation check; only busy disables
            // it. That way the sheet always has one exit that the scrim and Back can't block.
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
