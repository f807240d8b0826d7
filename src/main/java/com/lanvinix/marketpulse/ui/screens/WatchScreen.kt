/*
 * Renders the watch tab as a scrolling list of watched symbols for the basket in view, split into
 * a near-buy group and a plain watch group taken from the view model. WatchScreen starts basket
 * loading and market refreshes, shows a loading or error state while the feed is null, and
 * otherwise builds the list from the view model's derived lists and flags. Each group is drawn by
 * WatchGroupCard, which stacks WatchRow entries with dividers between them. Each row reads its
 * live price and change through quoteOf. When both groups are empty, watchEmptyText picks the
 * message from the basket and watchlist flags.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.components.EmptyState
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.Pill
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.components.SegmentButton
import com.lanvinix.marketpulse.ui.components.tapOrHold
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.net.NetStatus

/**
 * Both effects sit before the early return, so basket loading and market refreshes start even
 * while the feed is loading or has failed. The keyed effect also runs on first composition. It
 * runs again when the feed arrives, because its key changes from null to a count.
 */
@Composable
fun WatchScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    LaunchedEffect(Unit) { vm.loadBaskets() }

    // Refresh market data whenever the number of feed items changes.
    LaunchedEffect(vm.feed?.items?.size) { vm.refreshMarket() }

    // With no feed, a non-null feedError selects the failure title, a friendly form of that error
    // as the body, and a retry hint. With no error, the loading title and default body are shown
    // and the hint is null.
    if (vm.feed == null) {
        val failed = vm.feedError != null
        EmptyState(
            if (failed) "دیده‌بان دریافت نشد" else "در حال دریافت دیده‌بان",
            vm.feedError?.let { NetStatus.friendly(it, true) }
                ?: "نمادهای «زیر نظر» و «در آستانه خرید» در حال دریافت از سرور است.",
            modifier,
            if (failed) "به‌محض وصل شدن اینترنت خودش دوباره تلاش می‌کند." else null,
        )
        return
    }

    // These are read from the view model once per composition, and the empty-state branch below
    // passes them to watchEmptyText as its flags.
    val basket = vm.viewBasket
    val nearBuy = vm.nearBuyInView
    val plain = vm.plainWatchInView
    val watchlist = vm.watchlist
    val hasBaskets = vm.basketsHaveCapital
    val basketsLoaded = vm.basketsLoaded

    // Every item has a fixed key, so Compose can keep each card's state when other cards appear or
    // disappear, for example when the picker is hidden or a group empties.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(14.dp, 16.dp, 14.dp, 130.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "slot:watch.top") { WatchTopSlot(vm).Content(this) }
        // The picker is shown only when basketPickerVisible is true, and hasBaskets decides which
        // wording it uses.
        if (vm.basketPickerVisible) {
            item(key = "basket-picker") { WatchBasketPickerCard(vm, hasBaskets) }
        }
        if (nearBuy.isNotEmpty()) {
            item(key = "near-buy") {
                WatchGroupCard(vm, "در آستانه خرید", nearBuy, Pal.muted, Pal.line, null)
            }
        }
        if (plain.isNotEmpty()) {
            item(key = "plain") {
                WatchGroupCard(vm, "زیر نظر", plain, Pal.muted, Pal.line, null)
            }
        }
        // The empty card appears only when both groups are empty; a single non-empty group hides
        // it.
        if (nearBuy.isEmpty() && plain.isEmpty()) {
            item(key = "empty") {
                Card(pad = 16.dp) {
                    T(
                        watchEmptyText(
                            basket.label,
                            hasBaskets,
                            watchlist.isNotEmpty(),
                            vm.basketPickerVisible,
                            basketsLoaded,
                        ),
                        vz(11.5, color = Pal.muted),
                    )
                }
            }
        }
    }
}

// ── Watchlist section ────────────────────────────────────────────────────────

