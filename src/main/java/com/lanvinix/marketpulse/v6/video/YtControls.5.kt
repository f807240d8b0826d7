package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.ui.components.UriImage
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg

/**
 * ARGB black with alpha 0x59 (89/255, about 35%). Shared by the spinner circle and the pin label
 * so both get the same backdrop.
 */
private val CircleBg = Color(0x59000000)

/** اسپینر لودینگ: دایرهٔ نیمه‌شفاف + پیشرفت دوار سفید + متنِ اختیاری زیر آن. */
@Composable
fun LoadingSpinner(large: Boolean, pin: String?, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.Top,
           horizontalAlignment = Alignment.CenterHorizontally,
           modifier = modifier) {
        // Inner ring against circle: 46dp in 68dp leaves 11dp on each side, and 38dp in 58dp
        // leaves 10dp.
        Box(Modifier.size(if (large) 68.dp else 58.dp).clip(CircleShape).background(CircleBg),
            contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (large) 46.dp else 38.dp),
                color = Color.White, strokeWidth = if (large) 4.dp else 3.5.dp,
                trackColor = Color.Transparent)
        }
        // The spacer sits inside this check, so without a pin the column is just the circle.
        if (pin != null) {
            Spacer(Modifier.height(10.dp))
            T(pin, tg(13f, FontWeight.Medium, Color.White, 18f),
                Modifier.clip(RoundedCornerShape(10.dp)).background(CircleBg)
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }
    }
}

/** پوستر ویدیو: تصویرِ path از ImageCache؛ تا آماده شدن چیزی نمایش داده نمی‌شود. */
@Composable
fun VideoPoster(path: String?, modifier: Modifier = Modifier) {
    path ?: return
    val ctx = LocalContext.current
    // Keyed on path, so a new path starts from null and the previous poster never shows for it.
    var uri by remember(path) { mutableStateOf<android.net.Uri?>(null) }
    // Restarts when path changes and cancels the older load, so a late result cannot overwrite the
    // newer one.
    LaunchedEffect(path) { uri = ImageCache.uriOf(ctx, path) }
    uri?.let { UriImage(it, modifier.fillMaxSize(), 0.dp, ContentScale.Fit, maxPx = 1280, crossfade = false) }
}
