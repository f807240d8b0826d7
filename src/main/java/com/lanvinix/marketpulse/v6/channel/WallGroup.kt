/*
 * Declares seven wallpaper groups, each pairing a Persian label with an English one; every
 * WallPreset names one group.
 */
package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.v6.L

/**
 * Wallpaper groups. Labels are localized at display ([title]).
 */
enum class WallGroup(val fa: String, val en: String) {
    PatLight("طرح‌دار روشن", "Patterned, light"),
    PatDark("طرح‌دار تیره", "Patterned, dark"),
    Soft("ملایم برای چشم", "Easy on the eyes"),
    GradLight("رنگی روشن", "Colorful, light"),
    GradDark("رنگی تیره", "Colorful, dark"),
    PlainLight("ساده روشن", "Plain, light"),
    PlainDark("ساده تیره", "Plain, dark");
    /**
     * As a getter, this calls L.t again on every read instead of fixing the label when the enum is
     * created.
     */
    val title get() = L.t(fa, en)
}
