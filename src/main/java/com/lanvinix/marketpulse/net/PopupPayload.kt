package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Jalali
import org.json.JSONObject

/**
 * Container for the popups in `data.popups[]` plus an optional catchup
 * digest. When `data.popups[]` is absent, [parse] falls back to the legacy
 * single [Announcement] payload.
 */
data class PopupPayload(
    val engine: Int,
    val popups: List<PopupDto>,
    val catchup: CatchupInfo?,
) {
    /** The catchup card (if any) followed by the popups, stably sorted by
     *  ascending priority. */
    val ordered: List<PopupDto>
        get() = (listOfNotNull(catchup?.popup) + popups).sortedBy { it.priority }

    /** The catchup boundary the popup represents, in ISO. For catchup popups
     *  this is `catchup.upTo` when present, otherwise the popup's own
     *  `ackUpTo()`. Null for non-catchup popups. */
    fun catchupBoundaryOf(p: PopupDto): String? =
        if (p.dismissVia == DismissVia.Catchup) catchup?.upTo ?: p.ackUpTo() else null

    /** Same as [catchupBoundaryOf] in epoch ms, null if unavailable / unparsable. */
    fun catchupBoundaryMsOf(p: PopupDto): Long? =
        catchupBoundaryOf(p)?.let(Jalali::epochOfIso)

    /** Stable identity for a popup: `c:` plus the catchup boundary (or
     *  `createdAt`) for catchup popups, `a:` plus the id otherwise. */
    fun sessionKeyOf(p: PopupDto): String =
        if (p.dismissVia == DismissVia.Catchup) {
            "c:" + (catchupBoundaryOf(p) ?: p.createdAt)
        } else {
            "a:" + p.id
        }

    companion object {
        /**
         * Returns null when `data` is missing, or when neither a popup nor a catchup survives
         * parsing.
         */
        fun parse(root: JSONObject): PopupPayload? {
            val d = root.optJSONObject("data") ?: return null
            val arr = d.optJSONArray("popups") ?: run {
                // No `popups[]`: fall back to the legacy single-announcement shape.
                val one = Announcement.parse(root) ?: return null
                // The legacy shape always reports engine 0 and carries no catchup.
                return PopupPayload(0, listOf(one.toPopup()), null)
            }
            // Per-element isolation: one malformed popup drops only itself.
            val popups = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                runCatching { PopupDto.parse(o) }.getOrNull()
            }
            val catchup = d.optJSONObject("catchup")?.let { c ->
                val popupObj = c.optJSONObject("popup")
                val p = popupObj?.let { o ->
                    runCatching { PopupDto.parse(o) }.getOrNull()
                        ?.copy(dismissVia = DismissVia.Catchup)
                }
                val upTo = c.str("upTo")
                // The catchup is dropped entirely if its popup fails to parse or `upTo` is absent.
                // A missing `since` is kept as "".
                if (p == null || upTo == null) null
                else CatchupInfo(
                    popup = p,
                    since = c.optString("since"),
                    upTo = upTo,
                    counts = c.optJSONObject("counts").let { ct ->
                        CatchupCounts(
                            buys = ct?.optInt("buys") ?: 0,
                            sells = ct?.optInt("sells") ?: 0,
                            watch = ct?.optInt("watch") ?: 0,
                            voices = ct?.optInt("voices") ?: 0,
                            videos = ct?.optInt("videos") ?: 0,
                            total = ct?.optInt("total") ?: 0,
                            shown = ct?.optInt("shown") ?: 0,
                            more = ct?.optInt("more") ?: 0,
                        )
                    },
                )
            }
            // An empty popups[] still produces a payload when a catchup is present.
            if (popups.isEmpty() && catchup == null) return null
            return PopupPayload(
                engine = d.optInt("engine", 0),
                popups = popups,
                catchup = catchup,
            )
        }
    }
}
