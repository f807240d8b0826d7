package com.lanvinix.marketpulse.v6.promo

// A basket's leg (from/to/returnPct) with its series, the index leg and the
// benchmark legs over the same window.
data class PromoBasket(
    val key: String,
    val from: Long,
    val to: Long,
    val returnPct: Double,
    val sessions: Int,
    val up: Int,
    val series: List<PromoPoint>,
    val index: PromoIndex?,
    val bench: List<PromoBench> = emptyList()
) {
    // The comparison lines: the index leg, then each benchmark that is present.
    val lines: List<PromoLine>
        get() {
            val out = mutableListOf<PromoLine>()
            index?.let { out.add(PromoLine(PromoLineKind.Index, it.pct, it.series, null)) }
            // Output order is always Dollar, Gold, Fixed, whatever order bench arrives in. If two
            // benches share a key, only the first is used.
            for (kind in listOf(PromoLineKind.Dollar, PromoLineKind.Gold, PromoLineKind.Fixed)) {
                bench.firstOrNull { it.key == kind.key }?.let {
                    out.add(PromoLine(kind, it.pct, it.series, it.funds))
                }
            }
            return out
        }

    // The first available line in PRIMARY_ORDER, or null when none exists.
    val primaryLine: PromoLine?
        get() = PRIMARY_ORDER.firstNotNullOfOrNull { k -> lines.firstOrNull { it.kind == k } }

    companion object {
        /**
         * This differs from the order of lines: with both present, Dollar is primary even though
         * Index is listed first.
         */
        val PRIMARY_ORDER = listOf(PromoLineKind.Dollar, PromoLineKind.Gold, PromoLineKind.Index, PromoLineKind.Fixed)
    }
}
