/*
 * Provides the bottom-sheet editor that adds, edits or sells a portfolio holding, the confirmation
 * dialog for deleting one, and the text-field, chip, hint and number helpers they use.
 * MyHoldingEditorSheet copies the holding or prefill held by AppViewModel into local Compose state
 * keyed by an id. It recomputes parsed numbers, validation and the paid preview on every
 * recomposition. On save it hands the result to vm.saveHolding, together with the buy and sell
 * payloads built by buyPriceSaveOf and sellPriceSaveOf. Typed digits pass through InputBox, which
 * folds Persian and Arabic-Indic digits into ASCII before the sheet parses them, while a debounced
 * LaunchedEffect queries Api.symbolSearch as the symbol is typed.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.buyPricePlanOf
import com.lanvinix.marketpulse.net.buyPriceSaveOf
import com.lanvinix.marketpulse.net.netSellRialOf
import com.lanvinix.marketpulse.net.priceFieldText
import com.lanvinix.marketpulse.net.sellPriceSaveOf
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.ToggleSwitch
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.delay
import java.util.Date
import kotlin.math.floor
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.net.BuyPriceSave
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.MyHoldingInput
import com.lanvinix.marketpulse.net.SellDateOp
import com.lanvinix.marketpulse.net.SellInput
import com.lanvinix.marketpulse.net.SellPriceSave
import com.lanvinix.marketpulse.ui.MyHoldingPrefill
import com.lanvinix.marketpulse.net.BuyPricePlan
import com.lanvinix.marketpulse.ui.PrefillPrice
import com.lanvinix.marketpulse.v6.L
import java.math.BigDecimal
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.lanvinix.marketpulse.ui.theme.ltr
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * Shows the sheet only while the view model has a holding to edit or is in new-entry mode. Field
 * text lives in remembered local state until the primary button passes it to vm.saveHolding. While
 * myHoldingsSaving is set, every input and button is disabled, and myHoldingSaveError is shown
 * above the buttons.
 */
