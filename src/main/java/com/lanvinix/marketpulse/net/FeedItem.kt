/*
 * Models one market signal or feed entry and builds it from a JSON object through the companion's
 * parse. Parsing normalises absent values: blank strings or the literal text "null" become null,
 * and numbers missing from the JSON (or not numeric) become null. The computed properties then
 * work only on the stored fields: presence flags, the sell stage, the entry-band text, and the
 * position's size and profit. Prices are kept in rial and amounts in toman, so any calculation
 * that mixes them first divides the rial price by 10.
 */
package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import org.json.JSONObject

/**
 * Only id, symbol, status, the note, the three price and amount fields, the two dates, the two
 * timestamps and the voice fields lack defaults. Every later field defaults to null, false or an
 * empty list.
 */
data class FeedItem(
    val id: String,
    val symbol: String,
    val status: ItemStatus,
    val note: String?,
    val buyPriceRial: Double?,
    val amountToman: Double?,
    val sellPriceRial: Double?,
    val buyDate: String?,
    val sellDate: String?,
    val createdAt: String,
    val updatedAt: String,
    val voicePath: String?,
    val voiceDuration: Double?,
    val voiceBars: List<Int>,
    val isTest: Boolean = false,
    /** Non-null when the signal has been invalidated. */
    val invalidatedAt: String? = null,
    val blockedAmountToman: Double? = null,
    val cashDividendToman: Double? = null,
    val imagePaths: List<String> = emptyList(),
    /** Entry band bounds (rial). */
    val entryLowRial: Double? = null,
    val entryHighRial: Double? = null,
    val weightPercent: Double? = null,
    val soldWeightPercent: Double? = null,
    /** Weight % at the time of buy. */
    val weightAtBuyPercent: Double? = null,
    /** Stop-loss (rial). */
    val stopLossRial: Double? = null,
    /** Take-profit (rial). */
    val takeProfitRial: Double? = null,
    /** WATCH mid-stage: "NEAR_BUY" | "PURCHASED". */
    val watchStage: String? = null,
    /** Attached files. */
    val files: List<AttachedFile> = emptyList(),
    /** When the last action recorded on this signal happened. */
    val actionAt: String? = null,
    val publishedAt: String? = null,
    /** % of the original position the last sell closed. */
    val soldPercent: Double? = null,

    /** Id of the parent position when this item is a split child. */
    val splitFromId: String? = null,

    /** Entities for rendering [note]. */
    val noteEntities: List<TextEntity> = emptyList(),
    /** Raw draft text of the note. */
    val noteRaw: String? = null,
    /** Optional entities on [noteRaw]. */
    val noteRawEntities: List<TextEntity> = emptyList(),
    /** True when the raw stored draft was present. */
    val hasNoteRaw: Boolean = false,
) {
    /**
     * A blank path counts as no voice, so an empty string from the server never shows a player.
     */
    val hasVoice: Boolean get() = !voicePath.isNullOrBlank()
    val hasNote: Boolean get() = !note.isNullOrBlank()
    val hasImages: Boolean get() = imagePaths.isNotEmpty()
    val hasFiles: Boolean get() = files.isNotEmpty()

    /** True if the signal carries any stop-loss or take-profit target. */
    val hasStopTarget: Boolean
        get() = (stopLossRial ?: 0.0) > 0.0 || (takeProfitRial ?: 0.0) > 0.0
    /**
     * Checks for a non-blank timestamp rather than only non-null, matching how parse normalises
     * invalidatedAt.
     */
    val isInvalidated: Boolean get() = !invalidatedAt.isNullOrBlank()

    /** Partial sell: 0 < soldPercent < PARTIAL_SELL_MAX. */
    val isPartialSell: Boolean
        get() = soldPercent?.let { it > 0.0 && it < PARTIAL_SELL_MAX } == true
    /** Full exit: soldPercent is set but not a partial sell. */
    val isFullExit: Boolean get() = soldPercent != null && !isPartialSell
    /**
     * Uses an exact string match, so any watchStage other than the two constants leaves both
     * isNearBuy and isPurchased false.
     */
    val isNearBuy: Boolean get() = watchStage == WATCH_STAGE_NEAR_BUY
    val isPurchased: Boolean get() = watchStage == WATCH_STAGE_PURCHASED

    /** True if any entry-band bound is set. */
    val hasEntryRange: Boolean
        get() = (entryLowRial ?: 0.0) > 0.0 || (entryHighRial ?: 0.0) > 0.0

    /** "<low> تا <high>" with both bounds, else a one-sided "از"/"تا". */
    fun entryRangeText(fmt: (Double) -> String): String {
        // A bound of zero or less counts as unset. For example, entryLowRial = 0 with
        // entryHighRial = 5000 takes the "تا" branch and yields "تا " followed by fmt(5000). When
        // neither bound is set, the result is an empty string.
        val lo = (entryLowRial ?: 0.0).takeIf { it > 0.0 }
        val hi = (entryHighRial ?: 0.0).takeIf { it > 0.0 }
        return when {
            lo != null && hi != null -> "${fmt(lo)} تا ${fmt(hi)}"
            lo != null -> "از ${fmt(lo)}"
            hi != null -> "تا ${fmt(hi)}"
            else -> ""
        }
    }

    /**
     * One toman equals ten rial, so 50,000 rial becomes 5,000 toman.
     */
    private val buyPriceToman: Double? get() = buyPriceRial?.let { it / 10.0 }
    private val sellPriceToman: Double? get() = sellPriceRial?.let { it / 10.0 }

    /**
     * Share count is the invested toman divided by the toman buy price. For example, amountToman
     * 1,000,000 with buyPriceRial 50,000 gives a price of 5,000 toman and 200 shares. It is null
     * when either input is missing or the price is zero or less, which avoids a division by zero.
     */
    val shares: Double? get() {
        val b = buyPriceToman ?: return null
        val a = amountToman ?: return null
        return if (b > 0) a / b else null
    }
    /**
     * Uses rial on both sides, so no unit conversion is needed. For example, a buy at 50,000 and a
     * sell at 55,000 gives 10.0.
     */
    val realizedPercent: Double? get() {
        val b = buyPriceRial ?: return null
        val s = sellPriceRial ?: return null
        return if (b > 0) (s - b) / b * 100.0 else null
    }
    /**
     * Applies realizedPercent to the full amountToman, regardless of soldPercent. Continuing the
     * examples, 1,000,000 × 10 / 100 = 100,000 toman.
     */
    val realizedToman: Double? get() {
        val a = amountToman ?: return null
        val p = realizedPercent ?: return null
        return a * p / 100.0
    }

    companion object {
        /** Below this, a sell is treated as a partial exit. */
        const val PARTIAL_SELL_MAX = 99.5

        /**
         * These are the only two watchStage values that the stage flags recognise.
         */
        const val WATCH_STAGE_NEAR_BUY = "NEAR_BUY"
        const val WATCH_STAGE_PURCHASED = "PURCHASED"

        /**
         * getString throws a JSONException when "id" is absent, so a JSON object without an id
         * cannot be parsed. Every other field is read with opt* calls and falls back instead of
         * throwing.
         */
        fun parse(o: JSONObject): FeedItem {
            val barsArr = o.optJSONArray("voiceBars")
            // optString returns an empty string for a missing key, and may return "null" for a
            // JSON null, so both are filtered out here.
            val note = o.optString("note").takeIf { it.isNotBlank() && it != "null" }
            // The key's presence is recorded separately in hasNoteRaw. This means a present but
            // blank noteRaw gives hasNoteRaw true while noteRaw is null.
            val noteRawText = if (o.has("noteRaw")) {
                o.optString("noteRaw").takeIf { it.isNotBlank() && it != "null" }
            } else null
            // Raw entities are parsed against the raw text, just as noteEntities are parsed
            // against note.
            val noteRawEnts = Rich.parse(
                noteRawText, o.optJSONArray("noteRawEntities"))
            // optDouble yields NaN for a missing or non-numeric value, which the takeIf checks
            // turn into null. blockedAmount, cashDividend and weightAtBuyPercent also drop zero or
            // negative values. A missing voiceBars array gives an empty list, and optInt stores 0
            // for any entry that is not an integer. createdAt and updatedAt keep an empty string
            // when absent.
            return FeedItem(
                id = o.getString("id"),
                symbol = o.optString("symbol"),
                status = ItemStatus.from(o.optString("status")),
                note = note,
                noteEntities = Rich.parse(
                    note, o.optJSONArray("noteEntities")),
                noteRaw = noteRawText,
                noteRawEntities = noteRawEnts,
                hasNoteRaw = o.has("noteRaw"),
                buyPriceRial = o.optDouble("buyPrice").takeIf { !it.isNaN() },
                amountToman = o.optDouble("amount").takeIf { !it.isNaN() },
                sellPriceRial = o.optDouble("sellPrice").takeIf { !it.isNaN() },
                buyDate = o.optString("buyDate").takeIf { it.isNotBlank() && it != "null" },
                sellDate = o.optString("sellDate").takeIf { it.isNotBlank() && it != "null" },
                createdAt = o.optString("createdAt"),
                updatedAt = o.optString("updatedAt"),
                voicePath = o.optString("voicePath").takeIf { it.isNotBlank() && it != "null" },
                voiceDuration = o.optDouble("voiceDuration").takeIf { !it.isNaN() },
                voiceBars = buildList { barsArr?.let { for (i in 0 until it.length()) add(it.optInt(i)) } },
                isTest = o.optBoolean("isTest"),
                invalidatedAt = o.optString("invalidatedAt")
                    .takeIf { it.isNotBlank() && it != "null" },
                imagePaths = imagePathsOf(o),
                blockedAmountToman = o.optDouble("blockedAmount").takeIf { !it.isNaN() && it > 0 },
                cashDividendToman = o.optDouble("cashDividend").takeIf { !it.isNaN() && it > 0 },
                entryLowRial = o.optDouble("entryLow").takeIf { !it.isNaN() },
                entryHighRial = o.optDouble("entryHigh").takeIf { !it.isNaN() },
                weightPercent = o.optDouble("weightPercent").takeIf { !it.isNaN() },
                soldWeightPercent = o.optDouble("soldWeightPercent").takeIf { !it.isNaN() },
                weightAtBuyPercent = o.optDouble("weightAtBuyPercent").takeIf { !it.isNaN() && it > 0 },
                stopLossRial = o.optDouble("stopLoss").takeIf { !it.isNaN() },
                takeProfitRial = o.optDouble("takeProfit").takeIf { !it.isNaN() },
                watchStage = o.optString("watchStage").takeIf { it.isNotBlank() && it != "null" },
                files = filesOf(o),
                actionAt = o.optString("actionAt").takeIf { it.isNotBlank() && it != "null" },
                publishedAt = o.optString("publishedAt").takeIf { it.isNotBlank() && it != "null" },
                soldPercent = o.optDouble("soldPercent").takeIf { !it.isNaN() },
                splitFromId = o.optString("splitFromId")
                    .takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
