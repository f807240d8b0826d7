package com.lanvinix.marketpulse.v6.server

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route

import kotlinx.coroutines.CoroutineScope

// Creates a new channel or updates the existing one from the editor fields. On success the channel is
// cached, the channel list refreshed, and a new channel opens straight in its chat.
suspend fun saveChannel(
  isNew: Boolean,
  ctx: Context,
  channelId: String?,
  appScope: CoroutineScope,
  vm: AppViewModel,
  nav: NavState,
  scope: CoroutineScope,
  plans: SnapshotStateList<String>,
  title: MutableState<String>,
  about: MutableState<String>,
  color: MutableState<String>,
  protect: MutableState<Boolean>,
  free: MutableState<Boolean>,
  members: MutableState<Boolean>,
  saving: MutableState<Boolean>,
) {
  val draft = buildDraft(plans, title, about, color, protect, free, members)
  val result =
    if (isNew) {
      V6Channels.create(ctx, draft)
    } else {
      // When editing, channelId must be non-null; the !! throws otherwise, before any request is
      // sent.
      V6Channels.update(ctx, channelId!!, draft)
    }
  // Reset before branching on the result, so the saving flag clears on both success and error.
  saving.value = false
  when (result) {
    is Api.Result.Ok -> {
      // The channel returned by the server is cached before the list refresh starts.
      ChannelStore.putChannel(result.data)
      ChannelStore.refresh(ctx, appScope, force = true)
      if (isNew) {
        vm.showToast(L.t("کانال ساخته شد", "Channel created"))
        // Replace the editor with the new channel's chat.
        nav.pop()
        // Chat routes take "ch:" plus the server-assigned id from the response.
        nav.push(Route.Chat("ch:${result.data.id}"))
      } else {
        vm.showToast(L.t("ذخیره شد", "Saved"))
        nav.popAnimated(scope)
      }
    }
    is Api.Result.Err -> vm.showToast(result.message, false)
  }
}
