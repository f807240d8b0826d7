/*
 * Renders the admin section of a channel's settings inside a column: one row per admin grant,
 * followed by an input row for adding a new admin by phone number. Each existing row gets its
 * trailing controls from AdminRowContent. The add button hands the typed number to AddAdminAction
 * on appScope. The admins list and the newAdmin field are state owned by the caller and shared
 * with both helpers.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ───── مدیران — شماره‌های دارای admin_grant ───────────────────
@Composable
fun ColumnScope.AdminsGroupContent(
    ctx: Context,
    channelId: String?,
    vm: AppViewModel,
    admins: SnapshotStateList<V6Channels.AdminGrant>,
    newAdmin: MutableState<String>,
    appScope: CoroutineScope,
) {
    // The title falls back to the phone number when no user name is known. The icon tint cycles
    // through AvatarColors by index, so with 5 colors the row at index 7 gets color 2. The first
    // row has no divider.
    admins.forEachIndexed { i, g ->
        SettingRow(
            title = g.userName ?: latinDigits(g.phone),
            subtitle = if (g.accountExists) latinDigits(g.phone)
                else tr("منتظر ثبت‌نام همین شماره", "Waiting for this number to sign up"),
            icon = TgIcons.personFill, iconTint = AvatarColors[i % AvatarColors.size].first,
            divider = i > 0,
            trailing = { with(AdminRowContent(g, appScope, ctx, channelId, admins, vm)) { Content() } },
        )
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Input is passed through latinDigits, then reduced to digits and '+' and cut to 14
            // characters, so '+1 555-0100' is stored as '+15550100'.
            Field(
                newAdmin.value,
                onChange = { v -> newAdmin.value = latinDigits(v).filter { it.isDigit() || it == '+' }.take(14) },
                hint = tr("شماره موبایل مدیر تازه", "New admin's mobile number"),
                singleLine = true, phone = true,
            )
        }
        HSpace(10.dp)
        // The count includes a leading '+', so '+98912345' (9 characters) keeps the button
        // disabled.
        val canAdd = newAdmin.value.length >= 10
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(if (canAdd) accent else TgC.chip)
                .press(canAdd) {
                    // The number is copied and the field cleared before launching, so the
                    // coroutine works on a fixed value and the emptied field disables the button
                    // against a second press.
                    val p = newAdmin.value; newAdmin.value = ""
                    appScope.launch { AddAdminAction(ctx, channelId, p, admins, vm).invoke() }
                },
            contentAlignment = Alignment.Center,
        ) { TgIcon(TgIcons.add, Color.White, 24.dp) }
    }
}
