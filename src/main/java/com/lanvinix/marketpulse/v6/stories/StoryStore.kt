package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import java.io.File
import java.util.UUID

internal fun storyUploadDir(context: Context): File = File(context.cacheDir, "story_upload").apply { mkdirs() }

/**
 * The UUID's 32 hex digits without dashes are cut to 24, giving "s6-" plus 24 characters.
 */
internal fun newStoryClientId(): String = "s6-" + UUID.randomUUID().toString().replace("-", "").take(24)
