package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.v6.channel.ConfirmText

/** پرونده‌های یک ویدیو همراه با پیغام و متنِ تأییدِ افزودن. */
class VideoFilesInfo(
    val files: List<AttachedFile>,
    val notice: String?,
    val confirmOnAdd: ConfirmText?,
)
