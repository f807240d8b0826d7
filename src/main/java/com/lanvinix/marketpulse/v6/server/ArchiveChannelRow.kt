/*
 * Shows the archive action as a danger-styled settings row that archives nothing itself.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

// "Archive channel" row; tapping it asks for confirmation.
@Composable
private fun ColumnScope.ArchiveChannelRow(confirmArchive: MutableState<Boolean>) {
  // The tap only sets confirmArchive to true, so the owner of that state must show the
  // confirmation and reset the flag afterwards.
  SettingRow(
    title = tr("بایگانی کانال", "Archive channel"),
    subtitle = tr("از فهرست همه برداشته می‌شود؛ پیام‌ها پاک نمی‌شوند", "Removed from everyone's list; posts are kept"),
    icon = TgIcons.Archive,
    danger = true,
    onClick = { confirmArchive.value = true },
  )
}
