package com.lanvinix.marketpulse.v6.video

/** محلِ پخشِ یک ویدیو: از کدام گفتگو باز شده، کلیدِ فوکوس، لینکِ صریح (اگر هست)،
 *  پرچمِ `protect` و عنوانِ گفتگو. */
data class VideoPlace(
    val chatId: String,
    val focusKey: String,
    val link: String?,
    val protect: Boolean,
    val chatTitle: String,
)
