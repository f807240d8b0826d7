package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.screens.EntryRangeBlock
import com.lanvinix.marketpulse.ui.screens.SheetRoute
import com.lanvinix.marketpulse.ui.screens.StopTargetBlock
import com.lanvinix.marketpulse.ui.screens.TodayPriceRow
import com.lanvinix.marketpulse.ui.screens.YourShareBlock
import com.lanvinix.marketpulse.ui.screens.pnlBasisOf
import com.lanvinix.marketpulse.ui.screens.priceBasisOf
import com.lanvinix.marketpulse.ui.screens.todayPriceRial
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.chats.basketShort
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.abs

private const val CASH_ROW = "__cash__"

private const val ROW_ANIM_MS = 220

/** Corner radius of each holding box. */
private val BOX_RADIUS = 14.dp
private val BOX_PAD_H  = 12.dp
private val BOX_PAD_V  = 10.dp
private val BOX_GAP    = 6.dp
private val CHIP_GAP   = 6.dp
private val CHIP_PAD_H = 7.dp
private val CHIP_PAD_V = 2.dp
private val CHIP_ICON  = 11.dp
private val CHIP_ICON_GAP = 3.dp
private val GROUP_GAP  = 10.dp
private val MORE_SIZE  = 28.dp
private val MORE_GAP   = 2.dp
private val BOX_BORDER = 1.dp
/** Rounding headroom kept off the measured available width. */
private val FIT_SLACK  = 4.dp

// ── Holding box (basket) ───────────────────────────────────────────────
//
// Each holding row carries a symbol, chips and the P/L %, plus a breakeven
// line that is shown in full, shortened, or moved below depending on the
// measured width available.

/** Copies the style with its text direction resolved from the content. */
fun TextStyle.byContent(): TextStyle = copy(textDirection = TextDirection.Content)

/**
 * Weight as % of basket, rounded to one decimal and shown as an integer
 * when whole.
 */
private fun weightText(p: Double): String {
  // Rounds to one decimal, e.g. 12.34 → 123.4 → 123 → 12.3, while 5.0 prints as "5".
  val r = (kotlin.math.round(p * 10) / 10.0)
  val n = if (r == kotlin.math.floor(r)) r.toInt().toString() else r.toString()
  return L.t("$n% از سبد", "$n% of basket")
}

/** Breakeven line: the buy price in rial, in a full and a short form. */
private fun beFull(rial: Double) = L.t("قیمت سر به سر: ${Fa.breakeven(rial)} ریال", "Breakeven: ${Fa.breakeven(rial)} rial")
private fun beShort(rial: Double) = L.t("ق: ${Fa.breakeven(rial)}", "BE: ${Fa.breakeven(rial)}")

// ── Width measurement ───────────────────────────────────────────────────
// Each row's content is measured against the available width to decide how
// the breakeven line is shown.

private fun chipsOf(vm: AppViewModel, it: FeedItem): List<Chip> = buildList {
  it.weightPercent?.let { add(Chip.Weight(weightText(it))) }
  if (it.isInvalidated) add(Chip.Invalid(L.t("باطل شد", "Invalidated")))
  if (vm.basketLabelOf(it) == null) add(Chip.NoBasket(L.t("بدون سبد", "No basket")))
  if (it.blockedAmountToman != null) add(Chip.Blocked(L.t("بلوکه", "Blocked")))
}

private fun chipStyle(c: Color) = vz(10.0, weight = FontWeight.Bold, color = c).byContent()
/** Muted breakeven style, direction taken from the content. */
private fun beStyle() = vz(11.0, weight = FontWeight.Medium, color = Pal.muted).byContent()
/** P/L% — muted when absent, else extra-bold, sign-tinted and LTR. */
private fun plStyle(pct: Double?) = if (pct == null)
  vz(13.0, color = Pal.muted3)
else
  vz(14.0, weight = FontWeight.ExtraBold, color = Pal.sign(pct)).ltr()
/** Symbol — 14 extra-bold. */
private fun symbolStyle() = vz(14.0, weight = FontWeight.ExtraBold)

/** P/L text as a percent, or a dash when there is none. */
private fun plText(pct: Double?): String = pct?.let { Fa.pcSite(it / 100.0) } ?: "—"

