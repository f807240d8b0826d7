package com.lanvinix.marketpulse.ui.screens

/**
 * What a confirmation dialog says, held as data apart from the composable that draws it.
 */
internal class ConfirmCopy(
    val title: String,
    val body: String,
    val warning: String? = null,
    val preview: String? = null,
    val action: String,
    /** Hold-to-confirm instead of a tap. */
    val hold: Boolean = false,
)
