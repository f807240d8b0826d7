package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.v6.L

/**
 * Keys outside this list count as custom in lockPlanLabel and LockPlansCard.
 */
val BUILT_IN_PLAN_KEYS = listOf("vip", "daily", "bronze", "fundamental")

// Persian label of a built-in plan key; any other key is returned as is.
internal fun planLabelFa(key: String): String = when (key) {
    "vip" -> "VIP نوسانگیری"
    "daily" -> "تحلیل عمیق"
    "bronze" -> "برنزی (سایت)"
    "fundamental" -> "VIP بنیادی"
    else -> key
}

// English name of a built-in plan key; any other key is returned as is.
private fun planLabelEn(key: String): String = when (key) {
    "vip" -> "VIP swing trading"
    "daily" -> "Deep analysis"
    "bronze" -> "Bronze (website)"
    "fundamental" -> "VIP fundamental"
    else -> key
}

/** The name of an access key: a built-in key's own name in the app language, else the
 *  website's label when the access options know it, else the key itself. */
fun planLabel(key: String): String =
    if (key in BUILT_IN_PLAN_KEYS) L.t(planLabelFa(key), planLabelEn(key))
    else AccessOptions.labelOf(key) ?: key
