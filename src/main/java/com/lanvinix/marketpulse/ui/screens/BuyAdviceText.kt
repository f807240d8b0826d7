/*
 * Builds the user-facing buy-advice wording from the variants of BuyAdvice (Shares, NoPrice,
 * TooSmall, NeedCapital), and from nothing for the fixed notes. Every public function hands a
 * Persian string and an English string to L.t. Money and share counts pass through Fa.grp, and
 * position weights pass through weight and Fa.pctInText. Most branches test the variant's order
 * flag, which picks "buy" wording over "your part of the position" wording, and whether basket is
 * RiskBasket.None. The functions keep no state and can be called in any order.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.BuyAdvice
import com.lanvinix.marketpulse.ui.BuyBasis
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.chats.basketShort

import java.util.Locale

/**
 * The wording of the buy advice, in Persian and English, kept in one place.
 */
object BuyAdviceText {

    /**
     * The Long is widened to Double so that share counts share the Fa.grp grouping formatter with
     * toman amounts.
     */
    private fun count(n: Long): String = Fa.grp(n.toDouble())

    /**
     * Adds no rounding of its own, so the digits shown are whatever Fa.grp keeps for the amount.
     */
    private fun toman(t: Double): String = Fa.grp(t)

    /** English pluralises; fa does not. */
    private fun sharesEn(n: Long): String = if (n == 1L) "1 share" else "${count(n)} shares"

    /** A weight without a stray ".0": `1`, `1.5`. */
    private fun weight(w: Double): String =
        Fa.d(String.format(Locale.US, "%.1f", w).removeSuffix(".0"))

    /** The basket's label in Persian, its short name otherwise. */
    private fun basketName(b: RiskBasket): String =
        if (L.isFa) b.label else basketShort(b)

    /**
     * The headline. Before the order it says "Buy N shares"; otherwise it states the user's part
     * of the position.
     */
    fun headline(a: BuyAdvice.Shares): String =
        if (a.order) L.t("${count(a.shares)} \u0633\u0647\u0645 \u0628\u062e\u0631\u06cc\u062f", "Buy ${sharesEn(a.shares)}")
        else L.t("\u0633\u0647\u0645 \u0634\u0645\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0648\u0642\u0639\u06cc\u062a: ${count(a.shares)} \u0633\u0647\u0645",
            "Your part of this position: ${sharesEn(a.shares)}")

    /** The estimated amount in toman. */
    fun amount(a: BuyAdvice.Shares): String =
        if (a.order) L.t(
            "\u062d\u062f\u0648\u062f ${toman(a.toman)} \u062a\u0648\u0645\u0627\u0646 \u2014 \u0627\u06af\u0631 \u0647\u0646\u0648\u0632 \u0646\u062e\u0631\u06cc\u062f\u0647\u200c\u0627\u06cc\u062f",
            "About ${toman(a.toman)} toman, if you have not bought yet",
        )
        else L.t("\u062d\u062f\u0648\u062f ${toman(a.toman)} \u062a\u0648\u0645\u0627\u0646", "About ${toman(a.toman)} toman")

    /** Which price the number was based on. */
    fun basis(a: BuyAdvice.Shares): String = when (a.basis) {
        // This when is an expression with no else branch, so it compiles only while these three
        // branches cover every BuyBasis. A new basis needs its own wording added here.
        BuyBasis.Live -> L.t(
            "\u0628\u0631 \u0627\u0633\u0627\u0633 \u0642\u06cc\u0645\u062a \u0644\u062d\u0638\u0647\u200c\u0627\u06cc",
            "Based on the live price",
        )

        // The manager's buy price is the basis here, so the English text makes the figure
        // conditional on the user having bought together with the manager.
        BuyBasis.ManagerBuy -> L.t(
            "\u0628\u0647 \u0642\u06cc\u0645\u062a \u062e\u0631\u06cc\u062f \u0645\u062f\u06cc\u0631\u060c \u0627\u06af\u0631 \u0647\u0645\u0631\u0627\u0647 \u0645\u062f\u06cc\u0631 \u062e\u0631\u06cc\u062f\u0647\u200c\u0627\u06cc\u062f",
            "At the manager's buy price, if you bought along with the manager",
        )

        // This is the case where the manager's buy price stands in because no live price is
        // available, and the text says so.
        BuyBasis.ManagerNoLive -> L.t(
            "\u0628\u0631 \u0627\u0633\u0627\u0633 \u0642\u06cc\u0645\u062a \u062e\u0631\u06cc\u062f \u0645\u062f\u06cc\u0631 \u2014 \u0642\u06cc\u0645\u062a \u0632\u0646\u062f\u0647 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a",
            "Based on the manager's buy price; no live price",
        )
    }