@Composable
fun MyHoldingEditorSheet(vm: AppViewModel) {
    val holding = vm.myHoldingEditor
    val isNew = vm.myHoldingEditorIsNew
    // A null holding is valid only in new-entry mode; any other null state means the editor is
    // closed and nothing is drawn.
    if (holding == null && !isNew) return
    val accent = LocalAccent.current
    val context = LocalContext.current
    // Prefill data applies only to a new entry; when an existing holding is being edited, any
    // pending prefill is ignored.
    val prefill = if (holding == null) vm.myHoldingPrefill else null
    // Every remembered field is reset when the edited holding (or the prefill) changes.
    val id = holding?.id ?: ("__new__" + (prefill?.hashCode()?.toString() ?: ""))
    var symbol by remember(id) { mutableStateOf(holding?.symbol ?: prefill?.symbol ?: "") }
    val initialQuantity = remember(id) {
        // Kept as a value so later edits can be detected by comparison; numText turns 150.0 into
        // "150", and a prefill quantity is widened to Double first so it formats the same way.
        holding?.let { numText(it.quantity) } ?: prefill?.quantity?.let { numText(it.toDouble()) } ?: ""
    }
    var quantity by remember(id) { mutableStateOf(initialQuantity) }
    val buyPlan = remember(id) {
        val buyDateMs = holding?.buyDateMs
        // The second argument is true only when the holding has a stored buy date whose Jalali day
        // equals today; a holding without a buy date, or a new entry, passes false. The plan may
        // be null and supplies the starting field text and any folded-in fee.
        buyPricePlanOf(holding, buyDateMs != null && Jalali.jalaliAt(buyDateMs) == Jalali.todayJalali())
    }
    val initialPrice = remember(id) {
        // Plan text wins over the prefill price, which is formatted through priceFieldText; this
        // starting text is the baseline that priceChanged compares against.
        buyPlan?.text ?: prefill?.priceRial?.let { priceFieldText(it) } ?: ""
    }
    var price by remember(id) { mutableStateOf(initialPrice) }
    // Starts on only for an existing holding that is already closed; a new entry always starts
    // open.
    var closed by remember(id) { mutableStateOf(holding != null && holding.closed) }
    // A sell with a fee is shown as the net amount after the fee.
    val initialSellPrice = remember(id) {
        val sp = holding?.sellPrice
        if (holding != null && sp != null) {
            if (holding.sellFeeResolved > 0.0) {
                // When netSellRialOf gives null, the raw stored sell price is shown instead of a
                // net figure.
                netSellRialOf(holding.quantity, sp, holding.sellFeeResolved)?.let { priceFieldText(it) } ?: numText(sp)
            } else numText(sp)
        } else ""
    }
    var sellPrice by remember(id) { mutableStateOf(initialSellPrice) }
    // Defaults to the whole held quantity, so switching an open holding to sold proposes a full
    // sale until the user narrows it.
    var sellQty by remember(id) { mutableStateOf(holding?.let { numText(it.quantity) } ?: "") }
    val sellDateParts = remember(id) {
        // A stored ISO sell date is turned into an epoch and then into a Jalali (year, month, day)
        // triple; if either step gives null, today's Jalali date is used.
        holding?.sellDate?.let { Jalali.epochOfIso(it) }?.let { Jalali.jalaliAt(it) } ?: Jalali.todayJalali()
    }
    var sellYear by remember(id) { mutableStateOf(sellDateParts.first.toString()) }
    var sellMonth by remember(id) { mutableStateOf(sellDateParts.second.toString()) }
    var sellDay by remember(id) { mutableStateOf(sellDateParts.third.toString()) }
    var note by remember(id) { mutableStateOf(holding?.note ?: "") }
    val buyDateParts = remember(id) {
        val ms = holding?.buyDateMs ?: prefill?.buyDateMs
        // Uses the holding's or prefill's buy instant when present. Without one, a prefilled new
        // entry defaults to today. An existing holding or a plain new entry keeps the date fields
        // blank, which the form treats as an unknown date.
        ms?.let { Jalali.jalaliAt(it) } ?: if (holding == null && prefill != null) Jalali.todayJalali() else null
    }
    var buyYear by remember(id) { mutableStateOf(buyDateParts?.first?.toString() ?: "") }
    var buyMonth by remember(id) { mutableStateOf(buyDateParts?.second?.toString() ?: "") }
    var buyDay by remember(id) { mutableStateOf(buyDateParts?.third?.toString() ?: "") }
    var hits by remember(id) { mutableStateOf<List<Api.SymbolHit>>(emptyList()) }
    // True when the symbol came from a holding, a prefill or a tapped search hit; while true the
    // search effect does nothing, and any typing in the symbol field sets it back to false.
    var picked by remember(id) { mutableStateOf(holding != null || prefill != null) }
    // Symbol search, debounced while typing; a new key cancels the previous search.
    LaunchedEffect(symbol, picked) {
        // Picked symbols and queries shorter than two non-space characters clear the hit list
        // without calling the API.
        if (picked || symbol.trim().length < 2) {
            hits = emptyList()
            return@LaunchedEffect
        }
        delay(320)
        // Only the first eight hits are kept, and a failed search just empties the list without
        // any message.
        hits = when (val r = Api.symbolSearch(context, symbol.trim())) {
            is Api.Result.Ok -> r.data.take(8)
            is Api.Result.Err -> emptyList()
        }
    }
    // Read once per recomposition and used to lock every field, chip, toggle and button below
    // while a save runs.
    val saving = vm.myHoldingsSaving
    // The handler is always enabled, so a back press during a save is consumed without closing the
    // sheet.
    BackHandler(true) { if (!saving) vm.closeMyHoldingEditor() }
    // Quantity text that does not parse counts as zero, which canSave then rejects.
    val qtyNum = quantity.toDoubleOrNull() ?: 0.0
    val heldQty = holding?.quantity ?: 0.0
    // Only an existing, still-open holding with a positive quantity gets the sold-quantity field
    // and partial-sell handling.
    val isOpenHolding = holding != null && !holding.closed && heldQty > 0.0
    val soldQty = sellQty.toDoubleOrNull() ?: 0.0
    // The 1e-6 margin stops a sale of the full amount from counting as partial through float
    // noise. With 100 held, selling 40 is partial and leaves 60, while selling 100 is a full
    // close.
    val partialSell = isOpenHolding && soldQty > 0.0 && soldQty < heldQty - 1e-6
    val priceNum = price.toDoubleOrNull() ?: 0.0
    val priceChanged = price.trim() != initialPrice
    val qtyChanged = quantity.trim() != initialQuantity
    // The changed flags compare trimmed text with the starting text, and buyPriceSaveOf uses them
    // with the plan to decide the buy price and fee payload sent on save.
    val buySave = buyPriceSaveOf(buyPlan, holding, priceChanged, qtyChanged, priceNum)
    // The rial price times shares is divided by 10 to get toman. For example, a price of 10000 and
    // 100 shares give 100000; a feePercent of 0.5 adds 500, and the preview shows 100500.
    val buyValue = buySave.buyPrice * qtyNum / 10.0
    // A fixed feeAmount takes precedence over feePercent; with neither, the fee is zero.
    val fee = buySave.feeAmount ?: buySave.feePercent?.let { it * buyValue / 100.0 } ?: 0.0
    val paidToman = buyValue + fee
    // The date counts as empty only when all three parts are blank; a partly filled date is still
    // converted, with missing parts passed as 0, and a null result marks it invalid.
    val buyDateEmpty = buyYear.isBlank() && buyMonth.isBlank() && buyDay.isBlank()
    val buyDateMs = if (buyDateEmpty) null else Jalali.jalaliToEpochMs(
        buyYear.toIntOrNull() ?: 0, buyMonth.toIntOrNull() ?: 0, buyDay.toIntOrNull() ?: 0,
    )
    val buyDateOk = buyDateEmpty || buyDateMs != null
    // When the sale toggle is off this is 0L rather than null, so the sell-date checks below pass;
    // when on, null means the typed sell date does not exist.
    val sellDateMs: Long? = if (closed) Jalali.jalaliToEpochMs(
        sellYear.toIntOrNull() ?: 0, sellMonth.toIntOrNull() ?: 0, sellDay.toIntOrNull() ?: 0,
    ) else 0L
    Box(
        modifier = Modifier.fillMaxSize().background(Pal.scrim).tap {
            // A scrim tap closes the sheet only when symbol, quantity and price are all blank, so
            // a stray tap cannot discard typed data; it is ignored while saving.
            if (!saving && symbol.isBlank() && quantity.isBlank() && price.isBlank()) vm.closeMyHoldingEditor()
        },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // An empty tap handler on the sheet itself keeps taps inside it from reaching the scrim's
        // close handler.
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
            // The title switches between add and edit wording based on isNew, not on whether a
            // prefill is present.
            T(if (isNew) "افزودن سهم" else "ویرایش سهم", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(4.dp))
            T("این سهم فقط در پورتفوی خودتان ثبت می\u200cشود.", vz(10.5, lineHeight = 18.0, color = Pal.muted2))
            if (prefill != null) {
                Spacer(Modifier.height(6.dp))
                // The notice mentions the buy date only when the prefill carried one.
                val prefillText = if (prefill.buyDateMs != null) {
                    tr(
                        "تعداد، قیمت و تاریخ خرید از کارت سیگنال پر شده؛ اگر خرید شما فرق داشت، عدد واقعی خودتان را بنویسید.",
                        "Shares, price and buy date come from the signal card; if your buy was different, enter your real numbers.",
                    )
                } else {
                    tr(
                        "تعداد و قیمت از کارت سیگنال پر شده؛ اگر خرید شما فرق داشت، عدد واقعی خودتان را بنویسید.",
                        "Shares and price come from the signal card; if your buy was different, enter your real numbers.",
                    )
                }
                T(prefillText, vz(10.5, FontWeight.Bold, 18.0, accent))
            }
            Spacer(Modifier.height(14.dp))
            FieldLabel("نماد")
            // Editing the symbol clears picked, so the search effect runs again for the new text.
            InputBox(symbol, { symbol = it; picked = false }, !saving, false, accent)
            if (hits.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)) {
                    for (hit in hits) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .tap {
                                    // Choosing a hit sets picked along with the symbol, so the
                                    // relaunched effect sees picked and returns without searching
                                    // for the chosen name.
                                    symbol = hit.name
                                    picked = true
                                    hits = emptyList()
                                }
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            T(hit.name, vz(12.0, FontWeight.ExtraBold))
                            if (hit.fullName.isNotBlank()) {
                                Spacer(Modifier.width(8.dp))
                                T(hit.fullName, vz(10.0, color = Pal.muted2))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(13.dp))
            FieldLabel("تعداد سهم")
            InputBox(quantity, { newValue -> quantity = newValue }, !saving, true, accent)
            Spacer(Modifier.height(13.dp))
            FieldLabel(tr("قیمت سر به سر (ریال)", "Breakeven price (rial)"))
            InputBox(price, { newValue -> price = newValue }, !saving, true, accent)
            Spacer(Modifier.height(6.dp))
            // The hint's second sentence depends on whether price or quantity differ from their
            // starting text; buyPriceHint decides which wording applies.
            T(
                buyPriceHint(buyPlan, price.trim() != initialPrice, quantity.trim() != initialQuantity),
                vz(9.5, lineHeight = 17.0, color = Pal.muted2),
            )
            // The prefill price hint stays only while the price field still holds the prefilled
            // text; any edit removes it.
            val prefillForHint = if (prefill != null && prefill.priceRial != null && price.trim() == initialPrice) prefill else null
            if (prefillForHint != null) {
                Spacer(Modifier.height(4.dp))
                T(prefillPriceHint(prefillForHint.priceKind), vz(10.0, FontWeight.Bold, 17.0, accent))
            }
            Spacer(Modifier.height(13.dp))
            FieldLabel(tr("تاریخ خرید (شمسی، اختیاری)", "Buy date (Persian calendar, optional)"))
            // Fields run day, month, year, matching the "Day / month / year" hint, with the year
            // box given a little more width.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    InputBox(buyDay, { newValue -> buyDay = newValue }, !saving, true, accent)
                }
                Box(modifier = Modifier.weight(1f)) {
                    InputBox(buyMonth, { newValue -> buyMonth = newValue }, !saving, true, accent)
                }
                Box(modifier = Modifier.weight(1.2f)) {
                    InputBox(buyYear, { newValue -> buyYear = newValue }, !saving, true, accent)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Three states: a blank date explains that today's profit uses yesterday's price, an
            // impossible date is reported as not existing, and a valid one is echoed in full
            // Jalali form.
            val buyDateHint = if (buyDateEmpty) {
                tr(
                    "خالی بماند یعنی تاریخ را نمی\u200cدانید؛ سود و زیان امروز این سهم از قیمت دیروز حساب می\u200cشود.",
                    "Left empty means you do not know the date; today's profit and loss comes from yesterday's price.",
                )
            } else if (buyDateMs == null) {
                tr(
                    "روز / ماه / سال — تاریخی که وارد کردید وجود ندارد",
                    "Day / month / year — this date does not exist",
                )
            } else {
                tr("روز / ماه / سال — ", "Day / month / year — ") + Jalali.full(Date(buyDateMs))
            }
            // The hint turns red only for an impossible date; blank and valid dates use the muted
            // color.
            T(buyDateHint, vz(9.5, FontWeight.Bold, 17.0, if (buyDateOk) Pal.muted2 else Pal.red))
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fills the three buy-date fields with today's Jalali date.
                ModeChip(tr("امروز خریدم", "Bought today"), false, accent) {
                    if (!saving) {
                        val today = Jalali.todayJalali()
                        buyYear = today.first.toString()
                        buyMonth = today.second.toString()
                        buyDay = today.third.toString()
                    }
                }
                // The clear chip appears only once some date part has text.
                if (!buyDateEmpty) {
                    ModeChip(tr("بدون تاریخ", "No date"), false, accent) {
                        if (!saving) {
                            buyYear = ""
                            buyMonth = ""
                            buyDay = ""
                        }
                    }
                }
            }
            Spacer(Modifier.height(15.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    T("این سهم را فروخته\u200cام", vz(12.0, FontWeight.ExtraBold))
                    Spacer(Modifier.height(3.dp))
                    T("کل این موقعیت فروخته\u200cشده حساب می\u200cشود", vz(9.5, color = Pal.muted2))
                }
                // Toggling while a save runs is ignored.
                ToggleSwitch(closed) { if (!saving) closed = !closed }
            }
            if (closed) {
                // For a holding that is already closed, only the sell price and date are editable;
                // the sold-quantity field is offered only for an open one.
                if (isOpenHolding) {
                    Spacer(Modifier.height(11.dp))
                    FieldLabel("تعداد فروخته\u200cشده")
                    InputBox(sellQty, { newValue -> sellQty = newValue }, !saving, true, accent)
                    Spacer(Modifier.height(7.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ModeChip("همه (" + Fa.d(numText(heldQty)) + ")", false, accent) {
                            if (!saving) sellQty = numText(heldQty)
                        }
                        // The half chip uses floor, so 7 held proposes 3; it is hidden below 2
                        // shares, where floor would give 0.
                        if (heldQty >= 2.0) {
                            ModeChip("نصف", false, accent) {
                                if (!saving) sellQty = numText(floor(heldQty / 2.0))
                            }
                        }
                    }
                    // Uses the same 1e-6 margin as partialSell; with 100 held, 100.5 triggers the
                    // warning.
                    if (soldQty > heldQty + 1e-6) {
                        Spacer(Modifier.height(6.dp))
                        T("بیشتر از تعداد این موقعیت است", vz(10.0, FontWeight.Bold, color = Pal.red))
                    } else if (partialSell) {
                        Spacer(Modifier.height(6.dp))
                        T(
                            "فروش پله\u200cای — " + Fa.d(numText(heldQty - soldQty)) +
                                " سهم باقی\u200cمانده در یک ردیف جدا می\u200cماند.",
                            vz(10.0, FontWeight.Bold, color = accent),
                        )
                    }
                }
                Spacer(Modifier.height(11.dp))
                FieldLabel(tr("قیمت خالص فروش (ریال)", "Net sell price (rial)"))
                InputBox(sellPrice, { newValue -> sellPrice = newValue }, !saving, true, accent)
                Spacer(Modifier.height(6.dp))
                T(
                    sellPriceHint(holding, sellPrice.trim() != initialSellPrice),
                    vz(9.5, lineHeight = 17.0, color = Pal.muted2),
                )
                Spacer(Modifier.height(13.dp))
                FieldLabel("تاریخ فروش (شمسی)")
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(modifier = Modifier.weight(1f)) {
                        InputBox(sellDay, { newValue -> sellDay = newValue }, !saving, true, accent)
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        InputBox(sellMonth, { newValue -> sellMonth = newValue }, !saving, true, accent)
                    }
                    Box(modifier = Modifier.weight(1.2f)) {
                        InputBox(sellYear, { newValue -> sellYear = newValue }, !saving, true, accent)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Reached only while closed, so the 0L value never appears here; null means an
                // impossible date.
                T(
                    if (sellDateMs == null) "تاریخی که وارد کردید وجود ندارد"
                    else "روز / ماه / سال — " + Jalali.full(Date(sellDateMs)),
                    vz(9.5, FontWeight.Bold, 17.0, if (sellDateMs == null) Pal.red else Pal.muted2),
                )
                Spacer(Modifier.height(7.dp))
                ModeChip("امروز فروختم", false, accent) {
                    if (!saving) {
                        val today = Jalali.todayJalali()
                        sellYear = today.first.toString()
                        sellMonth = today.second.toString()
                        sellDay = today.third.toString()
                    }
                }
            }
            Spacer(Modifier.height(13.dp))
            FieldLabel("یادداشت (اختیاری)")
            InputBox(note, { newValue -> note = newValue }, !saving, false, accent, 62)
            // The paid preview appears only when price and quantity give a positive total.
            if (paidToman > 0.0) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.inner)
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                ) {
                    Column {
                        PreviewLine("پول داده\u200cشده", Fa.money(paidToman) + " تومان", true)
                    }
                }
            }
            val saveError = vm.myHoldingSaveError
            if (saveError != null) {
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Pal.redBgWeak)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    T(saveError, vz(11.0, FontWeight.Bold, 19.0, Pal.red))
                }
            }
            Spacer(Modifier.height(16.dp))
            // Sell text that does not parse counts as zero and fails the closed-state checks.
            val sellNum = sellPrice.toDoubleOrNull() ?: 0.0
            val sellPriceChanged = sellPrice.trim() != initialSellPrice
            // Rebuilt from the holding, the changed flag and the parsed sell price on each
            // recomposition, and sent only when the toggle is on.
            val sellSave = sellPriceSaveOf(holding, sellPriceChanged, sellNum)
            // While the sale toggle is off, the sell-price, sell-date and sold-quantity clauses
            // all pass. For a closed holding being edited, only the price and date are checked.
            val canSave = !saving && symbol.isNotBlank() &&
                qtyNum > 0.0 && qtyNum.isFinite() &&
                priceNum > 0.0 && priceNum.isFinite() &&
                buyDateOk &&
                (!closed || (sellNum > 0.0 && sellNum.isFinite() && sellDateMs != null)) &&
                (!closed || !isOpenHolding || (soldQty > 0.0 && soldQty <= heldQty + 1e-6))
            if (!canSave && !saving) {
                // Checks run in the same order as canSave so the first failing rule is named; when
                // none of the listed rules fails, the remaining cause is an invalid sell date.
                val reason = when {
                    symbol.isBlank() -> "نماد را بنویسید"
                    !(qtyNum > 0.0 && qtyNum.isFinite()) -> "تعداد سهم را بنویسید"
                    !(priceNum > 0.0 && priceNum.isFinite()) -> "قیمت سر به سر را بنویسید"
                    !buyDateOk -> "تاریخ خرید را کامل کنید یا خالی بگذارید"
                    closed && !(sellNum > 0.0 && sellNum.isFinite()) -> "قیمت فروش را بنویسید"
                    closed && isOpenHolding && soldQty <= 0.0 -> "تعداد فروخته\u200cشده را بنویسید"
                    closed && isOpenHolding && soldQty > heldQty + 1e-6 -> "تعداد فروخته\u200cشده از موجودی بیشتر است"
                    else -> "تاریخ فروش را کامل کنید"
                }
                T("برای فعال شدن دکمه: " + reason, vz(11.5, FontWeight.Bold, 19.0, Pal.redSoft))
                Spacer(Modifier.height(9.dp))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (canSave) accent else Pal.chipOffBg)
                        .tap {
                            if (canSave) {
                                // buyDateMs is recomputed the same way as above. soldQuantity is
                                // sent only for a partial sale, so a full sale sends null, and all
                                // sell fields are null while the toggle is off.
                                vm.saveHolding(
                                    existingId = holding?.id,
                                    symbol = symbol.trim(),
                                    quantity = qtyNum,
                                    buy = buySave,
                                    buyDateMs = if (buyDateEmpty) null else Jalali.jalaliToEpochMs(
                                        buyYear.toIntOrNull() ?: 0, buyMonth.toIntOrNull() ?: 0, buyDay.toIntOrNull() ?: 0,
                                    ),
                                    closed = closed,
                                    soldQuantity = if (closed && partialSell) soldQty else null,
                                    sell = if (closed) sellSave else null,
                                    sellPrice = if (closed) sellNum else null,
                                    sellDateMs = if (closed) sellDateMs else null,
                                    note = note,
                                    prefill = prefill,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label switches to a saving notice while the view model reports a save in
                    // progress.
                    T(
                        if (saving) "در حال ذخیره…" else if (isNew) "ثبت" else "ذخیره",
                        vz(13.0, FontWeight.ExtraBold, color = if (canSave) Pal.ink else Pal.muted2),
                    )
                }
                // Cancel closes the editor unless a save is running; unlike the scrim tap, it
                // closes even when fields hold text.
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.inner)
                        .tap { if (!saving) vm.closeMyHoldingEditor() },
                    contentAlignment = Alignment.Center,
                ) {
                    T("انصراف", vz(12.5, FontWeight.Bold, color = Pal.muted))
                }
            }
        }
    }
}

