package com.lanvinix.marketpulse.v6.channel


// Send the selection, then either close (null result) or show the returned
// message as the error row.
internal suspend fun forwardSelectedChannels(
  spec: ForwardSpec,
  close: () -> Unit,
  picked: Set<String>,
  busy: (Boolean) -> Unit,
  error: (String?) -> Unit,
) {
  // Busy is cleared on both outcomes, so rows are re-enabled after an error.
  val s = spec.send(picked.toList())
  busy(false)
  if (s == null) close() else error(s)
}
