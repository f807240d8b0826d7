/*
 * Holds editable profile fields next to the last values adopted from the server (the base), all as
 * Compose state. adoptProfile fills name and birth. adoptExtended fills bio, gender, country and
 * language. Each group reports dirty only after its own adopt call sets ready or extReady.
 * snapshot gathers trimmed current values, the dirty flags and the raw extended JSON for saving.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.v6.L
import org.json.JSONObject

// فرم ادیت پروفایل: dirty نسبت به «مبنا» محاسبه می‌شود.
internal class ProfileForm {
    var ready by mutableStateOf(false)
        private set
    var extReady by mutableStateOf(false)
        private set

    // ─ مقادیر جاری (حالت فرم)
    var name by mutableStateOf("")
    var birth by mutableStateOf<String?>(null)
    var bio by mutableStateOf("")
    var gender by mutableStateOf("")
    var country by mutableStateOf("ایران")
    var language by mutableStateOf("فارسی")

    // ─ مبنا = سرور
    private var baseName by mutableStateOf("")
    private var baseBirth by mutableStateOf<String?>(null)
    var baseBio by mutableStateOf("")
        private set
    private var baseGender by mutableStateOf("")
    private var baseCountry by mutableStateOf("ایران")
    private var baseLanguage by mutableStateOf("فارسی")

    private var baseRaw: JSONObject = JSONObject()

    /**
     * Surrounding whitespace is ignored, so " Ali" against base "Ali" is not dirty.
     */
    val nameDirty: Boolean get() = ready && name.trim() != baseName.trim()
    val birthDirty: Boolean get() = ready && birth != baseBirth
    val extDirty: Boolean
        get() = extReady && (
            bio.trim() != baseBio.trim()
            || gender != baseGender
            || country != baseCountry
            || language != baseLanguage
        )
    val dirty: Boolean get() = nameDirty || birthDirty || extDirty

    // طول نام (بعد از trim) باید بین 2 و 100 باشد.
    fun nameError(): String? {
        // An unchanged name gives no error, even if the server's name breaks the 2–100 rule.
        if (!nameDirty) return null
        val n = name.trim().length
        return when {
            n == 0 -> L.t("نام نمی\u200cتواند خالی باشد", "The name can't be empty")
            n < 2 -> L.t(
                "نام باید دست کم 2 حرف باشد",
                "The name must be at least 2 characters"
            )
            n > 100 -> L.t(
                "نام نمی\u200cتواند بیشتر از 100 حرف باشد",
                "The name can't be longer than 100 characters"
            )
            else -> null
        }
    }

    // ─ بازتاب سرور: فقط ورودی دست‌نخورده بازنویسی می‌شود؛ مبنا همیشه به‌روز می‌شود.
    fun adoptProfile(p: AccountEdit.Profile) {
        val nn = p.name ?: ""
        // A field still equal to its old base counts as untouched and follows the new server
        // value. An edited field keeps the user's text, but the base still moves, so dirty is then
        // measured against the new server value.
        if (!ready || name.trim() == baseName.trim()) name = nn
        if (!ready || birth == baseBirth) birth = p.birthDate
        baseName = nn
        baseBirth = p.birthDate
        ready = true
    }

    fun adoptExtended(e: AccountEdit.Extended) {
        if (!extReady || bio.trim() == baseBio.trim()) bio = e.bio
        if (!extReady || gender == baseGender) gender = e.gender
        if (!extReady || country == baseCountry) country = e.country
        if (!extReady || language == baseLanguage) language = e.language
        baseBio = e.bio
        baseGender = e.gender
        baseCountry = e.country
        baseLanguage = e.language
        // Kept only so snapshot can pass the server's full extended object along.
        baseRaw = e.raw
        extReady = true
    }

    /**
     * Arguments are positional, so any reordering must follow FormSnap's parameter order. Only
     * name and bio are trimmed here.
     */
    fun snapshot(): FormSnap = FormSnap(
        name.trim(),
        nameDirty,
        birth,
        birthDirty,
        bio.trim(),
        gender,
        country,
        language,
        extDirty,
        baseRaw,
    )

}