    /**
     * The headline when there is no price: only a toman amount, no share count.
     */
    fun headline(a: BuyAdvice.NoPrice): String = if (a.order)
        /**
         * Without a price there is no share count, so both the order headline and the position
         * headline state only the toman amount.
         */
        L.t("\u062d\u062f\u0648\u062f ${toman(a.toman)} \u062a\u0648\u0645\u0627\u0646 \u0627\u0632 \u0627\u06cc\u0646 \u0646\u0645\u0627\u062f \u0628\u062e\u0631\u06cc\u062f",
            "Buy about ${toman(a.toman)} toman of this symbol")
    else
        L.t("\u0633\u0647\u0645 \u0634\u0645\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0648\u0642\u0639\u06cc\u062a: \u062d\u062f\u0648\u062f ${toman(a.toman)} \u062a\u0648\u0645\u0627\u0646",
            "Your part of this position: about ${toman(a.toman)} toman")

    /** The subtitle when no price is available, so the share count is not shown. */
    fun noPriceNote(): String = L.t(
        "\u0642\u06cc\u0645\u062a \u0627\u06cc\u0646 \u0646\u0645\u0627\u062f \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u061b \u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645 \u0631\u0627 \u0646\u0646\u0648\u0634\u062a\u06cc\u0645",
        "No price for this symbol, so the share count is not shown",
    )

    /** The capital entered buys less than one share. */
    fun tooSmallTitle(): String = L.t(
        "\u0628\u0627 \u0633\u0631\u0645\u0627\u06cc\u0647\u200c\u0627\u06cc \u06a9\u0647 \u0648\u0627\u0631\u062f \u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u062f\u060c \u0633\u0647\u0645 \u0627\u06cc\u0646 \u062e\u0631\u06cc\u062f \u06a9\u0645\u062a\u0631 \u0627\u0632 \u06cc\u06a9 \u0633\u0647\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f",
        "With the capital you entered, this buy is less than one share",
    )

    /** The amount, with the decision left to the user. */
    fun tooSmallNote(a: BuyAdvice.TooSmall): String = L.t(
        "\u062d\u062f\u0648\u062f ${toman(a.toman)} \u062a\u0648\u0645\u0627\u0646 \u2014 \u062a\u0635\u0645\u06cc\u0645 \u0628\u0627 \u062e\u0648\u062f\u062a\u0627\u0646",
        "About ${toman(a.toman)} toman. Your decision.",
    )

    /**
     * The prompt to enter capital, naming the basket when there is one.
     */
    fun needCapitalInvite(a: BuyAdvice.NeedCapital): String =
        if (a.basket != RiskBasket.None)
            /**
             * basketName is evaluated for both strings before L.t is called, so the Persian string
             * carries the basket label and the English one carries basketShort. The choice between
             * them is made inside basketName by L.isFa.
             */
            L.t("\u0633\u0631\u0645\u0627\u06cc\u0647 \u0633\u0628\u062f ${basketName(a.basket)} \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u0645 \u0686\u0646\u062f \u0633\u0647\u0645 \u0628\u062e\u0631\u06cc\u062f (\u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f)",
              "Enter the ${basketName(a.basket)} basket capital to see how many shares to buy (tap)")
        else
            L.t("\u0633\u0631\u0645\u0627\u06cc\u0647 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u0645 \u0686\u0646\u062f \u0633\u0647\u0645 \u0628\u062e\u0631\u06cc\u062f (\u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f)",
              "Enter your capital to see how many shares to buy (tap)")

    /**
     * The line under [needCapitalInvite]: the capital is entered once and reused.
     */
    fun needCapitalNote(a: BuyAdvice.NeedCapital): String =
        if (a.basket != RiskBasket.None)
            /**
             * This uses the same None test as needCapitalInvite, so the invite and this note
             * always agree on whether a basket is meant.
             */
            L.t("\u06cc\u06a9 \u0628\u0627\u0631 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f\u061b \u0628\u0631\u0627\u06cc \u0647\u0645\u0647 \u0633\u06cc\u06af\u0646\u0627\u0644\u200c\u0647\u0627\u06cc \u0627\u06cc\u0646 \u0633\u0628\u062f \u062d\u0633\u0627\u0628 \u0645\u06cc\u200c\u0634\u0648\u062f",
              "Enter it once; it is used for every signal of this basket")
        else
            L.t("\u06cc\u06a9 \u0628\u0627\u0631 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f\u061b \u0628\u0631\u0627\u06cc \u0647\u0645\u0647 \u0633\u06cc\u06af\u0646\u0627\u0644\u200c\u0647\u0627\u06cc \u0628\u062f\u0648\u0646 \u0633\u0628\u062f \u062d\u0633\u0627\u0628 \u0645\u06cc\u200c\u0634\u0648\u062f",
              "Enter it once; it is used for every signal without a basket")

