package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.tr

// Access rows: the free-for-everyone toggle, the per-plan rows from <AccessRows>, and the
// selected-members toggle.
@Composable
private fun ColumnScope.AccessSettingsContent(
  free: MutableState<Boolean>,
  plans: SnapshotStateList<String>,
  existing: V6Channels.Channel?,
  members: MutableState<Boolean>,
) {
  // The free and selected-members toggles are independent here, so both can be on at once.
  SettingRow(
    title = tr("رایگان برای همه", "Free for everyone"),
    subtitle = tr("هر کسی که وارد اپ شده، حتی بی اشتراک", "Anyone signed in to the app, even without a subscription"),
    trailing = { TgSwitch(on = free.value) },
    onClick = { free.value = !free.value },
  )
  // A new channel, or one without settings, passes an empty list of saved plans.
  AccessRows(plans, existing?.settings?.plans.orEmpty())
  SettingRow(
    title = tr("فهرست منتخب", "Selected members"),
    subtitle = tr("شماره‌ها را از پنل سایت (کانال‌های اپ) وارد کنید", "Add the phone numbers in the website panel (App channels)"),
    trailing = { TgSwitch(on = members.value) },
    onClick = { members.value = !members.value },
  )
}
