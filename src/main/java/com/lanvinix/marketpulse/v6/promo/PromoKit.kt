/*
 * Gold-themed promo building blocks: a VIP badge and avatar, stat tiles, a personal note card,
 * price lines, a return-comparison chart and caption helpers. Plain functions such as promoTiles
 * and segmentLines turn PromoData, PromoBasket and AppViewModel state into lists of tiles or
 * strings. The matching composables PromoTileGrid and PromoPersonalCard render those lists and
 * emit nothing when a list is empty. Text comes from PromoText.line with named variables, and a
 * null result simply drops that piece, so each element appears only when its template resolves.
 * PromoCompare scales every bar against the largest percentage and uses LineSwatch as the legend
 * sample for each row.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg

/**
 * Rounded gold badge reading "VIP"; its size comes only from the 6dp by 1dp padding around the
 * text, so it fits inline beside a name.
 */
@Composable
fun VipPill(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(PromoColors.goldBrush)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        T(
            "VIP",
            tg(10.5f, FontWeight.ExtraBold, PromoColors.goldInk)
        )
    }
}

/**
 * Gold circle with a white trending-up icon at 54% of the diameter; for example, a 40dp avatar
 * gets a 21.6dp icon.
 */
@Composable
internal fun PromoAvatar(size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(PromoColors.goldBrush),
        contentAlignment = Alignment.Center
    ) {
        TgIcon(TgIcons.trendingUp, Color.White, size * 0.54f)
    }
}

// ─── Compact summary ──────────────────────────────────────────────────────────

internal fun promoTiles(d: PromoData, b: PromoBasket): List<PromoTile> = buildList {
    // Read once up front; a null count leaves out the signals tile entirely.
    val d30 = d.shared.signals30?.toInt()
    // The days tile needs both counts positive; for example, up = 12 and sessions = 20 gives the
    // value "12" with the tileDays label filled with sessions = 20.
    if (b.up > 0 && b.sessions > 0) {
        val label =
            PromoText.line(d, "tileDays", mapOf("sessions" to b.sessions.toString()))
        // A missing template yields no tile rather than an unlabeled number, and this is the only
        // tile flagged green.
        if (label != null) add(PromoTile(b.up.toString(), label, true))
    }
    if (d30 != null) {
        // The signals tile comes second and is never green.
        PromoText.line(d, "tileSignals")?.let { add(PromoTile(d30.toString(), it, false)) }
    }
}

@Composable
internal fun PromoTileGrid(tiles: List<PromoTile>, modifier: Modifier = Modifier) {
    // Returning early keeps an empty list from adding an empty column and its spacing to the
    // caller's layout.
    if (tiles.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Tiles are laid out two per row; three tiles give rows [t1, t2] and [t3].
        for (pair in tiles.chunked(2)) {
            // Min intrinsic height, together with fillMaxHeight on each tile, makes both tiles in
            // a row as tall as the taller one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (t in pair) {
                    // Equal weights split the row in half, and the 74dp minimum keeps short labels
                    // from shrinking a tile.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 74.dp)
                            .promoCard(16.dp)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The value stays on one line and is green only for tiles built with green
                        // set.
                        T(
                            t.value,
                            tg(
                                19f,
                                FontWeight.ExtraBold,
                                if (t.green) profitGreen else TgC.text
                            ),
                            maxLines = 1
                        )
                        // The label may wrap to two lines, which is what the shared row height
                        // above absorbs.
                        T(
                            t.label,
                            tg(12f, color = TgC.text2, lineHeight = 17f),
                            maxLines = 2
                        )
                    }
                }
                // Odd tile out takes the same width as a full pair tile.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

// ─── Personal card ────────────────────────────────────────────────────────────

internal fun segmentLines(vm: AppViewModel, d: PromoData): List<String> = buildList {
    // Returned: what they missed.
    d.user.sinceExpiry?.let { us ->
        val vars: Map<String, String> = mapOf(
            "days" to us.days.toString(),
            "basket" to PromoText.basketLabel(d.shared.main),
            "sincePct" to PromoFormat.pctInText(us.pct),
            "sinceSignals" to us.signals?.toString().orEmpty()
        )
        ((if (us.signals != null) PromoText.line(d, "lineSinceSignals", vars) else null)
            ?: PromoText.line(d, "lineSince", vars))
            ?.let { add(it) }
    }

    // Daily trial line, while active, not covered by swing and with days left.
    vm.dailyStatus?.let { trial ->
        val days = trial.daysRemaining
        // A null or zero daysRemaining, an inactive trial or one covered by swing adds no line.
        if (trial.active && !trial.coveredBySwing && days != null && days > 0) PromoText.line(
            d,
            "lineDaily",
            mapOf("dailyDays" to days.toString())
        )?.let { add(it) }
    }

    // Bronze / upgrade note by note variant.
    val bonus = if (vm.bronzeBonusDays > 0) vm.bronzeBonusDays else 30
    // bonus falls back to 30 when bronzeBonusDays is zero or negative, so a value of 0 shows "30"
    // in the bronze lines.
    when (vm.noteVariant) {
        AppViewModel.NoteVariant.KeepsSite -> PromoText.line(
            d,
            "lineBronzeKeep",
            mapOf("bonusDays" to bonus.toString())
        )?.let { add(it) }
        AppViewModel.NoteVariant.ReopensSite -> PromoText.line(
            d,
            "lineBronzeReopen",
            mapOf("bonusDays" to bonus.toString())
        )?.let { add(it) }
        // Both uses the upgrade template, which takes no variables.
        AppViewModel.NoteVariant.Both -> PromoText.line(d, "lineUpgrade")?.let { add(it) }
        // These variants add no note.
        AppViewModel.NoteVariant.AppOnly, AppViewModel.NoteVariant.Unknown -> Unit
    }

    // Never paid: only when no other line was added above.
    if (isEmpty() && d.user.segment == "never") {
        // isEmpty checks the list being built, so the never-paid line appears only when no since,
        // daily or bronze line was added.
        PromoText.line(d, "lineNever")?.let { add(it) }
    }
}

@Composable
internal fun PromoPersonalCard(lines: List<String>, modifier: Modifier = Modifier) {
    // With no lines, the card and its background are skipped.
    if (lines.isEmpty()) return
    // Min intrinsic height lets the 3dp gold bar fill the height of the text column; the row has
    // no start padding because the bar's own padding supplies 10dp on each side.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(14.dp))
            .background(PromoColors.wash)
            .padding(top = 10.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .padding(start = 10.dp, end = 10.dp)
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(PromoColors.goldBrush)
        )
        // Text takes all the width left after the bar.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (line in lines) {
                T(
                    line,
                    tg(13.5f, FontWeight.Medium, TgC.text, lineHeight = 21f)
                )
            }
        }
    }
}

