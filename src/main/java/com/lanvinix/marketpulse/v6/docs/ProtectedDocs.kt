package com.lanvinix.marketpulse.v6.docs

import com.lanvinix.marketpulse.v6.L

/**
 * Gate for protected documents in the Docs tab: only PDFs can be opened in-app,
 * everything else shows a placeholder.
 */
internal object ProtectedDocs {

    /** Whether [name]'s type can be opened in-app (else: placeholder). */
    fun viewable(name: String): Boolean =
        name.substringAfterLast('.', "").trim().equals("pdf", ignoreCase = true)

    /** Placeholder copy for a protected (non-viewable) document — localized (fa/en). */
    fun blockedText(): String = L.t(
        "این فایل محافظت‌شده است و فقط مدیران کانال می‌توانند بازش کنند.",
        "This file is protected; only the channel admins can open it.",
    )

    /** Short placeholder label for a protected document. */
    fun blockedHint(): String = L.t("محافظت‌شده · فقط مدیران کانال", "Protected · channel admins only")
}