/**
 * Digits are made Latin and the text is measured on one unwrapped line, so the width is the full
 * run length.
 */
private fun TextMeasurer.widthDp(text: String, style: TextStyle, density: Density): Dp =
  with(density) { measure(AnnotatedString(latinDigits(text)), style, softWrap = false, maxLines = 1).size.width.toDp() }

/**
 * Resolve every holding's row layout at the reactive [inner] width: measure each
 * row's symbol + chips + BE text + widest % + the ⋯, then pick each row's BE
 * fit. The budget excludes the % and ⋯ slots so they never shrink.
 */
private fun planRows(vm: AppViewModel, items: List<FeedItem>, inner: Dp, measurer: TextMeasurer, density: Density): RowPlan {
  // Widest % across the rows.
  var maxDig = 0.dp
  // Measure every row's P/L first so all rows reserve the same % slot and the column lines up; an
  // empty list leaves it at zero.
  items.forEach {
    val pct = vm.openPercent(it)
    maxDig = maxOf(maxDig, measurer.widthDp(plText(pct), plStyle(pct), density))
  }
  // The ⋯ slot is only reserved for publishers; otherwise its width goes to the breakeven line.
  val moreW = if (vm.isPublisher) MORE_GAP + MORE_SIZE else 0.dp
  // Keyed by item id, so a repeated id keeps only the last row's fit.
  val fits = HashMap<String, BeFit>()
  for (it in items) {
    var rowW = measurer.widthDp(it.symbol, symbolStyle(), density)
    for (c in chipsOf(vm, it)) {
      // Each chip adds its leading gap, padding on both sides and its text width; only Blocked
      // also carries an icon and its gap.
      rowW += (CHIP_GAP + CHIP_PAD_H * 2) + measurer.widthDp(c.text, chipStyle(Pal.pillFg), density)
      if (c is Chip.Blocked) rowW += CHIP_ICON + CHIP_ICON_GAP
    }
    // Strip the symbol + chips out; the ⋯ and the % each keep a fixed
    // trailing slot, so only the breakeven line adapts.
    val bePool = inner - rowW - GROUP_GAP * 2 - maxDig - moreW - FIT_SLACK
    // A missing or non-positive buy price has no breakeven text, so the row counts as Full with
    // nothing to fit.
    val price = it.buyPriceRial?.takeIf { rial -> rial > 0.0 }
    fits[it.id] = when {
      price == null                                                   -> BeFit.Full
      // Full is tried first, then Short, else Below. The pool can go negative on narrow rows,
      // which always ends in Below.
      measurer.widthDp(beFull(price), beStyle(), density) <= bePool  -> BeFit.Full
      measurer.widthDp(beShort(price), beStyle(), density) <= bePool -> BeFit.Short
      else -> BeFit.Below
    }
  }
  return RowPlan(maxDig, fits)
}

private fun Modifier.holdBox(): Modifier = this
  .fillMaxWidth()
  .clip(RoundedCornerShape(BOX_RADIUS))
  .background(Pal.card)
  .border(BOX_BORDER, Pal.border, RoundedCornerShape(BOX_RADIUS))


/** One holdings frame: header with the row count and the details toggle, an
 *  optional note, the cash box and one stacked box per holding.
 *
 *  `amount`/`total` give the cash position and the whole portfolio size; the
 *  cash box is shown only when both are known and `total` is positive.
 */
