/*
 * Shows publishers the pending batch of published items that have not been texted yet, and hosts
 * the two confirmation dialogs for sending it by SMS or discarding it. All three composables read
 * the same AppViewModel state: batch counts, load and failure flags, in-flight flags and the open
 * flags of each dialog. The bar only opens a dialog. The dialogs call the confirm actions, and
 * only after ARM_DELAY_MS has passed since they appeared. Each composable returns early for
 * non-publishers, and each dialog also returns early while its open flag is false.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.safeTopPadding

import kotlinx.coroutines.delay

/**
 * Shared arming delay for both dialogs. The confirm button stays disabled for 2000 ms after the
 * dialog enters composition.
 */
private const val ARM_DELAY_MS = 2000L

/** Compact one-line breakdown of a pending batch by kind; empty when all counts are zero. */
private fun breakdownOf(b: Api.BatchStatus): String {
    // Only counts above zero add a part, so kinds with nothing pending leave no empty entry
    // behind.
    val parts = mutableListOf<String>()
    if (b.buy > 0) parts += "${Fa.d(b.buy)} خرید"
    if (b.sell > 0) parts += "${Fa.d(b.sell)} فروش"
    if (b.content > 0) parts += "${Fa.d(b.content)} نکته و ویس"
    // For example, buy = 3, sell = 0 and content = 2 yield two parts joined by the separator, and
    // the sell kind is skipped.
    return parts.joinToString("، ")
}

/**
 * Publisher-only strip showing the pending batch of published items that
 * have not been texted yet, with a discard action and a send action that
 * open their confirmation dialogs.
 *
 * Renders nothing until the batch status is loaded with pending items,
 * unless loading it failed, in which case a retry is offered. It also
 * renders nothing for non-publishers.
 */
@Composable
fun PublishBatchBar(vm: AppViewModel) {
    // This return comes before the LaunchedEffect, so non-publishers never trigger a batch status
    // load.
    if (!vm.isPublisher) return

    // Load the batch status once when the bar enters composition.
    LaunchedEffect(Unit) { vm.loadBatchStatus() }

    val b = vm.batch
    // Both flags are needed. Counts read before the status has loaded must not show a bar, and a
    // loaded batch with zero pending items shows nothing unless loading failed.
    val hasPending = vm.batchLoaded && b.pending > 0
    // The load effect above still runs when this returns, so the bar appears on a later
    // recomposition once the status arrives. If the status did load with pending items, those are
    // shown even when the failure flag is also set.
    if (!hasPending && !vm.batchLoadFailed) return  // nothing to show yet

    val acc = LocalAccent.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .border(1.dp, if (hasPending) Pal.borderGold else Pal.border,
                RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reached only when loading failed and there are no pending items to show.
        if (!hasPending) {
            // Status could not be read: say so and offer a retry.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                T("وضعیت موردهای نگه‌داشته‌شده خوانده نشد.",
                    vz(11.5, FontWeight.Bold, color = Pal.muted),
                    modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier.height(34.dp)
                        .clip(RoundedCornerShape(11.dp)).background(Pal.chipFlatOnBg)
                        .tap { vm.loadBatchStatus(true) }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T("بازخوانی", vz(11.5, FontWeight.ExtraBold, color = Pal.text), maxLines = 1)
                }
            }
            // Leaves the Column lambda early, so the header, breakdown and send button are not
            // drawn in the failure state.
            return@Column
        }

        // ── Header: pending count · discard ─────────────────────────────
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            T(
                "${Fa.d(b.pending)} مورد منتشر شده و هنوز پیامک نگرفته است.",
                vz(12.5, FontWeight.ExtraBold, 21.0),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .height(28.dp).clip(RoundedCornerShape(9.dp))
                    .background(Pal.redBgWeak).border(1.dp, Pal.borderRed,
                        RoundedCornerShape(9.dp))
                    .tap(enabled = !vm.batchSending && !vm.batchDiscarding) {
                        vm.openBatchDiscard()
                    }
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("حذف", vz(11.5, FontWeight.ExtraBold, color = Pal.red), maxLines = 1)
            }
        }

        val parts = breakdownOf(b)
        // Skips both the spacer and the line when every kind count is zero, so the layout gains no
        // empty gap.
        if (parts.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            T(parts, vz(11.0, FontWeight.Bold, color = Pal.muted))
        }
        Spacer(Modifier.height(4.dp))

        // When blocked and no server message is present, the built-in fallback text is used.
        if (b.blocked) {
            // Kill switch on — nothing will be sent.
            T(b.blockedMessage ?: "پخش پیامک خاموش است؛ با این دکمه چیزی فرستاده نمی‌شود.",
                vz(11.0, FontWeight.ExtraBold, 19.0, Pal.red))
        } else {
            T(
                "با ارسال، ${Fa.d(b.recipients)} نفر یک پیامک می‌گیرند.",
                vz(11.0, FontWeight.Bold, color = Pal.body),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The bar's send button depends only on the blocked flag and an in-flight send. The dialog
        // it opens applies the stricter checks.
        val canSend = !b.blocked && !vm.batchSending
        Box(
            modifier = Modifier
                .fillMaxWidth().height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (canSend) acc else Pal.chipOffBg)
                .tap(enabled = canSend) { vm.openBatchConfirm() },
            contentAlignment = Alignment.Center,
        ) {
            T("اتمام و ارسال پیامک",
                vz(12.5, FontWeight.ExtraBold,
                    color = if (canSend) Pal.ink else Pal.muted),
                maxLines = 1)
        }
    }
}