// ─── Price lines ──────────────────────────────────────────────────────────────

@Composable
internal fun PromoPriceLines(vm: AppViewModel, d: PromoData, centered: Boolean = true) {
    // Without an app plan nothing is drawn, not even an empty column.
    val plan = vm.appPlan ?: return
    // Price is passed through PromoFormat.grp and the duration is in days; a null template hides
    // only this line.
    val priceLine = PromoText.line(
        d,
        "priceLine",
        mapOf("price" to PromoFormat.grp(plan.price.toLong()), "duration" to plan.durationDays.toString())
    )
    // perDay is nullable, and when it is null the per-day line is skipped while the price line can
    // still show.
    val perDay = PromoFormat.perDay(plan.price.toLong(), plan.durationDays)
    val perDayLine = perDay?.toLong()?.let {
        PromoText.line(d, "perDayLine", mapOf("perDay" to PromoFormat.grp(it)))
    }
    // centered drives both the column alignment and the text alignment; the texts fill the width
    // so the alignment has room to apply.
    val align = if (centered) TextAlign.Center else TextAlign.Start
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start
    ) {
        priceLine?.let {
            T(
                it,
                tg(15f, FontWeight.Bold).copy(textAlign = align),
                modifier = Modifier.fillMaxWidth()
            )
        }
        perDayLine?.let {
            T(
                it,
                tg(12.5f, color = TgC.text2).copy(textAlign = align),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// ─── Compare ──────────────────────────────────────────────────────────────────

/** Swatch in a line's color and stroke style; null draws the basket line. */
@Composable
internal fun LineSwatch(kind: PromoLineKind?, modifier: Modifier = Modifier) {
    val green = profitGreen
    // A fixed 22 by 10dp strip, with the stroke drawn along its vertical middle.
    Canvas(modifier.size(width = 22.dp, height = 10.dp)) {
        val mid = size.height / 2f
        // The basket row has no kind and gets a solid 3dp green line with round caps.
        if (kind == null) {
            drawLine(
                color = green,
                start = Offset(0f, mid),
                end = Offset(size.width, mid),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
        } else {
            // A path is used here so drawPath can apply the stroke that PromoLineStyle gives this
            // line kind, matching that line's color and style.
            val path = Path()
            path.moveTo(0f, mid)
            path.lineTo(size.width, mid)
            drawPath(
                path,
                PromoLineStyle.color(kind),
                style = PromoLineStyle.stroke(this, kind)
            )
        }
    }
}

@Composable
internal fun PromoCompare(d: PromoData, b: PromoBasket, modifier: Modifier = Modifier) {
    // ifEmpty with return exits the composable, so a basket with no comparison lines shows
    // nothing.
    val allLines = b.lines.ifEmpty { return }

    // The basket row always comes first, followed by the other lines from highest to lowest
    // return.
    val rows = buildList {
        add(
            CompareRow(
                kind = null,
                name = PromoText.basketLabel(b.key),
                pct = b.returnPct
            )
        )
        allLines.sortedByDescending { it.pct }.forEach { line ->
            // Gold line with funds uses the goldNote text when available.
            val name = if (line.kind == PromoLineKind.Gold && line.funds != null) {
                // If the goldNote template is missing, the plain line name is used instead.
                PromoText.line(d, "goldNote", mapOf("funds" to line.funds.toString()))
                    ?: PromoText.lineName(d, line.kind)
            } else {
                PromoText.lineName(d, line.kind)
            }
            add(CompareRow(kind = line.kind, name = name, pct = line.pct))
        }
    }

    // The scale is the largest return across all rows, basket included.
    val scale = rows.maxOf { it.pct }
    // The negated check also rejects NaN; when no row is positive, nothing is drawn, which also
    // avoids dividing by zero or a negative scale.
    if (!(scale > 0)) return
    // The track color follows the light or dark palette.
    val trackBg = Color(if (Pal.isLight) 0xFFEEF0F3 else 0xFF2A3542)

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PromoText.line(d, "compareTitle")?.let {
            T(
                it,
                tg(12f, FontWeight.Bold, TgC.text2),
                maxLines = 1
            )
        }
        for (row in rows) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The swatch doubles as a legend for the bar below it.
                    LineSwatch(row.kind)
                    Box(Modifier.width(8.dp))
                    T(
                        row.name,
                        // The basket row is bold.
                        tg(13.5f, if (row.kind == null) FontWeight.Bold else FontWeight.Medium, TgC.text),
                        modifier = Modifier.weight(1f),
                        maxLines = 1
                    )
                    Box(Modifier.width(8.dp))
                    // Forcing left-to-right keeps the sign and percent in order even when the
                    // layout is right-to-left; only the basket value is green.
                    T(
                        PromoFormat.pct(row.pct),
                        tg(
                            13.5f,
                            FontWeight.ExtraBold,
                            if (row.kind == null) profitGreen else TgC.text
                        )
                            .copy(textDirection = TextDirection.Ltr),
                        maxLines = 1
                    )
                }
                // Full track, filled by the share of the largest value.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(trackBg),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Fill is pct / scale clamped to 0.03..1; with scale 40, a pct of 10 fills
                    // 0.25, and a pct of -5 is clamped to 0.03, so a sliver always shows.
                    Box(
                        Modifier
                            .fillMaxWidth((row.pct / scale).toFloat().coerceIn(0.03f, 1f))
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (row.kind == null) profitGreen else PromoLineStyle.color(row.kind))
                    )
                }
            }
        }
    }
}