@Composable
fun BasketHoldings(vm: AppViewModel, holdings: List<FeedItem>,
                   title: String, note: String?, emptyText: String,
                   amount: Double?, total: Double?) {

    val details = BasketView.details
    // Holding whose blocked amount is explained in a bottom sheet.
    var blockedInfo by remember { mutableStateOf<FeedItem?>(null) }

    // Amounts smaller than 1 in magnitude are shown as zero.
    val amount = amount?.let { if (abs(it) < 1.0) 0.0 else it }
    // share is the cash amount as a percent of total, for example 2,500,000 of 10,000,000 gives
    // 25.0. It stays null when either value is missing or total is zero or negative, so there is
    // never a division by zero, and a null share hides both the cash box and its extra row in the
    // count.
    val share: Double? = if (amount != null && total != null && total > 0)
        amount / total * 100.0 else null

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        // ── header: title and row count, then the details toggle
        Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // title takes the spare width and ellipsizes
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the spare width and ellipsizes, so the row count after it is
                // never pushed out.
                T(title, style = vz(13.5, FontWeight.Bold), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                val rowCount = holdings.size + if (share != null) 1 else 0   // the cash position is a row too
                T(tr("$rowCount ردیف", "$rowCount rows"),
                    style = vz(11.0, FontWeight.Medium, color = Pal.muted2).byContent(),
                    maxLines = 1)
            }
            // all details on / off
            DetailsToggle(expanded = details, onClick = { BasketView.toggleAll() })
        }
        // optional note under the header
        if (note != null) {
            Spacer(Modifier.height(4.dp))
            T(note,
                style = vz(10.5, lineHeight = 18.0, color = Pal.muted2),
                modifier = Modifier.padding(horizontal = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Capital prompts appear only in details mode, between the header and the boxes.
        if (details) CapitalPrompts(vm, holdings)

        // Each holding/cash row is its own box, stacked: cash box, then each holding box.
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(BOX_GAP),
            horizontalAlignment = Alignment.Start) {

            // ── the cash position, painted first so it always sits at the top of the frame
            if (share != null && amount != null) {
                // Cash open state uses this fixed key in the same map as holding ids, so it must
                // never equal a holding id.
                val cashOpen = BasketView.isOpen("__cash__")
                CashBox(vm, amount, share, cashOpen, onClick = {
                    BasketView.toggle("__cash__")
                })
            }

            // An empty list still shows the cash box above this message. The row count then
            // includes only cash.
            if (holdings.isEmpty()) {
                Column(modifier = Modifier.holdBox()
                    .padding(horizontal = BOX_PAD_H, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    T(emptyText,
                        style = vz(11.5, lineHeight = 21.0, color = Pal.muted2))
                }
            } else {
                // One measurer for the whole frame, shared by the row plan.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The measurer is created inside the constraints scope so the plan sees the
                    // actual frame width.
                    val measurer = rememberTextMeasurer(cacheSize = 64)
                    val density = LocalDensity.current
                    // This is the text width inside one box, because the row plan measures against
                    // it. For example, a 360dp frame gives 336dp with 12dp padding on each side.
                    // Changing BOX_PAD_H or BOX_BORDER updates this width without other edits.
                    val rowWidth = maxWidth - BOX_PAD_H * 2 - BOX_BORDER * 2   // inside the box
                    // One plan shared by every holding row.
                    val plan = planRows(vm, holdings, rowWidth, measurer, density)
                    Column(verticalArrangement = Arrangement.spacedBy(BOX_GAP),
                        horizontalAlignment = Alignment.Start) {
                        holdings.forEach { holding ->
                            val holdingOpen = BasketView.isOpen(holding.id)
                            HoldingBox(vm, holding, plan, holdingOpen,
                                onTap = { BasketView.toggle(holding.id) },
                                onChip = { selected -> blockedInfo = selected })
                        }
                    }
                }
            }
        }
    }

    // bottom sheet explaining a holding's blocked amount
    blockedInfo?.let { holding ->
        holding.blockedAmountToman?.let { amount ->
            val pkg = Fa.grp(amount)
            // The sheet shows only while a holding is selected and has a blocked amount.
            // Dismissing it clears the selection.
            BottomMenu(tr(
                    "${holding.symbol}: $pkg تومان از این موقعیت در سبد مدیر سهم افزایش " +
                        "سرمایه است و تا آزادسازی قابل فروش نیست. اگر شما هم این نماد " +
                        "را دارید، همین بخش از سهمتان فعلا فروش نمی\u200cرود.",
                    "${holding.symbol}: $pkg toman of this position in the manager's " +
                        "basket comes from a capital increase and cannot be sold until it " +
                        "is released. If you hold this symbol, the same part of your shares " +
                        "cannot be sold yet either."),
                items = listOf(
                    tr("متوجه شدم", "Got it") to {}),
                onClose = { blockedInfo = null })
        }
    }
}

