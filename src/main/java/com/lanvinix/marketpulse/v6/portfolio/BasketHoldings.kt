package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits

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