/**
 * Thin accessors that read or write a MutableState's value; the date-resolving, dismiss and save
 * helpers below read their form fields through them.
 */
private fun symbolText(state: MutableState<String>): String = state.value

private fun quantityText(state: MutableState<String>): String = state.value

private fun priceText(state: MutableState<String>): String = state.value

private fun feeText(state: MutableState<String>): String = state.value

private fun commissionText(state: MutableState<String>): String = state.value

private fun sellEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setSellEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noteText(state: MutableState<String>): String = state.value

private fun buyDayText(state: MutableState<String>): String = state.value

private fun buyMonthText(state: MutableState<String>): String = state.value

private fun buyYearText(state: MutableState<String>): String = state.value

private fun sellDayText(state: MutableState<String>): String = state.value

private fun sellMonthText(state: MutableState<String>): String = state.value

private fun sellYearText(state: MutableState<String>): String = state.value

private fun symbolHits(state: MutableState<List<Api.SymbolHit>>): List<Api.SymbolHit> = state.value

private fun confirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the stored instant when the typed date still matches it; today's date gets the
// current time, any other date its own epoch.
private fun resolveBuyEpochMs(
    cleared: Boolean,
    editing: MyHolding?,
    prefill: MyHoldingPrefill?,
    y: MutableState<String>,
    m: MutableState<String>,
    d: MutableState<String>,
): Long? {
    // A cleared date, or any part that is not a whole number, yields null.
    if (cleared) return null
    val dd = buyDayText(d).toIntOrNull() ?: return null
    val mm = buyMonthText(m).toIntOrNull() ?: return null
    val yy = buyYearText(y).toIntOrNull() ?: return null
    // A typed date that jalaliToEpochMs cannot turn into an epoch also yields null.
    val typed = Jalali.jalaliToEpochMs(yy, mm, dd) ?: return null
    // If the typed day matches the stored buy instant of the holding or prefill, that exact
    // instant is returned instead of the typed date's epoch.
    val existing = editing?.buyDateMs ?: prefill?.buyDateMs
    if (existing != null) {
        val (ey, em, ed) = Jalali.jalaliAt(existing)
        if (ey == yy && em == mm && ed == dd) return existing
    }
    // A typed date equal to today resolves to the current moment; any other date resolves to the
    // epoch jalaliToEpochMs gave for it.
    val (ty, tm, td) = Jalali.todayJalali()
    return if (ty == yy && tm == mm && td == dd) System.currentTimeMillis() else typed
}

