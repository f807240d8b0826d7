/*
 * Lists the editor's format actions, each with a Persian and an English label and the entity type
 * it applies. `Plain` carries no type; the self-check expects it to clear all formats in a range.
 */
package com.lanvinix.marketpulse.v6.edit

import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.v6.L

/**
 * `itemId` comes from `ordinal`, so inserting or reordering entries changes the ids of later
 * entries.
 */
enum class RichFormat(
    private val fa: String,
    private val en: String,
    val type: EntityType?,
) {
    Quote("نقل\u200cقول", "Quote", EntityType.Quote),
    Spoiler("اسپویلر", "Spoiler", EntityType.Spoiler),
    Bold("بولد", "Bold", EntityType.Bold),
    Italic("ایتالیک", "Italic", EntityType.Italic),
    Mono("کد", "Mono", EntityType.Mono),
    Strike("خط\u200cخورده", "Strikethrough", EntityType.Strike),
    Underline("زیرخط", "Underline", EntityType.Underline),
    Link("ساختن لینک", "Create Link", EntityType.Link),
    Plain("ساده", "Regular", null),
    ;

    /**
     * The label is recomputed on every read, not stored.
     */
    val label: String get() = L.t(fa, en)

    /** شناسهٔ ثابت هر قالب: ترتیب اینام به‌علاوهٔ 0x5200. */
    val itemId get() = ordinal + 0x5200
}