// Message shown when the basket in view has no watched symbols.
internal fun watchEmptyText(
    basketLabel: String,
    chosen: Boolean,
    othersExist: Boolean,
    canSwitch: Boolean,
    known: Boolean,
): String = when {
    // Branches are tried in order and the first match wins. If nothing is watched at all
    // (othersExist false), the last generic text is used whatever the other flags say. While
    // baskets are not yet loaded, only the bare sentence is given, with no advice about switching.
    othersExist && !known ->
        "در سبد $basketLabel الان نمادی زیر نظر نیست."
    // Example: othersExist, chosen and canSwitch all true, with known true, lands here and points
    // the user to the picker at the top of the screen.
    othersExist && chosen && canSwitch ->
        "در سبد $basketLabel الان نمادی زیر نظر نیست. از بالای صفحه می‌توانید سبدهای دیگرتان را ببینید."
    // This case is reached when the user has chosen baskets but the picker is hidden, so the text
    // explains that other baskets are outside the chosen one instead of suggesting a switch.
    othersExist && chosen ->
        "در سبد $basketLabel الان نمادی زیر نظر نیست. سبدهای دیگر جزو سبدی که انتخاب کرده‌اید نیستند."
    // This is reached when chosen is false, so it simply suggests looking at another basket.
    othersExist ->
        "در سبد $basketLabel الان نمادی زیر نظر نیست. از بالای صفحه می‌توانید سبد دیگری را ببینید."
    else ->
        "هنوز نمادی زیر نظر گذاشته نشده. هر نمادی که مدیر «زیر نظر» یا «در آستانه خرید» بگذارد، همین‌جا با قیمت زنده می‌آید."
}

/**
 * Both the heading and the footnote depend on chosen, which the screen passes in as
 * basketsHaveCapital.
 */