// Same rule as the buy date, matched against the holding's stored sell date.
private fun resolveSellEpochMs(
    editing: MyHolding?,
    y: MutableState<String>,
    m: MutableState<String>,
    d: MutableState<String>,
): Long? {
    // Unlike the buy date there is no cleared flag: an incomplete or non-numeric sell date simply
    // yields null.
    val dd = sellDayText(d).toIntOrNull() ?: return null
    val mm = sellMonthText(m).toIntOrNull() ?: return null
    val yy = sellYearText(y).toIntOrNull() ?: return null
    val typed = Jalali.jalaliToEpochMs(yy, mm, dd) ?: return null
    // The stored sell date is an ISO string, so it goes through epochOfIso before its Jalali day
    // is compared.
    val existing = editing?.sellDate?.let { Jalali.epochOfIso(it) }
    if (existing != null) {
        val (ey, em, ed) = Jalali.jalaliAt(existing)
        if (ey == yy && em == mm && ed == dd) return existing
    }
    val (ty, tm, td) = Jalali.todayJalali()
    return if (ty == yy && tm == mm && td == dd) System.currentTimeMillis() else typed
}

// Closes the editor only when nothing has been typed into the main fields.
private fun dismissIfEmpty(
    keepOpen: Boolean,
    viewModel: AppViewModel,
    symbol: MutableState<String>,
    quantity: MutableState<String>,
    price: MutableState<String>,
) {
    // keepOpen blocks closing regardless of field content; otherwise this applies the same
    // all-blank rule as the editor's scrim tap.
    if (!keepOpen && symbolText(symbol).isBlank() && quantityText(quantity).isBlank() && priceText(price).isBlank()) {
        viewModel.closeMyHoldingEditor()
    }
}

