package com.lanvinix.marketpulse.v6.stories

/**
 * برند نمایشی استوری: عنوان، عنوان لاتین، عکس و محافظت لوگو.
 */
data class StoryBrand(
    /** عنوان فارسی برند. */
    val title: String = "استودیو نمونه",
    /** عنوان لاتین برند. */
    val titleEn: String = "Sample Studio",
    /** عکس برند؛ تهی یعنی بدون عکس. */
    val photo: String? = null,
    /** آیا لوگو محافظت شود. */
    val protect: Boolean = true,
)
