package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.ui.components.tapOrHold
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.profile.plainPhone

// The account header of the Profile tab: avatar, name and phone, and a
// publisher badge when applicable.
class ProfileHeader(
    private val vm: AppViewModel,
    private val context: Context,
    private val accent: Color,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val displayName = vm.displayName
        // A blank phone in the feed counts as absent, so the phone stored in the session is used
        // instead.
        val userPhone = vm.feed?.userPhone?.takeIf { it.isNotBlank() } ?: Session.userPhone(context)
        val phone = plainPhone(userPhone)

        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.card)
                .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read once so the background, the long-press action and the shown content all agree
            // on one value within this composition.
            val avatarPath = vm.avatarPath
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (avatarPath == null) accent else Pal.tile)
                    .tapOrHold(onLongClick = {
                        if (avatarPath != null) vm.clearAvatar()
                        else vm.showToast("برای گذاشتن عکس، یک بار لمس کنید")
                    }) {
                        // The launch throws when no app on the device can handle an image pick,
                        // and the app would crash without this catch.
                        try {
                            avatarPicker.launch("image/*")
                        } catch (e: Exception) {
                            vm.showToast("برنامه\u200cای برای انتخاب عکس پیدا نشد", false)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (avatarPath != null) {
                    // maxPx = 220 keeps the loaded image small for a 52dp tile.
                    RemoteChart(avatarPath, Modifier.size(52.dp), radius = 16.dp, maxPx = 220, onClick = null)
                } else {
                    T(
                        initialsOf(displayName),
                        vz(16.0, FontWeight.ExtraBold, color = Pal.ink),
                    )
                }
                // Declared after the avatar so it draws on top, in the bottom-end corner; it shows
                // a spinner while vm.avatarBusy is true.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Pal.card)
                        .border(1.dp, Pal.border, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (vm.avatarBusy) {
                        CircularProgressIndicator(
                            Modifier.size(11.dp),
                            color = accent,
                            strokeWidth = 1.5.dp,
                        )
                    } else {
                        Icon(Ic.image, size = 11.dp, tint = Pal.muted)
                    }
                }
            }
            // weight(1f) gives the text whatever width is left, so the publisher badge keeps its
            // size and long names are cut to one line.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                T(displayName, vz(16.0, FontWeight.ExtraBold), maxLines = 1)
                Spacer(Modifier.height(3.dp))
                // When plainPhone yields null, a fixed account label is shown instead of a number.
                val phoneText = phone?.let { Fa.d(it) } ?: "متصل به حساب سایت"
                T(
                    phoneText,
                    vz(11.5, FontWeight.Medium, color = Pal.muted),
                    maxLines = 1,
                )
            }
            // The badge appears only when vm.isPublisher is true.
            if (vm.isPublisher) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Pal.greenBg)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    T("تحلیلگر", vz(11.0, FontWeight.Bold, color = Pal.green))
                }
            }
        }
    }
}
