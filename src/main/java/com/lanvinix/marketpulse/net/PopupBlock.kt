/*
 * Models the content of a popup as a closed set of block kinds: a sealed base class with one
 * immutable data class per kind. Every kind exposes an alt string, and each adds only the fields
 * its kind needs. Since the hierarchy is sealed, a `when` over PopupBlock can list every subclass
 * and needs no else branch.
 */
package com.lanvinix.marketpulse.net

/**
 * Popup block types.
 *
 * Each block carries an [alt] text.
 */
sealed class PopupBlock {
    /**
     * Each subclass overrides this in its primary constructor, so even Divider, which has no other
     * field, carries alt text.
     */
    abstract val alt: String

    data class Heading(override val alt: String, val text: String, val level: Int) : PopupBlock()
    data class Paragraph(override val alt: String, val text: String, val tone: BlockTone) : PopupBlock()
    data class Bullets(override val alt: String, val items: List<String>, val ordered: Boolean) : PopupBlock()
    data class KeyValue(override val alt: String, val rows: List<KeyValueRow>) : PopupBlock()
    data class Divider(override val alt: String) : PopupBlock()
    data class Spacer(override val alt: String, val size: String) : PopupBlock()
    data class Image(override val alt: String, val path: String, val ratio: Double?) : PopupBlock()

    /**
     * Button and Tile are the only kinds holding a PopupAction; Tile's subtitle, icon and badge
     * may be null.
     */
    data class Button(override val alt: String, val action: PopupAction, val style: ButtonStyle) : PopupBlock()
    data class Tile(
        override val alt: String,
        val title: String,
        val subtitle: String?,
        val icon: String?,
        val badge: Int?,
        val action: PopupAction,
    ) : PopupBlock()

    data class Countdown(
        override val alt: String,
        val endsAtMs: Long,
        val label: String?,
        val expiredText: String?,
    ) : PopupBlock()

    data class Web(override val alt: String, val url: String, val height: Int?) : PopupBlock()
    data class Video(
        override val alt: String,
        val videoId: String?,
        val url: String?,
        val title: String?,
        val thumbnail: String?,
        val durationSec: Double?,
    ) : PopupBlock()

    /**
     * Each nullable numeric value (price, amount, basketCapital) has a non-null unit string, so
     * the unit is present even when its number is null.
     */
    data class Signal(
        override val alt: String,
        val symbol: String,
        val side: SignalSide,
        /** optional basket grouping label. */
        val basket: String?,
        /** identifier of the individual item within the basket. */
        val itemId: String?,
        val price: Double?,
        val priceUnit: String,
        val amount: Double?,
        val amountUnit: String,
        val entryLow: Double?,
        val entryHigh: Double?,
        val weightPercent: Double?,
        val soldPercent: Double?,
        val basketCapital: Double?,
        val basketCapitalUnit: String,
        val at: String?,
    ) : PopupBlock()

    /**
     * Keeps only alt and a raw type string, and an exhaustive `when` over PopupBlock must handle
     * it like any other subclass.
     */
    data class Unknown(override val alt: String, val type: String) : PopupBlock()
}