/**
 * Sends the form either as a sale of an existing holding or as a full save, depending on sellNow;
 * nothing happens when canSave is false.
 */
private fun saveHolding(
    canSave: Boolean,
    sellNow: Boolean,
    editing: MyHolding?,
    viewModel: AppViewModel,
    sellQty: Double,
    sellPrice: Double,
    sellDateMs: Long?,
    buySave: BuyPriceSave,
    sellSave: SellPriceSave,
    quantity: Double,
    buyDateCleared: Boolean,
    symbol: MutableState<String>,
    note: MutableState<String>,
    prefill: MyHoldingPrefill?,
    buyYear: MutableState<String>,
    buyMonth: MutableState<String>,
    buyDay: MutableState<String>,
    sellAlso: MutableState<Boolean>,
    sellYear: MutableState<String>,
    sellMonth: MutableState<String>,
    sellDay: MutableState<String>,
) {
    if (!canSave) return
    // Selling an existing holding is sent as a sale instead of a save.
    if (sellNow && editing != null) {
        // The sale path sends only quantity, price and date, with the last two SellInput values
        // null; symbol, note and buy fields are not sent.
        viewModel.sellMyHolding(editing.id, SellInput(sellQty, sellPrice, sellDateMs, null, null))
        return
    }
    // The note is trimmed and sent as null when blank. With sellAlso off, the sell price is null,
    // the sell date is SellDateOp.Keep and no fee clear is requested. With it on, a sell date that
    // cannot be resolved still becomes Keep.
    viewModel.saveMyHolding(
        id = editing?.id,
        input = MyHoldingInput(
            symbol = symbolText(symbol).trim(),
            quantity = quantity,
            buyPrice = buySave.buyPrice,
            feePercent = buySave.feePercent,
            feeAmount = buySave.feeAmount,
            note = noteText(note).trim().ifBlank { null },
            buyDateMs = resolveBuyEpochMs(
                cleared = buyDateCleared,
                editing = editing,
                prefill = prefill,
                y = buyYear,
                m = buyMonth,
                d = buyDay,
            ),
            buyDateClear = buyDateCleared,
            sellPrice = if (sellEnabled(sellAlso)) sellSave.sellPrice else null,
            sellDate = resolveSellEpochMs(editing, sellYear, sellMonth, sellDay).let { sellMs ->
                if (sellMs != null && sellEnabled(sellAlso)) SellDateOp.At(sellMs) else SellDateOp.Keep
            },
            sellFeeClear = sellEnabled(sellAlso) && sellSave.clearFee,
        ),
    )
}

