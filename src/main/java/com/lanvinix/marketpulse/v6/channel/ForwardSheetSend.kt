package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.MutableState

// Send the selection, then either close (null result) or show the returned
// message as the error row.
internal suspend fun forwardSheetSend(
  spec: ForwardSpec,
  close: () -> Unit,
  picked: MutableState<Set<String>>,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
) {
  // Busy is cleared on both outcomes, so rows are re-enabled after an error.
  val s = spec.send(picked.value.toList())
  busy.value = false
  if (s == null) close() else error.value = s
}
