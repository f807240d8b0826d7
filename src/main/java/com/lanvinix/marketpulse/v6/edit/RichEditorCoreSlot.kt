package com.lanvinix.marketpulse.v6.edit

import androidx.compose.runtime.Composable

/** Default wrapper for the editor's core controls: renders [content] unchanged. */
@Composable
internal fun RichEditorCoreSlot(content: @Composable () -> Unit) = content()
