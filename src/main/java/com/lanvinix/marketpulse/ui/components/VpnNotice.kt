/*
 * Shows a warning banner about VPN use and decides from an error message whether that banner
 * should appear. isConnectionError scans the message for a fixed set of keywords.
 * VpnNoticeIfConnection calls it and, on a match, renders VpnNotice in its red variant. VpnNotice
 * can also be placed directly, choosing neutral or red colors through isRed.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// ── VPN warning: reusable banner + connection-error detection ──────────────

const val VPN_TITLE = "اگر فیلترشکن (VPN) روشن است، خاموشش کنید"
const val VPN_BODY =
    "این برنامه فقط با اینترنت داخل ایران کار می‌کند. با روشن بودن فیلترشکن، " +
            "اتصال برقرار نمی‌شود — حتی اگر اشتراک شما فعال باشد."

/** Heuristic: does this error message look like a connection/server failure
 *  (where a VPN is the most likely cause)? */
fun isConnectionError(message: String?): Boolean {
    // A null message becomes an empty string, and trimming does the same to whitespace-only input,
    // so all three return false at the next check.
    val m = message?.trim().orEmpty()
    if (m.isEmpty()) return false
    // A plain substring test where any one keyword anywhere in the message is enough; only the
    // Latin "timeout" ignores case, so "Read TIMEOUT" matches while the other keywords must match
    // exactly.
    return m.contains("اتصال") || m.contains("شبکه") || m.contains("سرور") ||
            m.contains("اینترنت") || m.contains("تایم‌اوت") || m.contains("تایم اوت") ||
            m.contains("timeout", ignoreCase = true)
}

/**
 * The standard VPN warning banner.
 */
@Composable
fun VpnNotice(modifier: Modifier = Modifier, isRed: Boolean = false) {
    // isRed switches background, border, icon and title color together; the body text keeps
    // Pal.muted2 in both variants.
    val bg = if (isRed) Pal.redBgWeak else Pal.inner
    val border = if (isRed) Pal.borderRed else Pal.borderInput
    val textColor = if (isRed) Pal.redSoft else Pal.body

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.lock, size = 15.dp, tint = textColor)
            Spacer(Modifier.width(8.dp))
            T(
                text = VPN_TITLE, style = vz(12.0, FontWeight.ExtraBold, color = textColor),
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(6.dp))
        T(text = VPN_BODY, style = vz(10.5, color = Pal.muted2, lineHeight = 19.0))
    }
}

/** Renders [VpnNotice] only when [message] looks like a connection failure. */
@Composable
fun VpnNoticeIfConnection(message: String?, modifier: Modifier = Modifier) {
    // When the message does not match, nothing is emitted and the composable takes no space.
    if (isConnectionError(message)) {
        // The caller's modifier goes on this Box rather than on VpnNotice, so it shapes the
        // wrapper while the banner fills its width.
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            VpnNotice(isRed = true)
        }
    }
}
