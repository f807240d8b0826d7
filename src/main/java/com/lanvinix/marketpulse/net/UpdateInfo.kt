package com.lanvinix.marketpulse.net

/**
 * The update gate's payload from `GET /api/app-version` ([AppVersionGate.parse]): what to do
 * ([action]), the newest version's name, the download link and the texts of the update screen.
 */
data class UpdateInfo(
    val action: UpdateAction,
    val latestName: String,
    val url: String,
    val title: String,
    val message: String,
    val button: String,
) {
    /** Whether there is a download link to open. */
    val hasLink: Boolean get() = url.isNotBlank()
}
