package com.lanvinix.marketpulse.v6.settings

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.profile.phoneOf
import com.lanvinix.marketpulse.v6.profile.prettyPhone
import com.lanvinix.marketpulse.v6.tr
import java.util.Locale

private val TileVideos = Color(0xFF8B6CEF)
private val TileStories = Color(0xFFEC8A3C)

@Composable
private fun CacheRow(
    vector: ImageVector, colorValue: Color, title: String, size: Long?,
    busy: Boolean, enabled: Boolean, onClear: () -> Unit,
) {
    // The subtitle shows "…" both while the size is unknown and when it cannot be formatted.
    val sub = size?.let { Fa.bytes(it) ?: "…" } ?: "…"
    // Clear is only enabled when no clear is running and a known size is above zero.
    SettingRow(
        title = title, subtitle = sub, icon = vector,
        iconTint = colorValue, enabled = enabled,
        trailing = {
            PillButton(tr("پاک کردن", "Clear"), enabled = !busy && (size ?: 0L) > 0L, onClick = onClear)
        },
    )
}

/** Segmented ring of the cache: one arc per category (images, voices,
 *  videos, stories, documents) drawn over a plain track, so the ring
 *  still shows when the cache is empty. */
@Composable
internal fun StorageRing(use: CacheUse?, modifier: Modifier) {
    val grey = TgC.sep
    Canvas(modifier) {
        val stroke = 14.dp.toPx()
        val pad = stroke / 2f
        // The arcs are inset by half the stroke on every side, so the thick stroke stays inside
        // the canvas bounds.
        val box = Size(size.width - stroke, size.height - stroke)
        val topLeft = Offset(pad, pad)
        // The track is drawn first, so the category arcs paint over it and the gaps between them
        // show the track.
        drawArc(grey, 0f, 360f, false, topLeft, box, style = Stroke(stroke))   // empty track
        val total = use?.total ?: 0L
        // A zero total would divide by zero in the sweep below; in that case only the track is
        // shown.
        if (use != null && total > 0L) {
            // Empty categories are dropped first, so the gap only separates segments that are
            // actually drawn, and a single category closes the ring with no gap.
            val parts = listOf(use.images to Tiles.images, use.voices to Tiles.voices,
                use.videos to TileVideos, use.stories to TileStories, use.docs to Tiles.docs).filter { it.first > 0L }
            val gap = if (parts.size > 1) 4f else 0f                   // tiny space between segments
            var start = -90f                                            // begin at 12 o'clock
            for ((bytes, color) in parts) {
                // Each category's share of the full circle; for example 300 of 1000 total bytes
                // gives 108 degrees.
                val sweep = 360f * bytes / total
                // Half the gap is trimmed from each side of a segment, so 108 degrees with a
                // 4-degree gap draws 104 degrees starting 2 degrees late. A tiny share still shows
                // as at least 1 degree, so the segments can run slightly past 360 in total.
                drawArc(color, start + gap / 2f, (sweep - gap).coerceAtLeast(1f), false,
                    topLeft, box, style = Stroke(stroke, cap = StrokeCap.Butt))
                start += sweep
            }
        }
    }
}

@Composable
private fun SecurityPage(model: AppViewModel) {
    val ctx = LocalContext.current
    val askLogout = rememberLogoutAction(model)
    val appVer = appVersionName(ctx)
    val accentNow = accent

    PageFrame(title = tr("امنیت و دستگاه‌ها", "Security and devices")) {
        // ── This device + logout ───────────────────────────────────
        GroupHeader(tr("این دستگاه", "This device"))
        GroupCard {
            // App version and this device's model at a glance.
            SettingRow(deviceName(), appVer,
                Icons.Outlined.PhoneAndroid, accentNow)
            SettingRow(tr("خروج از این دستگاه", "Log out of this device"), tr("قطع نشست و اعلان‌های این گوشی", "Ends the session and this phone's notifications"),
                Icons.AutoMirrored.Outlined.ExitToApp, TgC.red, chevron = true) { askLogout() }
        }
        GroupNote(tr("ورود به حساب فقط با کد پیامکی به شماره خودتان انجام می‌شود. خروج، اعلان‌های این گوشی را هم قطع می‌کند.", "Logging in only works with an SMS code sent to your own number. Logging out also stops this phone's notifications."))

        // ── Login number ───────────────────────────────────────────
        val nav = LocalNav.current
        GroupHeader(tr("شماره ورود", "Login number"))

        GroupCard {
            // Current login number.
            SettingRow(tr("شماره ورود", "Login number"), prettyPhone(phoneOf(model, ctx)) ?: "—",
                Icons.Outlined.AlternateEmail, TgC.accent)
            SettingRow(tr("تغییر شماره ورود", "Change login number"), tr("با کد پیامکی شماره جدید", "Verify the new number with an SMS code"),
                Icons.Outlined.Phone, TgC.accent, chevron = true) {
                nav.push(Route.Settings("phone"))
            }
        }

        // ── Other devices ──────────────────────────────────────────
        // Other sessions are listed and signed out on the website; the
        // row below points the way.
        GroupHeader(tr("دستگاه‌های دیگر", "Other devices"))
        GroupCard {
            SettingRow(
                tr("مدیریت دستگاه‌ها", "Manage devices"),
                tr("فهرست و بیرون‌کردن از سایت", "List and sign out on the website"),
                Icons.Outlined.AlternateEmail,
                TgC.accent,
            )
        }
        GroupNote(tr("فهرست دستگاه‌های دیگر و بیرون کردنشان فعلا از سایت انجام می‌شود (حساب کاربری، امنیت).", "For now, other devices are listed and signed out on the website (Account, Security)."))
    }
}

/** A readable device label: the model, prefixed with the maker unless
 *  the model already starts with it, with its first letter capitalised;
 *  "Android" when nothing is left. */
internal fun deviceName(): String {
    val man = (Build.MANUFACTURER ?: "").trim()
    val model = (Build.MODEL ?: "").trim()
    // The maker is left out when the model already begins with it, so "abc" with "abc X1" gives
    // "abc X1" rather than "abc abc X1".
    val name = if (man.isNotEmpty() && !model.startsWith(man, ignoreCase = true)) "$man $model" else model
    return name
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
        .ifBlank { "Android" }
}
