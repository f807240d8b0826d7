package com.lanvinix.marketpulse.v6.server

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvinix.marketpulse.net.V6Channels

/** The editor fields as a create/update draft; title and about are trimmed, a blank colour is none. */
internal fun buildDraft(
  plans: SnapshotStateList<String>,
  title: MutableState<String>,
  about: MutableState<String>,
  color: MutableState<String>,
  protect: MutableState<Boolean>,
  free: MutableState<Boolean>,
  members: MutableState<Boolean>,
): V6Channels.ChannelDraft = V6Channels.ChannelDraft(
  title.value.trim(), about.value.trim(), color.value.ifBlank { null },
  protect.value, free.value, plans.toList(), members.value,
)
