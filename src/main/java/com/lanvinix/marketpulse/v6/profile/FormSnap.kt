package com.lanvinix.marketpulse.v6.profile

import org.json.JSONObject

/** Immutable snapshot of the profile edit form, with dirty flags per field group. */
internal class FormSnap(
    val name: String,
    val nameDirty: Boolean,
    val birth: String?,
    val birthDirty: Boolean,
    val bio: String,
    val gender: String,
    val country: String,
    val language: String,
    val extDirty: Boolean,
    val baseRaw: JSONObject,
) {
    /** Copies baseRaw (or starts empty if the copy fails) and overwrites the form's extended keys. */
    fun mergedExtended(): JSONObject = (try { JSONObject(baseRaw.toString()) } catch (_: Exception) { JSONObject() }).apply {
        // Writes go to the parsed copy, so baseRaw stays unchanged and its other keys pass
        // through.
        put("gender", gender); put("country", country)
        // Empty strings are still written, replacing earlier values rather than removing keys.
        put("language", language); put("bio", bio)
    }
}