    /**
     * The title of the capital prompt: the position's weight, as a share of the user's capital or
     * of the basket capital.
     */
    fun needCapitalPopupTitle(a: BuyAdvice.NeedCapital): String {
        // Locale.US guarantees a dot as the decimal separator, so removeSuffix(".0") matches. For
        // example, 2.04 formats to "2.0" and becomes "2", while 1.5 stays "1.5". Fa.d is then
        // applied to the trimmed text.
        val w = weight(a.weightPercent)
        // pct is used only in the Persian strings, while the English strings append a plain "%" to
        // w.
        val pct = Fa.pctInText(w)
        // The branches are checked top to bottom, so an order with a basket is caught before the
        // plain order branch. For example, order=false with a basket falls through to the third
        // branch, and order=false with RiskBasket.None reaches else.
        return when {
            // This is the only branch that needs both conditions, because it names the basket and
            // also uses the imperative buy wording.
            a.order && a.basket != RiskBasket.None ->
                L.t("\u0628\u0647 \u0627\u0646\u062f\u0627\u0632\u0647 $pct \u0627\u0632 \u0633\u0631\u0645\u0627\u06cc\u0647 \u0633\u0628\u062f ${basketName(a.basket)} \u0628\u062e\u0631\u06cc\u062f",
                    "Buy $w% of the ${basketName(a.basket)} basket capital")
            // Reached only when basket is None, so the weight is stated against the user's own
            // capital.
            a.order ->
                L.t("\u0628\u0647 \u0627\u0646\u062f\u0627\u0632\u0647 $pct \u0627\u0632 \u0633\u0631\u0645\u0627\u06cc\u0647 \u062e\u0648\u062f \u0628\u062e\u0631\u06cc\u062f",
                    "Buy $w% of your capital")
            // Reached only when order is false, so the wording describes an existing position's
            // weight in the basket rather than asking the user to buy.
            a.basket != RiskBasket.None ->
                L.t("\u0633\u0647\u0645 \u0627\u06cc\u0646 \u0645\u0648\u0642\u0639\u06cc\u062a: $pct \u0627\u0632 \u0633\u0631\u0645\u0627\u06cc\u0647 \u0633\u0628\u062f ${basketName(a.basket)}",
                    "This position: $w% of the ${basketName(a.basket)} basket capital")
            else -> L.t("\u0633\u0647\u0645 \u0627\u06cc\u0646 \u0645\u0648\u0642\u0639\u06cc\u062a: $pct \u0627\u0632 \u0633\u0631\u0645\u0627\u06cc\u0647 \u0634\u0645\u0627",
                "This position: $w% of your capital")
        }
    }

    /** The sub-line of the capital prompt. */
    fun needCapitalPopupNote(a: BuyAdvice.NeedCapital): String = when {
        // Unlike needCapitalPopupTitle, this ignores order; only the presence of a basket changes
        // the wording.
        a.basket != RiskBasket.None ->
            L.t("\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645\u060c \u0633\u0631\u0645\u0627\u06cc\u0647 \u0633\u0628\u062f ${basketName(a.basket)} \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                "Enter the ${basketName(a.basket)} basket capital to see the share count")
        else -> L.t("\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645\u060c \u0633\u0631\u0645\u0627\u06cc\u0647 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
            "Enter your capital to see the share count")
    }

    /**
     * The invitation to record the purchase in "My holdings".
     */
    fun registerInvite(): String =
        L.t("\u0628\u0639\u062f \u0627\u0632 \u062e\u0631\u06cc\u062f\u060c \u0633\u0647\u0627\u0645 \u062e\u0648\u062f \u0631\u0627 \u062f\u0631 \u00ab\u062e\u0631\u06cc\u062f \u0645\u0646\u00bb \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f (\u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f)",
            "After you buy, add it to \u00abMy holdings\u00bb (tap)")

    /** What recording the purchase gives: exact share counts on later sells. */
    fun registerNote(): String = L.t(
        "\u0628\u0627 \u062b\u0628\u062a \u062e\u0631\u06cc\u062f\u062a\u0627\u0646\u060c \u062f\u0631 \u0641\u0631\u0648\u0634\u200c\u0647\u0627\u06cc \u0628\u0639\u062f\u06cc \u062a\u0639\u062f\u0627\u062f \u062f\u0642\u06cc\u0642 \u0633\u0647\u0645\u06cc \u0631\u0627 \u06a9\u0647 \u0628\u0627\u06cc\u062f \u0628\u0641\u0631\u0648\u0634\u06cc\u062f \u0645\u06cc\u200c\u0646\u0648\u06cc\u0633\u06cc\u0645\u060c \u0646\u0647 \u062a\u062e\u0645\u06cc\u0646",
        "Then every later sell shows the exact number of shares to sell, not an estimate",
    )

    /**
     * Today's price is above the entry range.
     */
    fun aboveRange(): String = L.t(
        "\u0642\u06cc\u0645\u062a \u0627\u0645\u0631\u0648\u0632 \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0648\u0631\u0648\u062f \u0628\u0627\u0644\u0627\u062a\u0631 \u0631\u0641\u062a\u0647 \u2014 \u062a\u0635\u0645\u06cc\u0645 \u0628\u0627 \u062e\u0648\u062f\u062a\u0627\u0646.",
        "Today's price is above the entry range. Your decision.",
    )
}