// ─── Shared helpers ───────────────────────────────────────────────────────────

internal fun Modifier.promoCard(radius: Dp = 20.dp): Modifier = this
    .clip(RoundedCornerShape(radius))
    .background(TgC.card)
    .border(1.dp, PromoColors.edge, RoundedCornerShape(radius))

/** True when the app language is Persian. */
internal val isRtl get() = L.isFa

/**
 * Returns a personalized title when a first name exists and keyName resolves, and otherwise the
 * non-null raw text for keyPlain.
 */
internal fun promoTitle(d: PromoData, keyName: String, keyPlain: String): String {
    val u = d.user
    val first = u.firstName
    // With no first name, the name template is never tried.
    if (first != null) {
        PromoText.line(d, keyName, mapOf("name" to first))?.let { return it }
    }
    return PromoText.raw(d, keyPlain)
}

/**
 * Returns null when the heroCaption template does not resolve; the basket label, dates and session
 * count all come from the given basket.
 */
internal fun heroCaption(d: PromoData, b: PromoBasket): String? =
    PromoText.line(
        d, "heroCaption",
        mapOf(
            "basket" to PromoText.basketLabel(b.key),
            "since" to PromoText.date(b.from, true),
            "to" to PromoText.toLabel(b.to),
            "sessions" to b.sessions.toString()
        )
    )

/**
 * Unlike heroCaption, this reads the data's own main basket rather than a basket passed in, and
 * returns null if rowLine does not resolve.
 */
internal fun rowSubtitle(d: PromoData): String? {
    val main = d.main
    return PromoText.line(
        d,
        "rowLine",
        mapOf(
            "basket" to PromoText.basketLabel(main.key),
            "since" to PromoText.date(main.from),
            "return" to PromoFormat.pctInText(main.returnPct)
        )
    )
}
