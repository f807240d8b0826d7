package com.lanvinix.marketpulse.v6.stories

/**
 * یک استوریِ چت، با رسانه، لایه‌های رو و زمان‌بندی‌اش.
 */
data class Story(
    val id: String,
    val chat: String,
    val kind: String,
    val media: StoryMedia?,
    val background: String?,
    val overlays: List<StoryOverlay>,
    val displaySec: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val seen: Boolean,
    val views: Int?,
    val authorId: String?,
    val manage: Boolean? = null,
    val audience: List<String>? = null,
    val notify: Boolean? = null,
)
