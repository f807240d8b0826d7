package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AttachedFile

/** مشخصاتِ مدیریتِ پرونده‌های یک ویدیو. */
class VideoFilesSpec(
    val files: List<AttachedFile>,
    val load: (suspend () -> Api.Result<VideoFilesInfo>)? = null,
    val notice: String? = null,
    val canAttach: Boolean,
    val attach: (suspend (Api.DocUpload, String) -> Api.Result<List<AttachedFile>>)? = null,
    val detach: (suspend (AttachedFile) -> Api.Result<List<AttachedFile>>)? = null,
)