@Composable
private fun DetailsToggle(expanded: Boolean, onClick: () -> Unit) {
    // Clipping before press keeps the press feedback inside the rounded shape. Padding after press
    // makes the whole padded row tappable.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .press(onClick = onClick)
                .padding(vertical = 8.dp, horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val label =
            if (expanded) {
                tr("اطلاعات کمتر", "Less info")
            } else {
                tr(
                    "اطلاعات بیشتر",
                    "More info"
                )
            }
        T(
            text = label,
            style =
                vz(
                    11.5,
                    FontWeight.SemiBold,
                    color = Pal.muted,
                ).byContent(),
            maxLines = 1,
        )
        Spacer(Modifier.width(2.dp))
        // Turning the arrow 180 degrees makes it point up while expanded and down while collapsed.
        TgIcon(
            TgIcons.keyboardArrowDown,
            size = 16.dp,
            tint = Pal.muted,
            modifier = Modifier.rotate(if (expanded) 180f else 0f),
        )
    }
}

/**
 * A status chip — a non-interactive label (weight / no-basket / invalid) or
 * a tappable padlock (blocked).
 */
@Composable
private fun ChipView(chip: Chip, onClick: () -> Unit) {
    // Invalid and Blocked use the same colours, so the padlock is the only visible difference
    // between them.
    val (bg, fg) =
        when (chip) {
            is Chip.Weight -> Pal.pill to Pal.pillFg
            is Chip.NoBasket -> Pal.inner to Pal.muted2
            is Chip.Invalid -> Pal.redBgWeak to Pal.redSoft
            is Chip.Blocked -> Pal.redBgWeak to Pal.redSoft
        }
    val blocked = chip is Chip.Blocked
    // The modifier order matters. Clipping comes before the background so the fill gets rounded
    // corners. Press is added only for blocked chips, so other chips take no taps. Padding comes
    // after press, so the whole padded chip is the touch area.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .then(if (blocked) Modifier.press(onClick = onClick) else Modifier)
                .padding(horizontal = CHIP_PAD_H, vertical = CHIP_PAD_V),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (blocked) {
            TgIcon(
                TgIcons.lock,
                size = CHIP_ICON,
                tint = fg
            )
            Spacer(Modifier.width(CHIP_ICON_GAP))
        }
        T(text = chip.text, style = chipStyle(fg), maxLines = 1)
    }
}

// Padding and gap sizes of the portfolio holdings list, and the composable that draws
// one holding row with its symbol, chips, buy price, profit/loss and expandable details.
// Members used here, declared elsewhere:
//   private fun symbolStyle(): TextStyle
//   private fun beStyle(): TextStyle
//   private fun plStyle(pct: Double?): TextStyle
//   private fun plText(pct: Double?): String
//   private fun beFull(rial: Double): String
//   private fun beShort(rial: Double): String
//   private fun chipsOf(vm: AppViewModel, item: FeedItem): List<Chip>
//   private fun Modifier.holdBox(): Modifier
//   private fun ChipView(chip: Chip, onTap: () -> Unit)
//   private fun holdingMenu(model: AppViewModel, item: FeedItem): Unit
//   private fun HoldingDetails(model: AppViewModel, item: FeedItem)