// Confirmation dialog for deleting a holding: a scrim with a tappable sheet that offers
// cancel and delete actions.
@Composable
fun MyHoldingDeleteDialog(vm: AppViewModel) {
    // Draws nothing unless the view model holds a holding pending deletion.
    val target = vm.myHoldingPendingDelete ?: return
    // Back, a scrim tap and the cancel button all call cancelDeleteMyHolding; only the delete
    // button confirms.
    BackHandler { vm.cancelDeleteMyHolding() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            .tap { vm.cancelDeleteMyHolding() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(28.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                // swallows taps so they do not reach the scrim behind the sheet
                .tap { }
                .padding(20.dp),
        ) {
            // The title quotes the pending holding's symbol.
            T("حذف «${target.symbol}»؟", vz(14.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(8.dp))
            T(
                "این ردیف از پورتفوی شما پاک می‌شود و برنمی‌گردد.",
                vz(11.5, lineHeight = 20.0, color = Pal.muted),
            )
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.chipFlatOnBg)
                        .tap { vm.cancelDeleteMyHolding() },
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", vz(13.0, FontWeight.ExtraBold, color = Pal.text)) }
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Pal.inner)
                        .tap { vm.confirmDeleteMyHolding() },
                    contentAlignment = Alignment.Center,
                ) { T("حذف", vz(13.0, FontWeight.Bold, color = Pal.red)) }
            }
        }
    }
}

/**
 * Hint under the buy-price field. While the price is untouched, it also mentions the plan's old
 * separate commission that is now folded into the price.
 */
private fun buyPriceHint(
    plan: BuyPricePlan?,
    priceTouched: Boolean,
    qtyTouched: Boolean,
): String {
    val base = L.t(
        "قیمت سر به سر کارگزاری شما، که کارمزد خرید داخلش است.",
        "Your broker's breakeven price, which already includes the buy commission.",
    )
    // Without a plan, with no folded fee, or once the price has been edited, only the base
    // sentence is returned.
    val foldedFee = plan?.foldedFeeToman?.takeIf { !priceTouched } ?: return base
    val fee = Fa.money(foldedFee)
    // When the quantity was changed, the note drops the claim that the paid amount is unchanged,
    // because paidToman scales with the quantity.
    return base + "\n" + if (qtyTouched) {
        L.t(
            "کارمزد جدای قبلی این ردیف (" + fee +
                " تومان) هم داخل همین عدد است.",
            "This row's old separate commission (" + fee + " toman) is inside this number too.",
        )
    } else {
        L.t(
            "کارمزد جدای قبلی این ردیف (" + fee +
                " تومان) هم داخل همین عدد است؛ پول داده‌شده عوض نمی‌شود.",
            "This row's old separate commission (" + fee +
                " toman) is inside this number too; the amount paid does not change.",
        )
    }
}

/**
 * Hint under the sell-price field. For a closed row whose price is untouched, it also mentions the
 * row's old separate sell commission when that is above zero.
 */
