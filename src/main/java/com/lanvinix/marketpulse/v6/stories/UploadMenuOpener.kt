/*
 * A click action that puts its upload into the shared uploadMenu state, replacing any upload
 * already stored there.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.MutableState

internal class UploadMenuOpener(
    private val up: StoryUpload,
    private val uploadMenu: MutableState<StoryUpload?>,
) : () -> Unit {
    override fun invoke() { uploadMenu.value = up }
}