/**
 * Confirmation dialog for sending the pending batch as SMS. Padded for
 * the system bars and full-width so its bottom buttons stay visible.
 */
@Composable
fun BatchSmsDialog(vm: AppViewModel) {
    // While the flag is false the dialog leaves composition, which drops its remembered armed
    // state.
    if (!vm.isPublisher || !vm.batchConfirmOpen) return
    val b = vm.batch
    val sending = vm.batchSending
    val acc = LocalAccent.current

    // Consumes the system back press so it closes the dialog instead of navigating away.
    BackHandler(enabled = true) { vm.closeBatchConfirm() }

    // Send stays disabled for a short arming delay to avoid mis-taps.
    var armed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay starts each time the dialog enters composition. Reopening the
    // dialog starts again from false and waits the full delay.
    LaunchedEffect(Unit) {
        delay(ARM_DELAY_MS)
        armed = true
    }
    val parts = breakdownOf(b)
    // For example, a dialog opened with 3 pending items and sending not blocked stays disabled for
    // 2000 ms, then becomes enabled. It turns disabled again once sending is in flight, or if the
    // pending count drops to 0.
    val canSend = armed && !sending && !b.blocked && b.pending > 0

    // Tapping the scrim outside the card closes the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize().background(Pal.scrim)
            .tap { vm.closeBatchConfirm() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty tap handler on the card swallows taps on the card itself, so they do not reach
        // the scrim and close the dialog.
        Column(
            modifier = Modifier
                .safeTopPadding()
                .navigationBarsPadding()
                .padding(24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
                .tap {}
                .padding(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            T("ارسال پیامک به مشترکان",
                vz(14.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(10.dp))
            T(
                "${Fa.d(b.pending)} مورد در این دسته است.",
                vz(12.0, FontWeight.Bold, 21.0, Pal.body),
            )
            if (parts.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                T(parts, vz(11.0, FontWeight.Bold, color = Pal.muted))
            }
            Spacer(Modifier.height(8.dp))
            T(
                "${Fa.d(b.recipients)} مشترک یک پیامک می‌گیرند. هر نفر فقط یک پیامک.",
                vz(12.0, FontWeight.ExtraBold, 21.0),
            )
            Spacer(Modifier.height(12.dp))
            // The order matters here. A blocked batch shows its blocked message even when the
            // pending count is also zero.
            when {
                b.blocked -> T(
                    b.blockedMessage ?: "پخش پیامک خاموش است؛ چیزی فرستاده نمی‌شود.",
                    vz(11.5, FontWeight.ExtraBold, 20.0, Pal.red),
                )
                // Handles a batch that was emptied while the dialog was open. The batch is read
                // again on each recomposition, and canSend is already false in this case.
                b.pending == 0 -> T(
                    "موردی برای ارسال نیست — این دسته همین حالا بسته شد.",
                    vz(11.5, FontWeight.ExtraBold, 20.0, Pal.red),
                )
                else -> T(
                    "این یک پیامک پولی است که به مشترکان فرستاده می‌شود. بعد از ارسال، برگشت‌پذیر نیست.",
                    vz(11.5, FontWeight.ExtraBold, 20.0, Pal.red),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Pal.chipFlatOnBg)
                        .tap { vm.closeBatchConfirm() },
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", vz(13.0, FontWeight.ExtraBold, color = Pal.text), maxLines = 1) }
                // Only this button sends. It stays inert until canSend holds, and its text colour
                // follows the same flag.
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Pal.inner)
                        .tap(enabled = canSend) { vm.confirmBatchSms() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While sending, the label switches to in-progress text instead of the
                    // recipient count.
                    T(
                        if (sending) "در حال ثبت" else "بله، ${Fa.d(b.recipients)} نفر",
                        vz(12.5, FontWeight.Bold,
                            color = if (canSend) acc else Pal.muted),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation dialog for discarding the pending batch without sending
 * any SMS. Padded for the system bars; the confirm button is armed after
 * a short delay.
 */
@Composable
fun BatchDiscardDialog(vm: AppViewModel) {
    // This uses the same gating as the send dialog, with its own open flag.
    if (!vm.isPublisher || !vm.batchDiscardOpen) return
    val b = vm.batch
    val discarding = vm.batchDiscarding

    // Consumes the back press so it closes this dialog.
    BackHandler(enabled = true) { vm.closeBatchDiscard() }

    var armed by remember { mutableStateOf(false) }
    // Restarts on every fresh opening, as in the send dialog, so each opening waits the full
    // arming delay.
    LaunchedEffect(Unit) {
        delay(ARM_DELAY_MS)
        armed = true
    }
    val parts = breakdownOf(b)
    // Unlike sending, discarding does not check the blocked flag, so a batch can be discarded
    // while SMS sending is switched off.
    val canDiscard = armed && !discarding && b.pending > 0

    // Tapping the scrim closes the dialog without discarding anything.
    Box(
        modifier = Modifier
            .fillMaxSize().background(Pal.scrim)
            .tap { vm.closeBatchDiscard() },
        contentAlignment = Alignment.Center,
    ) {
        // As in the send dialog, the empty tap handler stops taps on the card from reaching the
        // scrim.
        Column(
            modifier = Modifier
                .safeTopPadding()
                .navigationBarsPadding()
                .padding(24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
                .tap {}
                .padding(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            T("حذف این فهرست بدون پیامک؟",
                vz(14.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(10.dp))
            // Falls back to the empty-list text when the batch has been emptied while this dialog
            // was open.
            T(
                if (b.pending > 0) "${Fa.d(b.pending)} مورد از این فهرست برداشته می‌شود."
                else "موردی در فهرست نیست.",
                vz(12.0, FontWeight.Bold, 21.0, Pal.body),
            )
            if (parts.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                T(parts, vz(11.0, FontWeight.Bold, color = Pal.muted))
            }
            Spacer(Modifier.height(8.dp))
            T(
                "برای این موردها هیچ پیامکی فرستاده نمی‌شود. اعلان اپ و تلگرامشان " +
                    "قبلا رفته است.",
                vz(12.0, FontWeight.Bold, 21.0),
            )
            Spacer(Modifier.height(12.dp))
            T(
                "آیا مطمئن هستید؟ این کار برگشت ندارد.",
                vz(11.5, FontWeight.ExtraBold, 20.0, Pal.red),
            )
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Pal.chipFlatOnBg)
                        .tap { vm.closeBatchDiscard() },
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", vz(13.0, FontWeight.ExtraBold, color = Pal.text), maxLines = 1) }
                // The red border appears only once discarding is possible, so an unarmed or
                // in-flight state looks muted.
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Pal.redBgWeak)
                        .border(1.dp, if (canDiscard) Pal.borderRed else Pal.border,
                            RoundedCornerShape(14.dp))
                        .tap(enabled = canDiscard) { vm.confirmBatchDiscard() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While discarding, the label switches to in-progress text.
                    T(
                        if (discarding) "در حال حذف" else "بله، حذف شود",
                        vz(12.5, FontWeight.Bold,
                            color = if (canDiscard) Pal.red else Pal.muted),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
