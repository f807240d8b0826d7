/*
 * Composes every modal layer in one place: the subscriptions screen, the sheets, the dialogs, the
 * lightbox and video overlays, and the server-driven page. Only the subscriptions screen and the
 * server page are gated here. The other calls run on every recomposition with no check, so any
 * decision to show them is made inside those composables.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.BasketSettingsSheet
import com.lanvinix.marketpulse.ui.screens.BasketSmsOffDialog
import com.lanvinix.marketpulse.ui.screens.BatchDiscardDialog
import com.lanvinix.marketpulse.ui.screens.BatchSmsDialog
import com.lanvinix.marketpulse.ui.screens.CapitalSheet
import com.lanvinix.marketpulse.ui.screens.LightboxOverlay
import com.lanvinix.marketpulse.ui.screens.ManageSheet
import com.lanvinix.marketpulse.ui.screens.MyHoldingDeleteDialog
import com.lanvinix.marketpulse.ui.screens.MyHoldingEditorSheet
import com.lanvinix.marketpulse.ui.screens.MyHoldingImportScreen
import com.lanvinix.marketpulse.ui.screens.NotifyOffDialog
import com.lanvinix.marketpulse.ui.screens.PublishSheet
import com.lanvinix.marketpulse.ui.screens.SellHoldingSheet
import com.lanvinix.marketpulse.ui.screens.ServerPageScreen
import com.lanvinix.marketpulse.ui.screens.SubscriptionsScreen
import com.lanvinix.marketpulse.ui.screens.SupportSheet
import com.lanvinix.marketpulse.ui.screens.TelegramBotSheet
import com.lanvinix.marketpulse.ui.screens.TelegramNudgeDialog
import com.lanvinix.marketpulse.ui.screens.TermsSheet
import com.lanvinix.marketpulse.ui.screens.VideoPlayerOverlay

@Composable
internal fun SheetsContent(vm: AppViewModel) {
    // The subscriptions screen stays out of composition entirely while vm.subscriptionsOpen is
    // false, so it keeps no composition state between openings.
    if (vm.subscriptionsOpen) SubscriptionsScreen(vm)
    PublishSheet(vm)
    ManageSheet(vm)
    LightboxOverlay(vm)
    VideoPlayerOverlay(vm)
    SupportSheet(vm)
    CapitalSheet(vm)
    TermsSheet(vm)
    BasketSettingsSheet(vm)
    BasketSmsOffDialog(vm)
    NotifyOffDialog(vm)
    MyHoldingEditorSheet(vm)
    SellHoldingSheet(vm)
    MyHoldingDeleteDialog(vm)
    MyHoldingImportScreen(vm)
    TelegramBotSheet(vm)
    TelegramNudgeDialog(vm)
    BatchSmsDialog(vm)
    BatchDiscardDialog(vm)
    // Server-driven page, shown while one is open.
    val openId = vm.openPageId
    if (openId != null) ServerPageScreen(vm, openId, vm.openPageTitle)
}