// One holding row: symbol, chips, buy price and profit/loss, with expandable details.
@Composable
private fun HoldingBox(
  vm: AppViewModel, it: FeedItem, g: RowPlan,
  expanded: Boolean, onTap: () -> Unit, onChip: (FeedItem) -> Unit
) {
  val pct = vm.openPercent(it)
  val invalid = it.isInvalidated
  // A buy price of zero or less counts as missing, so neither buy price line is shown for it.
  val buyRial = it.buyPriceRial?.takeIf { v -> v > 0.0 }
  // Full or short places the buy price on the name line; Below moves it to its own line under the
  // row, so exactly one of the two buy price slots can be visible.
  val fit = g.fitOf(it) // how the buy price fits in the row
  Column(
    Modifier.holdBox()
      .press(onClick = onTap)
      .alpha(if (invalid) 0.62f else 1f)
      .padding(horizontal = BOX_PAD_H, vertical = BOX_PAD_V)
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // The left group: the symbol, truncated to leave room, followed by its tag chips.
      Row(
        Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CHIP_GAP)
      ) {
        // An invalidated holding shows its symbol struck through.
        T(
          text = it.symbol,
          style = symbolStyle().copy(
            textDecoration = if (invalid) TextDecoration.LineThrough else null
          ),
          modifier = Modifier.weight(1f),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // Every chip reports the holding itself, not the chip, because the chip lambda is named c
        // and this it is still the FeedItem.
        chipsOf(vm, it).forEach { c -> ChipView(c) { onChip(it) } }
      }
      // The buy price on the same line: full, short, or hidden; hidden while the details are open.
      AnimatedVisibility(
        visible = !expanded && buyRial != null && fit != BeFit.Below,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(110))
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The gap sits inside the animated block, so it disappears with the buy price instead of
          // leaving a double gap before the P/L.
          Spacer(Modifier.width(GROUP_GAP))
          // The null check stays because the exit animation keeps composing this content after
          // visible turns false. Inside the let, it is the rial amount, not the FeedItem.
          buyRial?.let {
            T(
              text = if (fit == BeFit.Full) beFull(it) else beShort(it),
              style = beStyle(),
              maxLines = 1
            )
          }
        }
      }
      // The P/L in a fixed-width column, aligned to the end, so it stays lined up down the list.
      Spacer(Modifier.width(GROUP_GAP))
      // The width comes from the shared plan, so every row gives the P/L the same column whatever
      // its text length.
      Box(Modifier.width(g.plCol), contentAlignment = Alignment.CenterEnd) {
        T(text = plText(pct), style = plStyle(pct), maxLines = 1)
      }
      // The publisher's ⋮ button, next to the P/L.
      if (vm.isPublisher) {
        Spacer(Modifier.width(MORE_GAP))
        Box(
          Modifier.size(MORE_SIZE).clip(CircleShape)
            .press(onClick = { holdingMenu(vm, it) }),
          contentAlignment = Alignment.Center
        ) {
          TgIcon(TgIcons.moreVert, tint = Pal.muted3, size = 18.dp)
        }
      }
    }
    // When the buy price does not fit next to the name, it takes its own line under it.
    AnimatedVisibility(
      visible = !expanded && buyRial != null && fit == BeFit.Below,
      enter = expandVertically(tween(220), Alignment.Top) + fadeIn(tween(220)),
      exit = shrinkVertically(tween(220), Alignment.Top) + fadeOut(tween(110))
    ) {
      Column {
        // Separates the under-line buy price from the name line above it.
        Spacer(Modifier.height(4.dp))
        // Checked again for the same reason as the name line copy, since this content also
        // outlives visible during its exit.
        buyRial?.let {
          // Only the full form is used here, and two lines let it wrap instead of being cut.
          T(
            text = beFull(it),
            style = beStyle(),
            maxLines = 2
          )
        }
      }
    }
    // The details expand in the same row.
    AnimatedVisibility(
      visible = expanded,
      enter = expandVertically(tween(220), Alignment.Top) + fadeIn(tween(220)),
      exit = shrinkVertically(tween(220), Alignment.Top) + fadeOut(tween(110))
    ) {
      Column { HoldingDetails(vm, it) }
    }
  }
}

