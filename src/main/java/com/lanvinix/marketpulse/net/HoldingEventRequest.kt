package com.lanvinix.marketpulse.net

import org.json.JSONArray
import org.json.JSONObject

/** One call to the holding-event endpoint. Every action carries the `eventId`; `revision` and
 *  `mode` are sent when set, and the answer actions (preview/apply/correct) add the `kind` plus
 *  the new-state fields. */
data class HoldingEventRequest(
    val action: String,
    val eventId: String,
    val revision: Int? = null,
    val mode: String? = null,
    val kind: HoldingEventKind? = null,
    val newQty: Double? = null,
    val cashInToman: Double? = null,
    val cashOutToman: Double? = null,
    val expect: List<HoldingEventExpectRow> = emptyList(),
) {
    // preview, apply and correct carry the answer fields; missing values are sent as JSON null.
    private val isAnswerAction: Boolean
        get() = action == "preview" || action == "apply" || action == "correct"

    // `expect` is sent as a plain JSON array of id/quantity/buyPrice rows. An empty list emits no field.
    fun toJson(): JSONObject = JSONObject().apply {
        put("action", action)
        put("eventId", eventId)
        revision?.let { put("revision", it) }
        mode?.let { put("mode", it) }
        // Other actions never send kind or the three amount keys, even when those properties are
        // set.
        if (isAnswerAction) {
            // Unlike the amount fields below, a null kind leaves the key out instead of sending
            // JSON null.
            kind?.let { put("kind", it.key) }
            // put returns the JSONObject itself, never null, so the elvis branch runs only when
            // the value is null; each amount key is always present for answer actions.
            newQty?.let { put("newQty", it.evSafe()) } ?: put("newQty", JSONObject.NULL)
            cashInToman?.let { put("cashInToman", it.evSafe()) } ?: put("cashInToman", JSONObject.NULL)
            cashOutToman?.let { put("cashOutToman", it.evSafe()) } ?: put("cashOutToman", JSONObject.NULL)
        }
        if (expect.isNotEmpty()) {
            put("expect", JSONArray().apply {
                expect.forEach { row ->
                    put(JSONObject()
                        .put("id", row.id)
                        .put("quantity", row.quantity.evSafe())
                        .put("buyPrice", row.buyPrice.evSafe()))
                }
            })
        }
    }
}