@Composable
internal fun WatchBasketPickerCard(vm: AppViewModel, chosen: Boolean) {
    // Lets the user choose which of their baskets the watch list shows.
    Card(pad = 14.dp) {
        T(
            if (chosen) "دیده‌بان کدام سبد را می‌بینید"
            else "دیده‌بان کدام سبد را ببینید",
            vz(11.5, FontWeight.Bold, color = Pal.muted),
        )
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This draws one equal-width button per entry in myBaskets. A button is selected when
            // its basket equals viewBasket, and tapping it passes that basket to selectViewBasket.
            vm.myBaskets.forEach { b ->
                SegmentButton(
                    label = b.label,
                    selected = vm.viewBasket == b,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.selectViewBasket(b) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        T(
            if (chosen)
                "نمادهایی که پایین‌تر می‌بینید فقط مال همین سبد است — همان سبدی که در تب پورتفو می‌بینید."
            else
                "هنوز برای هیچ سبدی سرمایه وارد نکرده‌اید، پس فعلا هر سه سبد را می‌توانید ببینید.",
            vz(10.5, lineHeight = 18.0, color = Pal.muted2),
        )
    }
}

// ── Card with a title, a count in the header, an optional subtitle and divided rows ──

@Composable
internal fun WatchGroupCard(
    vm: AppViewModel,
    title: String,
    rows: List<FeedItem>,
    countColor: Color,
    countBackground: Color,
    subtitle: String?,
) {
    // The header pill shows rows.size, so an empty list shows 0 with no rows under it.
    Card(pad = 16.dp) {
        CardHeader(
            title,
            trailing = { Pill("${rows.size}", color = countColor, bg = countBackground) },
        )
        // The subtitle and its spacer are added only for a non-null subtitle.
        if (subtitle != null) {
            Spacer(Modifier.height(7.dp))
            T(subtitle, vz(10.5, lineHeight = 18.0, color = Pal.muted2))
        }
        Spacer(Modifier.height(2.dp))
        // A divider follows every row except the last, so three rows get two dividers. For an
        // empty list, lastIndex is -1 and nothing is drawn.
        rows.forEachIndexed { index, item ->
            WatchRow(vm, item)
            if (index != rows.lastIndex) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            }
        }
    }
}

@Composable
private fun WatchRow(model: AppViewModel, item: FeedItem) {
    // quoteOf may return null, and the right column then shows dashes instead of a price and
    // change.
    val quote = model.quoteOf(item.symbol)
    val invalidated = item.isInvalidated
    // Invalidation wins: an invalidated symbol never shows the purchased badge, even when
    // isPurchased is true.
    val purchased = !invalidated && item.isPurchased
    // Invalidated rows are dimmed to 0.62 alpha. tapOrHold comes before padding, so its touch area
    // includes the vertical padding. Non-publishers get the plain Modifier and the row takes no
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (invalidated) 0.62f else 1f)
            // Publishers can open the attachment sheet from a row.
            .then(if (model.isPublisher) Modifier.tapOrHold({ model.openAttachSheet(item) }) else Modifier)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val style = vz(13.0, FontWeight.Bold)
                // weight(1f, fill = false) lets a long symbol shrink and end in an ellipsis so the
                // badges after it stay visible, while a short symbol takes only its own width.
                T(
                    item.symbol,
                    if (invalidated) style.copy(textDecoration = TextDecoration.LineThrough) else style,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (invalidated) {
                    Pill("باطل شد", Pal.redSoft, Pal.redBgWeak, FontWeight.Bold,
                        9.5, 7.dp, 7.dp, 3.dp)
                }
                if (purchased) PurchasedBadge()
                // Symbols that belong to none of the user's baskets are labelled as such.
                if (model.basketLabelOf(item) == null) {
                    T("بدون سبد",
                        vz(9.5, FontWeight.Bold, color = Pal.muted2),
                        maxLines = 1)
                }
            }
            val note = item.note
            // A null or blank note adds nothing, not even the spacer. A shown note is limited to
            // two lines, and a link that no app can open produces a toast.
            if (!note.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                RichText(
                    rawText = item.note.orEmpty(),
                    entities = item.noteEntities,
                    style = vz(10.5, lineHeight = 18.0, color = Pal.muted2),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    onLinkFallback = {
                        model.showToast("برنامه‌ای برای باز کردن این لینک پیدا نشد", false)
                    },
                )
            }
            // Entry range and the date the symbol was put on watch, when available.
            val sourceMeta = listOfNotNull(
                item.entryRangeText(Fa::grp)
                    ?.takeIf { item.hasEntryRange }
                    ?.let { "ورود: $it ریال" },
                Jalali.full(item.createdAt).takeUnless { it.isBlank() }
                    ?.let { "زیر نظر از $it" },
            )
            // listOfNotNull drops each missing part. The entry range needs both non-null text and
            // hasEntryRange, and the date needs a non-blank Jalali.full result. With both present,
            // the line shows the range then the date, joined by a middle dot. With neither, the
            // line and its spacer are skipped.
            if (sourceMeta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                T(sourceMeta.joinToString(" · "),
                    vz(10.0, FontWeight.SemiBold, color = Pal.muted3),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The minimum width of 86dp keeps the price column at least that wide, even when it holds
        // only dashes, so the price column keeps that width from row to row.
        Column(
            modifier = Modifier.widthIn(min = 86.dp),
            horizontalAlignment = Alignment.End,
        ) {
            T(
                quote?.let { "${Fa.grp(it.closePrice)} ریال" } ?: "—",
                vz(13.0, FontWeight.Bold),
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // The change is coloured by Pal.sign of its value. It falls back to muted2 when there
            // is no quote or no change percent.
            val changePercent = quote?.changePercent
            T(
                changePercent?.let { Fa.pc(it) } ?: "—",
                vz(11.0, FontWeight.Bold,
                    color = changePercent?.let { Pal.sign(it) } ?: Pal.muted2)
                    .ltr(),
            )
        }
    }
}

/** Small "purchased" pill shown next to a watched symbol. */
@Composable
private fun PurchasedBadge() {
    // The badge passes fixed sizes: 9.5 for text, 7dp for corner radius and horizontal padding,
    // 3dp for vertical padding, and 11dp for the icon.
    PurchasedPill(9.5, 7.dp, 7.dp, 3.dp, 11.dp)
}

/** "Purchased" pill: a check icon and the label on the green wash, sized by the caller. */
@Composable
private fun PurchasedPill(size: Double, radius: Dp, hPad: Dp, vPad: Dp, iconSize: Dp) {
    // clip comes before background so the green fill follows the rounded corners. padding comes
    // after background so the fill also covers the padded area around the icon and label.
    Row(
        Modifier.clip(RoundedCornerShape(radius)).background(Pal.greenBg).padding(horizontal = hPad, vertical = vPad),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.check, size = iconSize, tint = Pal.green)
        T("خریداری شد", vz(size, FontWeight.Bold, color = Pal.green), maxLines = 1)
    }
}