// Manager-side details of a holding: a divider, then one row per known value.
@Composable
private fun HoldingDetails(model: AppViewModel, item: FeedItem) {
    Spacer(Modifier.height(9.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Pal.line),
    )
    Spacer(Modifier.height(2.dp))
    // The P/L row appears only when a profit is known, and its colour follows the sign.
    val open = model.openProfit(item)
    if (open != null) {
        DetailRow(
            tr("سود و زیان مدیر", "Manager P/L"),
            Fa.signedMoney(open),
            tr("تومان", "toman"),
            Pal.sign(open),
        )
    }
    // The basis is read once and handed to both the price lookup and the row, so they use the same
    // basis.
    val pnlBasis = pnlBasisOf(model)
    val today = todayPriceRial(model, item, pnlBasis)
    TodayPriceRow(today, priceBasisOf(model, item), pnlBasis)
    // A buy price of zero or below counts as absent, so the breakeven row is hidden rather than
    // showing 0.
    val rec = item.buyPriceRial?.takeIf { it > 0 }
    if (rec != null) {
        DetailRow(
            tr("قیمت سر به سر خرید مدیر", "Manager breakeven"),
            Fa.breakeven(rec),
            tr("ریال", "rial"),
        )
    }
    item.shares?.let { DetailRow(tr("تعداد سهم مدیر", "Manager shares"), Fa.grp(it), tr("سهم", "shares")) }
    // The row is skipped when the date does not parse or gives an epoch of zero or less. The text
    // is not numeric, so it keeps the plain style.
    Jalali.epochOfIso(item.buyDate)
        ?.takeIf { it > 0 }
        ?.let {
            DetailRow(
                tr("تاریخ خرید", "Bought on"),
                if (L.isFa) Jalali.dayStampOf(it) else DateFmt.longDate(it),
                numeric = false,
            )
        }
    // Unlike the buy price, the blocked amount and the dividend show whenever they are non-null,
    // even at zero.
    item.blockedAmountToman?.let {
        DetailRow(
            tr(
                "بلوکه در سبد مدیر (فعلا قابل فروش نیست)",
                "Blocked in manager's basket",
            ),
            Fa.grp(it),
            tr("تومان", "toman"),
            Pal.redSoft,
        )
    }
    item.cashDividendToman?.let {
        DetailRow(
            tr("سود نقدی دریافتی مدیر", "Manager cash dividend"),
            Fa.grp(it),
            tr("تومان", "toman"),
            Pal.green,
        )
    }
    EntryRangeBlock(model, item)
    StopTargetBlock(model, item)
    YourShareBlock(model, item)
}

@Composable
private fun DetailRow(
    label: String,
    value: String,
    unit: String? = null,
    color: Color = Pal.text,
    numeric: Boolean = true,
) {
    Spacer(Modifier.height(6.dp))
    // Lay the row out in the direction of the current app language.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides L.direction,
    ) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all leftover width and wraps to two lines, so the value and unit keep
        // their full width.
        T(
            label,
            vz(10.5, FontWeight.Bold, color = Pal.muted).byContent(),
            Modifier.weight(1f),
            maxLines = 2,
        )
        // Numbers get the ltr() style; callers pass numeric = false for text values such as dates.
        val valueStyle0 = vz(11.5, FontWeight.ExtraBold, color = color)
        T(
            value,
            if (numeric) valueStyle0.ltr() else valueStyle0,
            maxLines = 1,
        )
        if (unit != null) {
            T(
                unit,
                vz(11.5, FontWeight.ExtraBold, color = Pal.text),
                maxLines = 1,
            )
        }
    }
    }
}


/**
 * Shows tappable prompts when share counts can't be computed: one for baskets
 * that have no capital set, and one for holdings without a basket while the
 * overall capital is missing.
 */
@Composable
private fun CapitalPrompts(model: AppViewModel, list: List<FeedItem>) {
    // Holdings that already have an allocation are skipped, even if their basket lacks capital.
    val missingFeed = list.filter { model.allocationFor(it) == null && model.basketCapitalMissing(it) }
    // RiskBasket.None holdings are left to the no-basket check below; distinct names each basket
    // once even when several holdings share it.
    val basketsMissing = missingFeed.map { model.basketOf(it) }.filterNot { it == RiskBasket.None }.distinct()
    // Holdings with a weight but no basket fall back to the overall capital,
    // so they need a prompt of their own when that capital is not set.
    val unassigned = list.any { model.allocationFor(it) == null && model.basketLabelOf(it) == null &&
        (it.weightPercent ?: 0.0) > 0.0 && model.capital == null }
    if (basketsMissing.isNotEmpty()) {
        val names = basketsMissing.joinToString(tr("، ", ", ")) { L.t("سبد ${it.label}", "${basketShort(it)} basket") }
        PromptBox(names, tr("برای این سبد سرمایه\u200cای تعیین نکرده\u200cاید — برای محاسبه تعداد سهم، سرمایه را وارد کنید. بزنید تا باز شود.",
            "No capital is set for this basket. Enter it to see how many shares to buy. Tap to open.")) {
            model.openBasketSettings()
        }
    }
    // Because this uses any, there is at most one no-basket prompt however many holdings qualify;
    // a null weightPercent counts as zero and never triggers it.
    if (unassigned) {
        PromptBox(
            tr("بدون سبد", "No basket"),
            tr("این نمادها پیش از سبدبندی منتشر شده\u200cاند و مبنایشان سرمایه کلی شماست. سرمایه سیگنال\u200cهای بدون سبد را وارد کنید تا تعداد سهم محاسبه شود. بزنید تا باز شود.",
                "These symbols were published before baskets existed and use your overall capital. Enter it to see share counts. Tap to open."),
        ) { model.openCapitalEditor() }
    }
}

