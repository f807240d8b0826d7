package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.ImportChoice
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.ImportRow
import com.lanvinix.marketpulse.ui.ImportRowStatus
import com.lanvinix.marketpulse.ui.MyHoldingImport
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.tr

/**
 * Sheet of the Dara import («افزودن از اکسل سامانه دارا»): the three guide steps and the file
 * picker, then the review of the file's rows (symbol, add or skip, breakeven price, optional buy
 * date) and the save. Visibility and every value come from [AppViewModel.myImport].
 */
@Composable
fun MyHoldingImportScreen(vm: AppViewModel) {
    val imp = vm.myImport
    if (!imp.open) return
    val accent = LocalAccent.current
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imp.onPicked(context, uri)
    }
    // Back and a tap outside only hide the sheet; the review and a running save stay.
    BackHandler(true) { imp.hide() }
    Box(
        modifier = Modifier.fillMaxSize().background(Pal.scrim).tap { imp.hide() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .imePadding()
                .tap { }
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            T(tr("افزودن از اکسل سامانه دارا", "Add from the Dara Excel file"), vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(12.dp))
            if (imp.stage == MyHoldingImport.Stage.Review) {
                ImportReview(imp, accent)
            } else {
                ImportStep(1, accent) {
                    GuideLinkItem(accent, context)()
                    Spacer(Modifier.height(6.dp))
                    MyHoldingImportScreenSignInContent()
                }
                ImportStep(2, accent) { MyHoldingImportScreenTapReportContent() }
                ImportStep(3, accent) { MyHoldingImportScreenPickFileContent() }
                imp.readError?.let { err ->
                    Spacer(Modifier.height(4.dp))
                    Notice(err, Pal.red, Pal.redBgWeak)
                }
                Spacer(Modifier.height(14.dp))
                val reading = imp.stage == MyHoldingImport.Stage.Reading
                ImportButton(
                    if (reading) tr("در حال خواندن فایل…", "Reading the file…")
                    else tr("انتخاب فایل اکسل", "Pick the Excel file"),
                    accent, !reading,
                ) { picker.launch("*/*") }
            }
            Spacer(Modifier.height(10.dp))
            ImportButton(tr("انصراف", "Cancel"), Pal.inner, !imp.saving) { imp.cancel() }
        }
    }
}

/** The review: board state, one card per file row, the blocker or progress, and the save. */
@Composable
private fun ImportReview(imp: MyHoldingImport, accent: Color) {
    T(
        (imp.fileName ?: tr("فایل دارا", "Dara file")) + " — " + Fa.d(imp.rows.size) + tr(" نماد", " symbol(s)"),
        vz(11.0, FontWeight.Bold, color = Pal.muted2),
    )
    Spacer(Modifier.height(10.dp))
    imp.boardError?.let { err ->
        Notice(err, Pal.red, Pal.redBgWeak)
        Spacer(Modifier.height(8.dp))
        ModeChip(tr("تلاش دوباره", "Try again"), false, accent) { imp.loadBoard() }
        Spacer(Modifier.height(10.dp))
    }
    for (row in imp.rows) key(row) {
        ImportRowCard(imp, row, accent)
        Spacer(Modifier.height(8.dp))
    }
    imp.saveSummary?.let { Notice(it, Pal.red, Pal.redBgWeak); Spacer(Modifier.height(8.dp)) }
    val blocker = imp.blocker()
    if (imp.saving) {
        T(
            tr("در حال ثبت ", "Saving ") + Fa.d(imp.saveDone) + tr(" از ", " of ") + Fa.d(imp.saveTotal),
            vz(11.0, FontWeight.Bold, color = accent),
        )
    } else if (blocker != null) {
        T(blocker, vz(11.0, FontWeight.Bold, 19.0, Pal.redSoft))
    }
    Spacer(Modifier.height(12.dp))
    ImportButton(
        tr("ثبت ", "Add ") + Fa.d(imp.pending().size) + tr(" نماد در «خرید من»", " symbol(s) to «My holdings»"),
        accent, blocker == null && !imp.saving,
    ) { imp.save() }
    // Going back is refused by the model once a row was added or while saving.
    if (!imp.saving && imp.rows.none { it.done }) {
        Spacer(Modifier.height(10.dp))
        ImportButton(tr("انتخاب فایل دیگر", "Pick another file"), Pal.inner, true) { imp.backToGuide() }
    }
}

