/*
 * Renders the access section as three stacked rows in the caller's column: the free toggle, the
 * per-plan rows and the members toggle. The card keeps no state of its own, so each switch only
 * reports the flipped value through its callback and shows a change once the caller updates the
 * flag it passes back in.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.tr

// Access rows: the free-for-everyone toggle, the per-plan rows from <AccessRows>, and the
// selected-members toggle.
@Composable
fun ColumnScope.VisibilityCard(
  free: Boolean,
  plans: SnapshotStateList<String>,
  existing: V6Channels.Channel?,
  members: Boolean,
  onFree: (Boolean) -> Unit,
  onMembers: (Boolean) -> Unit,
) {
  // Tapping the row passes the negated current value, so a tap on true reports false.
  SettingRow(
    title = tr("رایگان برای همه", "Free for everyone"),
    subtitle = tr("هر کسی که وارد اپ شده، حتی بی اشتراک", "Anyone signed in to the app, even without a subscription"),
    trailing = { TgSwitch(on = free) },
    onClick = { onFree(!free) },
  )
  // For a new channel, existing is null and the saved plans default to an empty list.
  AccessRows(plans, existing?.settings?.plans.orEmpty())
  SettingRow(
    title = tr("فهرست منتخب", "Selected members"),
    subtitle = tr("شماره‌ها را از پنل سایت (کانال‌های اپ) وارد کنید", "Add the phone numbers in the website panel (App channels)"),
    trailing = { TgSwitch(on = members) },
    onClick = { onMembers(!members) },
  )
}