@Composable
private fun PromptBox(title: String, text: String, onFix: () -> Unit) {
    Column(
        Modifier.holdBox()
            .press { onFix() }
            .padding(horizontal = BOX_PAD_H, vertical = 9.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The title is capped at one line, so a long joined list of basket names is cut off rather
        // than wrapped.
        T(title, vz(10.5, FontWeight.Bold, color = Pal.muted2).byContent(), maxLines = 1)
        Spacer(Modifier.height(3.dp))
        T(text, vz(11.0, lineHeight = 18.0, color = Pal.muted2).byContent())
    }
    // The gap follows every box, including the last, so stacked prompts stay evenly spaced.
    Spacer(Modifier.height(BOX_GAP))
}


// Cash box: the cash row with its weight chip, expanding to the manager cash details.
@Composable
private fun CashBox(
    model: AppViewModel,
    toman: Double,
    percent: Double,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // press comes before padding, so the padded edges of the box respond to taps as well.
    Column(
        modifier =
            Modifier.holdBox()
                .press(onClick = onClick)
                .padding(horizontal = BOX_PAD_H, vertical = BOX_PAD_V),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CHIP_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                tr("پول نقد", "Cash"),
                vz(14.0, FontWeight.ExtraBold, color = Pal.green),
                maxLines = 1,
            )
            // The chip is given an empty action; tapping the box is what toggles the details.
            ChipView(Chip.Weight(weightText(percent)), {})
            // The weighted spacer pushes the amount and its unit to the far end of the row.
            Spacer(Modifier.weight(1f))
            T(
                Fa.grp(toman),
                vz(13.0, FontWeight.ExtraBold, color = Pal.text).ltr(),
                maxLines = 1,
            )
            T(
                tr("تومان", "toman"),
                vz(11.5, FontWeight.Bold, color = Pal.muted),
                maxLines = 1,
            )
        }
        // The exit fade runs 110 ms against the 220 ms shrink, so the details vanish before the
        // collapse ends.
        AnimatedVisibility(
            visible = visible,
            enter =
                expandVertically(tween(220), expandFrom = Alignment.Top) +
                    fadeIn(tween(220)),
            exit =
                shrinkVertically(tween(220), shrinkTowards = Alignment.Top) +
                    fadeOut(tween(110)),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This gap sits inside the animated block, so the collapsed box keeps no extra
                // height.
                Spacer(Modifier.height(9.dp))
                // A 1 dp divider.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
                Spacer(Modifier.height(2.dp))
                DetailRow(
                    tr("نقد مدیر", "Manager cash"),
                    Fa.grp(toman),
                    tr("تومان", "toman"),
                )
                // A muted line showing the manager cash share as toman of the user's
                // basket capital; shown only for a positive capital and a non-zero amount.
                val capital = model.capitalOfBasket(model.viewBasket)?.toDouble()
                // The percent is on a 0–100 scale: a capital of 50,000,000 at 12.5 gives 6,250,000
                // toman. A null or non-positive capital yields no amount.
                val cashQomān =
                    if (capital != null && capital > 0.0) capital * percent / 100.0 else null
                // This compares the formatted text, so an amount that formats as "0" is hidden,
                // not only an exact zero.
                if (cashQomān != null && Fa.grp(cashQomān) != "0") {
                    Spacer(Modifier.height(6.dp))
                    T(
                        tr(
                            "از سرمایه شما در این سبد، حدود " + Fa.grp(cashQomān) + " تومان نقد می\u200cماند",
                            "About " + Fa.grp(cashQomān) +
                                " toman of your capital in this basket stays in cash",
                        ),
                        vz(11.0, FontWeight.Medium, 19.0, Pal.muted).byContent(),
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/** The publisher's ⋮ menu of a holding: the manage sheet of its signal. */
private fun holdingMenu(model: AppViewModel, item: FeedItem) {
  model.sheet = SheetRoute.HoldingRowMenu(item.id)
}