/** One file row: symbol and its match on the board, the add/skip choice, price and date. */
@Composable
private fun ImportRowCard(imp: MyHoldingImport, row: ImportRow, accent: Color) {
    val locked = row.done || imp.saving
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(row.line.fileSymbol, vz(13.0, FontWeight.ExtraBold), Modifier.weight(1f))
            T(Fa.d(numText(row.line.quantity)) + tr(" سهم", " shares"), vz(11.5, FontWeight.Bold, color = Pal.body))
        }
        if (row.line.company.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            T(row.line.company, vz(10.0, color = Pal.muted2))
        }
        Spacer(Modifier.height(6.dp))
        val resolved = row.resolved
        val board = imp.board
        if (resolved != null) {
            T("✓ " + resolved.name + if (resolved.fullName.isNotBlank()) " — " + resolved.fullName else "",
                vz(10.5, FontWeight.Bold, color = Pal.green))
        } else if (board != null) {
            T(tr("این نماد در بازار پیدا نشد", "This symbol is not on the market board"),
                vz(10.5, FontWeight.Bold, color = Pal.red))
            if (!locked) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (s in board.suggest(row.symbolText, row.line.company)) {
                        ModeChip(s.name, false, accent) { imp.setSymbol(row, s.name) }
                    }
                    ModeChip(tr("نوشتن نماد", "Type the symbol"), row.fixing, accent) { row.fixing = !row.fixing }
                }
            }
        }
        if (row.fixing && !locked) {
            Spacer(Modifier.height(6.dp))
            InputBox(row.symbolText, { imp.setSymbol(row, it) }, true, false, accent)
        }
        val existing = imp.existingQty(row)
        if (existing > 0.0) {
            Spacer(Modifier.height(4.dp))
            T(tr("از این نماد ", "You already hold ") + Fa.d(numText(existing)) + tr(" سهم در «خرید من» دارید", " shares of it in «My holdings»"),
                vz(10.0, FontWeight.Bold, color = Pal.muted))
        }
        val choice = imp.choiceOf(row)
        if (!row.done) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModeChip(tr("ثبت شود", "Add"), choice == ImportChoice.Add, accent) {
                    if (!locked) row.choice = ImportChoice.Add
                }
                ModeChip(tr("ثبت نشود", "Skip"), choice == ImportChoice.Skip, accent) {
                    if (!locked) row.choice = ImportChoice.Skip
                }
            }
        }
        if (choice == ImportChoice.Add && !row.done) {
            Spacer(Modifier.height(10.dp))
            FieldLabel(tr("قیمت سر به سر (ریال)", "Breakeven price (rial)"))
            InputBox(row.priceText, { if (!locked) row.priceText = it }, !locked, true, accent)
            Spacer(Modifier.height(8.dp))
            if (!row.dateOpen) {
                ModeChip(tr("تاریخ خرید (اختیاری)", "Buy date (optional)"), false, accent) { row.dateOpen = true }
            } else {
                FieldLabel(tr("تاریخ خرید (شمسی، اختیاری)", "Buy date (Persian calendar, optional)"))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { InputBox(row.dD, { row.dD = it }, !locked, true, accent) }
                    Box(Modifier.weight(1f)) { InputBox(row.dM, { row.dM = it }, !locked, true, accent) }
                    Box(Modifier.weight(1.2f)) { InputBox(row.dY, { row.dY = it }, !locked, true, accent) }
                }
            }
            if (imp.duplicateOf(row)) {
                Spacer(Modifier.height(6.dp))
                T(tr("این نماد دو بار انتخاب شده", "This symbol is selected twice"), vz(10.0, FontWeight.Bold, color = Pal.red))
            }
        }
        when (val st = row.status) {
            is ImportRowStatus.Done -> {
                Spacer(Modifier.height(6.dp))
                T(tr("ثبت شد", "Added"), vz(10.5, FontWeight.ExtraBold, color = Pal.green))
            }
            is ImportRowStatus.Failed -> {
                Spacer(Modifier.height(6.dp))
                T(st.message, vz(10.0, FontWeight.Bold, 18.0, Pal.red))
            }
            ImportRowStatus.Saving -> {
                Spacer(Modifier.height(6.dp))
                T(tr("در حال ثبت…", "Saving…"), vz(10.0, FontWeight.Bold, color = Pal.muted2))
            }
            ImportRowStatus.Idle -> Unit
        }
    }
}

/** A numbered guide step. */
@Composable
private fun ImportStep(n: Int, accent: Color, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        T(Fa.d(n), vz(14.0, FontWeight.ExtraBold, color = accent))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun ImportButton(text: String, bg: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) bg else Pal.chipOffBg)
            .tap(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        T(text, vz(13.0, FontWeight.ExtraBold, color = if (!enabled) Pal.muted2 else if (bg == Pal.inner) Pal.muted else Pal.ink))
    }
}
