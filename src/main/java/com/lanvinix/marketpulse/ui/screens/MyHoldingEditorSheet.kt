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

/**
 * Bottom sheet for adding or editing one holding in the user's own portfolio. It renders nothing
 * unless an existing holding is being edited or a new one is being added.
 */
@Composable
fun MyHoldingEditorSheet(vm: AppViewModel) {
    val holding = vm.myHoldingEditor
    val isNew = vm.myHoldingEditorIsNew
    if (holding == null && !isNew) return
    val accent = LocalAccent.current
    val context = LocalContext.current
    // The prefill only applies to a new holding. When editing, the stored holding is the only
    // source of initial values.
    val prefill = if (holding == null) vm.myHoldingPrefill else null
    // Every remembered field is reset when the edited holding (or the prefill) changes.
    val id = holding?.id ?: ("__new__" + (prefill?.hashCode()?.toString() ?: ""))
    var symbol by remember(id) { mutableStateOf(holding?.symbol ?: prefill?.symbol ?: "") }
    val initialQuantity = remember(id) {
        holding?.let { numText(it.quantity) } ?: prefill?.quantity?.let { numText(it) } ?: ""
    }
    var quantity by remember(id) { mutableStateOf(initialQuantity) }
    val buyPlan = remember(id) {
        val buyDateMs = holding?.buyDateMs
        // The second argument is true only when the holding's buy date falls on today's Jalali
        // date. A holding with no buy date passes false.
        buyPricePlanOf(holding, buyDateMs != null && Jalali.jalaliAt(buyDateMs) == Jalali.todayJalali())
    }
    val initialPrice = remember(id) {
        // The buy plan's text wins over the prefilled price. A blank field is the last resort.
        buyPlan?.text ?: prefill?.priceRial?.let { priceFieldText(it) } ?: ""
    }
    var price by remember(id) { mutableStateOf(initialPrice) }
    var closed by remember(id) { mutableStateOf(holding != null && holding.closed) }
    // A sell with a fee is shown as the net amount after the fee.
    val initialSellPrice = remember(id) {
        val sp = holding?.sellPrice
        if (holding != null && sp != null) {
            if (holding.sellFeeResolved > 0.0) {
                // Falls back to the raw stored sell price when netSellRialOf yields null.
                netSellRialOf(holding.quantity, sp, holding.sellFeeResolved)?.let { priceFieldText(it) } ?: numText(sp)
            } else numText(sp)
        } else ""
    }
    var sellPrice by remember(id) { mutableStateOf(initialSellPrice) }
    var sellQty by remember(id) { mutableStateOf(holding?.let { numText(it.quantity) } ?: "") }
    val sellDateParts = remember(id) {
        // The sell date starts at today when the holding has no sell date or epochOfIso yields
        // null for it.
        holding?.sellDate?.let { Jalali.epochOfIso(it) }?.let { Jalali.jalaliAt(it) } ?: Jalali.todayJalali()
    }
    var sellYear by remember(id) { mutableStateOf(sellDateParts.first.toString()) }
    var sellMonth by remember(id) { mutableStateOf(sellDateParts.second.toString()) }
    var sellDay by remember(id) { mutableStateOf(sellDateParts.third.toString()) }
    var note by remember(id) { mutableStateOf(holding?.note ?: "") }
    val buyDateParts = remember(id) {
        val ms = holding?.buyDateMs ?: prefill?.buyDateMs
        // A prefilled new holding without its own date starts at today. An edited holding without
        // a date, or an unprefilled new one, starts blank.
        ms?.let { Jalali.jalaliAt(it) } ?: if (holding == null && prefill != null) Jalali.todayJalali() else null
    }
    var buyYear by remember(id) { mutableStateOf(buyDateParts?.first?.toString() ?: "") }
    var buyMonth by remember(id) { mutableStateOf(buyDateParts?.second?.toString() ?: "") }
    var buyDay by remember(id) { mutableStateOf(buyDateParts?.third?.toString() ?: "") }
    var hits by remember(id) { mutableStateOf<List<Api.SymbolHit>>(emptyList()) }
    // Starts true for an edited or prefilled symbol, so opening the sheet does not trigger a
    // search for a symbol that is already chosen.
    var picked by remember(id) { mutableStateOf(holding != null || prefill != null) }
    // Symbol search, debounced while typing; a new key cancels the previous search.
    LaunchedEffect(symbol, picked) {
        // A picked symbol or fewer than two non-blank characters clears the suggestions without
        // calling the API.
        if (picked || symbol.trim().length < 2) {
            hits = emptyList()
            return@LaunchedEffect
        }
        // Debounce: typing within 320 ms relaunches the effect and cancels this wait, so only the
        // last keystroke searches.
        delay(320)
        // A failed search just shows no suggestions, with no message. At most 8 rows are kept.
        hits = when (val r = Api.symbolSearch(context, symbol.trim())) {
            is Api.Result.Ok -> r.data.take(8)
            is Api.Result.Err -> emptyList()
        }
    }
    val saving = vm.myHoldingsSaving
    // Back is swallowed while a save is in flight, so the sheet cannot close under a running save.
    BackHandler(true) { if (!saving) vm.closeMyHoldingEditor() }
    // Unparsable quantity text counts as 0, which canSave rejects.
    val qtyNum = quantity.toDoubleOrNull() ?: 0.0
    val heldQty = holding?.quantity ?: 0.0
    val isOpenHolding = holding != null && !holding.closed && heldQty > 0.0
    val soldQty = sellQty.toDoubleOrNull() ?: 0.0
    // A sale is partial only below the held quantity minus a 1e-6 tolerance. For example, holding
    // 100 and selling 40 is partial and leaves 60. Selling 99.9999999 counts as the full position.
    val partialSell = isOpenHolding && soldQty > 0.0 && soldQty < heldQty - 1e-6
    val priceNum = price.toDoubleOrNull() ?: 0.0
    // Trimmed text is compared with the initial text, so re-typing the same value does not count
    // as a change for buyPriceSaveOf.
    val priceChanged = price.trim() != initialPrice
    val qtyChanged = quantity.trim() != initialQuantity
    val buySave = buyPriceSaveOf(buyPlan, holding, priceChanged, qtyChanged, priceNum)
    // Price is in rials, and dividing by 10 gives tomans. For example, 100 shares at 25,000 rials
    // is 250,000 tomans.
    val buyValue = buySave.buyPrice * qtyNum / 10.0
    // A fixed fee amount takes priority over a percentage. The percentage applies to the toman
    // value: 0.5% of 250,000 adds 1,250, so 251,250 is paid.
    val fee = buySave.feeAmount ?: buySave.feePercent?.let { it * buyValue / 100.0 } ?: 0.0
    val paidToman = buyValue + fee
    val buyDateEmpty = buyYear.isBlank() && buyMonth.isBlank() && buyDay.isBlank()
    // Blank parts of a partly filled date are passed as 0. A null result means the date does not
    // exist and blocks saving.
    val buyDateMs = if (buyDateEmpty) null else Jalali.jalaliToEpochMs(
        buyYear.toIntOrNull() ?: 0, buyMonth.toIntOrNull() ?: 0, buyDay.toIntOrNull() ?: 0,
    )
    val buyDateOk = buyDateEmpty || buyDateMs != null
    // When the holding is not closed this is 0L rather than null, so null here always means an
    // invalid sell date on a closed holding. The 0L is never saved because sell fields are only
    // sent when closed.
    val sellDateMs: Long? = if (closed) Jalali.jalaliToEpochMs(
        sellYear.toIntOrNull() ?: 0, sellMonth.toIntOrNull() ?: 0, sellDay.toIntOrNull() ?: 0,
    ) else 0L
    Box(
        modifier = Modifier.fillMaxSize().background(Pal.scrim).tap {
            // Tapping outside closes the sheet only while symbol, quantity and price are all
            // blank, so typed data is not lost to a stray tap.
            if (!saving && symbol.isBlank() && quantity.isBlank() && price.isBlank()) vm.closeMyHoldingEditor()
        },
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
            T(if (isNew) "افزودن سهم" else "ویرایش سهم", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(4.dp))
            T("این سهم فقط در پورتفوی خودتان ثبت می\u200cشود.", vz(10.5, lineHeight = 18.0, color = Pal.muted2))
            if (prefill != null) {
                Spacer(Modifier.height(6.dp))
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
            // Editing the symbol by hand unpicks it, which restarts the search.
            InputBox(symbol, { symbol = it; picked = false }, !saving, false, accent)
            if (hits.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)) {
                    for (hit in hits) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .tap {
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
            T(
                buyPriceHint(buyPlan, price.trim() != initialPrice, quantity.trim() != initialQuantity),
                vz(9.5, lineHeight = 17.0, color = Pal.muted2),
            )
            // The prefill price hint stays visible only while the price field still holds the
            // prefilled text.
            val prefillForHint = if (prefill != null && prefill.priceRial != null && price.trim() == initialPrice) prefill else null
            if (prefillForHint != null) {
                Spacer(Modifier.height(4.dp))
                T(prefillPriceHint(prefillForHint.priceKind), vz(10.0, FontWeight.Bold, 17.0, accent))
            }
            Spacer(Modifier.height(13.dp))
            FieldLabel(tr("تاریخ خرید (شمسی، اختیاری)", "Buy date (Persian calendar, optional)"))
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
            T(buyDateHint, vz(9.5, FontWeight.Bold, 17.0, if (buyDateOk) Pal.muted2 else Pal.red))
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This overwrites all three buy date fields, including ones the user already
                // typed.
                ModeChip(tr("امروز خریدم", "Bought today"), false, accent) {
                    if (!saving) {
                        val today = Jalali.todayJalali()
                        buyYear = today.first.toString()
                        buyMonth = today.second.toString()
                        buyDay = today.third.toString()
                    }
                }
                // Offered only when at least one buy date field is filled, since clearing an empty
                // date does nothing.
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
                ToggleSwitch(closed) { if (!saving) closed = !closed }
            }
            if (closed) {
                // The sold-quantity input appears only for an open holding with a positive
                // quantity. For an already closed holding, sellQty is not validated or saved.
                if (isOpenHolding) {
                    Spacer(Modifier.height(11.dp))
                    FieldLabel("تعداد فروخته\u200cشده")
                    InputBox(sellQty, { newValue -> sellQty = newValue }, !saving, true, accent)
                    Spacer(Modifier.height(7.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ModeChip("همه (" + Fa.d(numText(heldQty)) + ")", false, accent) {
                            if (!saving) sellQty = numText(heldQty)
                        }
                        // Shown only from 2 shares up, so the floored half is at least 1.
                        if (heldQty >= 2.0) {
                            ModeChip("نصف", false, accent) {
                                // Half is rounded down to whole shares: 7 held gives 3.
                                if (!saving) sellQty = numText(floor(heldQty / 2.0))
                            }
                        }
                    }
                    // This is the same 1e-6 tolerance as partialSell. Selling more than the held
                    // quantity is flagged here and also blocks canSave.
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
            val sellNum = sellPrice.toDoubleOrNull() ?: 0.0
            val sellPriceChanged = sellPrice.trim() != initialSellPrice
            val sellSave = sellPriceSaveOf(holding, sellPriceChanged, sellNum)
            // Sell price and sell date are required only when the holding is marked sold. Sold
            // quantity is checked only for an open holding.
            val canSave = !saving && symbol.isNotBlank() &&
                qtyNum > 0.0 && qtyNum.isFinite() &&
                priceNum > 0.0 && priceNum.isFinite() &&
                buyDateOk &&
                (!closed || (sellNum > 0.0 && sellNum.isFinite() && sellDateMs != null)) &&
                (!closed || !isOpenHolding || (soldQty > 0.0 && soldQty <= heldQty + 1e-6))
            if (!canSave && !saving) {
                // Checks run in the same order as canSave, so the first failing condition is the
                // one named. The else branch is reached only by an invalid sell date on a closed
                // holding.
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
                            // The tap handler runs even when the button looks disabled, so the
                            // save is gated here.
                            if (canSave) {
                                // A full sale passes soldQuantity as null, and only a partial sale
                                // sends the count. Sell fields are null for a holding that is not
                                // closed. The buy date is recomputed with the same rule as
                                // buyDateMs above.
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
                    T(
                        if (saving) "در حال ذخیره…" else if (isNew) "ثبت" else "ذخیره",
                        vz(13.0, FontWeight.ExtraBold, color = if (canSave) Pal.ink else Pal.muted2),
                    )
                }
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