fun sellPriceHint(row: MyHolding?, priceTouched: Boolean): String {
    val base = L.t(
        "پولی که بعد از کم شدن کارمزد فروش برای هر سهم به دستتان رسیده؛ کارگزاری نشانش می‌دهد. کارمزد را جدا وارد نکنید.",
        "The money you got per share after the sell commission; your broker shows it. Do not enter the commission separately.",
    )
    // A sell-fee note is added only for a closed row with an untouched price and a resolved sell
    // fee above zero; an open row or a new entry gets the base text.
    val sellFee = row?.takeIf { it.closed && !priceTouched }?.sellFeeResolved?.takeIf { it > 0.0 }
    return if (sellFee == null) {
        base
    } else {
        base + "\n" + L.t(
            "کارمزد فروش جدای قبلی این ردیف (" + Fa.money(sellFee) + " تومان) از همین عدد کم شده؛ پول برگشتی عوض نمی‌شود.",
            "This row's old separate sell commission (" + Fa.money(sellFee) + " toman) is already taken out of this number; the money received does not change.",
        )
    }
}

/**
 * Picks the note matching where the prefilled price came from, a board price without commission or
 * the manager's breakeven price; both ask for the user's own breakeven price.
 */
private fun prefillPriceHint(kind: PrefillPrice): String = when (kind) {
    PrefillPrice.Board -> L.t(
        "این عدد قیمت تابلو است و کارمزد ندارد؛ قیمت سر به سر کارگزاری خودتان را بنویسید.",
        "This is the board price, without commission. Enter your broker's breakeven price.",
    )
    PrefillPrice.ManagerBuy -> L.t(
        "این عدد قیمت سر به سر مدیر است؛ قیمت سر به سر کارگزاری خودتان را بنویسید.",
        "This is the manager's breakeven price. Enter your broker's breakeven price.",
    )
}

/** A real number as a comma-free entry string (drops `.0`; blank for non-finite). */
fun numText(v: Double): String = when {
    // NaN and infinities become an empty field.
    !v.isFinite() -> ""
    // Whole values print without a decimal part, so 150.0 becomes "150". Other values go through
    // BigDecimal of their shortest string, so 12.50 becomes "12.5" and 1.0E-5 prints as "0.00001"
    // rather than in exponent form.
    v == v.toLong().toDouble() -> v.toLong().toString()
    else -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
}

/**
 * Draws a muted bold label followed by a 7dp gap, so the input placed right after it sits at a
 * fixed distance.
 */
@Composable fun FieldLabel(text: String) {
    T(text, vz(
        size = 11.0,
        weight = FontWeight.Bold,
        color = Pal.muted
    ))
    Spacer(Modifier.height(7.dp))
}

/** Snapshot of the amount field, the conversion mode and the rate inputs. */
private data class Snap(val amount: String, val mode: Int, val rate1: String, val customRate: String)

/** Splits "USDT=45 IRR" -> Pair("USDT=", "45 IRR"); falls back to (fallback, whole). */
private fun splitPair(pair: String, fallback: String): Pair<String, String> {
    /**
     * Only the first '=' splits, and it stays with the left half. Without one, "45 IRR" with
     * fallback "USDT=" gives ("USDT=", "45 IRR").
     */
    val eq = pair.indexOf('=')
    return if (eq >= 0) pair.substring(0, eq + 1) to pair.substring(eq + 1) else fallback to pair
}

/** Display token for the other currency half ("USD" for "USDT", "BNB" for "BNB/ETH"). */
private fun otherTokenLabel(other: String): String = when (other) {
    "BNB/ETH" -> "BNB"
    "USDT" -> "USD"
    else -> other
}

/** Token symbol of a currency label: drops a leading '=', trims and upper-cases it. */
private fun tokenOf(tokenLabel: String): String = tokenLabel.removePrefix("=").trim().uppercase()

/** Upper-cased amount text with leading zeros, dots and spaces trimmed off. */
private fun amountCurrency(amountStr: String): String =
    amountStr.trim().trimStart('0', '.', ' ').trim().uppercase()

/**
 * Formats a number for display: the number of decimals depends on its magnitude,
 * and values from 10,000 up get comma grouping unless [monospace] is set.
 * Returns "—" for null, NaN or infinite values.
 */
private fun fmt(v: Double?, monospace: Boolean = false): String {
    // Null, NaN and infinities all return the dash before any formatting.
    if (v == null || v.isNaN() || v.isInfinite()) return "—"
    val abs = abs(v)
    // The decimal count falls as magnitude grows, judged on the absolute value so negatives format
    // like positives. With HALF_UP rounding, 0.00005 gives "0.00005", 0.5 gives "0.5", 12.5 gives
    // "12.50" and 2500.25 gives "2500.3".
    val pattern = when {
        abs == 0.0 -> "0"
        abs < 0.0001 -> "0.#####"
        abs < 1 -> "0.##"
        abs < 100 -> "0.00"
        abs < 10000 -> "0.0"
        else -> "0"
    }
    // Locale.US + US symbols: stable comma thousands (fa-IR would emit Arabic/Persian separators).
    val nf = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply {
        roundingMode = RoundingMode.HALF_UP
        if (!monospace && abs >= 10000) isGroupingUsed = true
    }
    return nf.format(v)
}

/** Normalizes a typed amount: removes commas, trims spaces and allows only one decimal point. */
private fun cleanAmount(s: String): String {
    // Commas are dropped first; the first '.' is kept and later ones removed, so "1,234.5.6"
    // becomes "1234.56".
    val t = s.replace(",", "").trim()
    val first = t.indexOf('.')
    return if (first < 0) t else t.substring(0, first + 1) + t.substring(first + 1).replace(".", "")
}

/**
 * Rounded input field. With [numeric] set it uses the number keyboard and a
 * left-to-right text style, and typed text goes through [normalizeNumeric].
 * Fields up to 48dp high are single-line. [onDone] handles the Done and Next
 * IME actions.
 */
@Composable
fun InputBox(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    numeric: Boolean,
    color: Color,
    size: Int = 48,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null
) {
    // size is the minimum height in dp; the default 48 also makes the field single-line, while a
    // larger value such as the note's 62 allows wrapping.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = size.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.input)
            .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
            .padding(12.dp, 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Numeric fields use a left-to-right style.
        val style = if (numeric) ltr(vz(13.0, FontWeight.Bold))
                    else vz(12.5, FontWeight.Bold)
        // For numeric fields, every change, pasted text included, passes through normalizeNumeric
        // before reaching onChange, so the caller receives only digits and at most one dot.
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                onChange(if (numeric) normalizeNumeric(raw) else raw)
            },
            enabled = enabled,
            textStyle = style,
            singleLine = size <= 48,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                imeAction = imeAction
            ),
            keyboardActions = if (onDone == null) KeyboardActions.Default
                              else KeyboardActions(onDone = { onDone() }, onNext = { onDone() }),
            modifier = modifier.fillMaxWidth(),
            cursorBrush = SolidColor(color)
        )
    }
}

/**
 * Maps Persian and Arabic-Indic digits to ASCII and keeps only digits (at most
 * 18 characters) and one '.', prefixing a leading '.' with "0".
 */
private fun normalizeNumeric(raw: String): String = buildString {
    // For example, "۱۲٫۵" becomes "12.5", ".5" becomes "0.5" and "1.2.3" becomes "1.23". Commas,
    // spaces and minus signs are dropped, so the output never contains a sign.
    for (ch in raw) {
        val mapped = when (ch) {
            in '۰'..'۹' -> ch - 1728      // U+06F0.. (Persian) -> 0..9
            in '٠'..'٩' -> ch - 1584      // U+0660.. (Arabic)  -> 0..9
            '\u066B', '.' -> '.'          // Arabic decimal separator or '.'
            else -> ch
        }
        // The cap counts every character already built, including the dot and an added leading
        // zero, so digits past 18 characters are dropped.
        if (mapped.isDigit() && length < 18) append(mapped)
        else if (mapped == '.' && !any { it == '.' }) {
            if (isEmpty()) append('0')
            append('.')
        }
    }
}

/** Avg-cost override: optional, decimal. Same digit normalization as InputBox. */
@Composable
private fun CostBox(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    InputBox(value, onChange, enabled = true, numeric = true, color = Pal.text, size = 44, modifier = modifier)

/**
 * Parses a user amount robustly for par storage: tolerates commas/spaces, Persian
 * digits, surrounding currency labels and free text ("45 IRR", "۱۲۳", "$12") by
 * extracting the first numeric run. Returns null if no positive number is found.
 */
private fun parseAmount(s: String): Double? {
    // Leading zeros and spaces are stripped first, so "0" or "000" return null here, while "0.5"
    // continues as ".5" and still parses to 0.5.
    val x = s.trim().trimStart('0', ' ').trim()
    if (x.isEmpty()) return null
    // Normalize Persian(۰-۹)/Arabic(٠-٩) digits and dot variants to ASCII and
    // drop whitespace.
    val ascii = x.map {
        when (it) {
            in '۰'..'۹' -> it - 0x6F0 + '0'.code
            in '٠'..'٩' -> it - 0x660 + '0'.code
            '٫', '،', '．' -> '.'
            else -> it
        }
    }.joinToString("")
        .replace('\u00A0', ' ')
        .replace(Regex("""\s+"""), "")
        // Remove thousands commas only: "1,200.5" becomes 1200.5, not 1.
        .replace(Regex("""(?<=\d),(?=\d{3}(?:\D|$))"""), "")
    // The first run of digits with at most one dot is taken. Characters before it are skipped, so
    // "$12" gives 12, and the first other character after it ends the run, so "12,5" (a comma not
    // followed by three digits) gives 12.
    var seenDecimalPoint = false
    val run = buildString {
        for (c in ascii) when {
            c.isDigit() -> append(c)
            c == '.' && !seenDecimalPoint -> {
                seenDecimalPoint = true
                append(c)
            }
            isNotEmpty() -> return@buildString  // stop at the next token once the amount begins
        }
    }
    // A run of just "." fails to parse and a zero value is rejected, both giving null.
    return run.toDoubleOrNull()?.takeIf { it > 0 }
}

/** Formats a par value as a plain decimal string without trailing zeros. */
private fun formatPar(dbl: Double): String =
    BigDecimal.valueOf(dbl).stripTrailingZeros().toPlainString()

// Pill-shaped toggle chip; filled with the given color while selected.
@Composable fun ModeChip(text: String, selected: Boolean, color: Color, onTap: () -> Unit) {
    // The chips in this editor all pass selected = false, so they use the off colors and act as
    // one-shot buttons.
    val bg = if (selected) color else Pal.chipOffBg
    Box(Modifier.clip(RoundedCornerShape(99.dp)).background(bg).tap(onClick = onTap).padding(horizontal = 15.dp, vertical = 9.dp)) {
        T(text, vz(11.5, FontWeight.ExtraBold, color = if (selected) Pal.ink else Pal.chipOffFg))
    }
}

// Label on the left, value on the right; bold makes the value larger and brighter.
@Composable private fun PreviewLine(k: String, v: String, bold: Boolean = false) {
    // The weighted spacer pushes the value to the far edge of the row, away from the label.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(k, vz(10.5, FontWeight.Bold, color = Pal.muted2))
        Spacer(Modifier.weight(1f))
        T(v, vz(if (bold) 12.5 else 11.5, FontWeight.ExtraBold, color = if (bold) Pal.text else Pal.body))
    }
}
