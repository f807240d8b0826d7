package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// Cache and downloads
// ---------------------------------------------------------------------------

/** The total is remembered between opens, so the row reads instantly and a fresh walk corrects it. */
private var lastCacheUse: CacheUse? = null

/**
 * Empty the named cache subfolders and secure media buckets, keeping the folders
 * themselves and any partial downloads.
 */
private suspend fun clearCaches(context: Context, dirs: List<String>) = withContext(Dispatchers.IO) {
    // Secure buckets are cleared through SecureMedia, not the file walk below.
    if (dirs.any { it.startsWith("secure:") }) {
        // Photos are passed as true whenever any "secure:" entry is present, so every secure clear
        // also empties the photo bucket.
        SecureMedia.clear(
            context,
            photos = true,
            videos = dirs.contains("secure:video"),
            voice = dirs.contains("secure:voice"),
            stories = dirs.contains("secure:story")
        )
    }
    // Every entry without the "secure:" prefix is read as a subfolder name under the app cache
    // directory.
    dirs.filterNot { it.startsWith("secure:") }.forEach { name ->
        val dir = File(context.cacheDir, name)
        // A folder that was never created is skipped.
        if (dir.exists()) {
            // A failure stops the walk for this folder only; the remaining folders are still
            // cleared.
            runCatching {
                // walkBottomUp visits children before their folder, so each subfolder is already
                // empty when its delete runs. A folder still holding a ".part" file cannot be
                // deleted, so partial downloads keep their whole path.
                dir.walkBottomUp().forEach { entry ->
                    if (entry != dir) {
                        if (entry.isFile) {
                            if (!entry.name.endsWith(".part")) entry.delete()
                        } else if (entry.isDirectory) {
                            entry.delete()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DataPage(model: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = com.lanvinix.marketpulse.v6.accent
    // This starts from the size kept from the last visit, so the numbers show before the walk in
    // the effect below finishes.
    val use = remember { mutableStateOf(lastCacheUse) }
    val busy = remember { mutableStateOf(false) }
    val askClear = remember { mutableStateOf(false) }

    // With Unit as the key, the measurement runs once each time the page enters composition and
    // not on recomposition.
    LaunchedEffect(Unit) { use.value = measureCaches(context) }
    // Until a measurement arrives the total reads as zero. The bar then draws no segments and the
    // clear-all row does nothing.
    val total = use.value?.total ?: 0L

    // Clears the given folders unless a clear is already running, then measures again.
    fun clear(dirs: List<String>) {
        if (busy.value) return
        // Busy is set before the coroutine starts, so a second tap before the launch runs is also
        // ignored. It only clears after the new measurement, which keeps every clear button
        // blocked until the sizes shown are current.
        busy.value = true
        scope.launch {
            clearCaches(context, dirs)
            // The total is measured again rather than reduced, because ".part" files and
            // undeletable folders survive the clear.
            use.value = measureCaches(context)
            busy.value = false
            model.showToast(L.t("فایل‌های ذخیره‌شده پاک شد", "Downloaded files cleared"))
        }
    }

    PageFrame(tr("داده و حافظه", "Data and storage")) {
        TgSection(tr("حافظهٔ دستگاه", "Device storage")) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(
                    Fa.bytes(total),
                    color = accent,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    tr("تصویر، ویس، استوری و نمودار ذخیره‌شده", "Downloaded media, voice, stories and charts"),
                    color = tg.textSecondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(10.dp))
                // The composition bar: photos in the accent, video in orange, voice in
                // blue, stories and documents in purple, charts in green.
                Row(
                    Modifier.fillMaxWidth().height(9.dp).clip(RoundedCornerShape(5.dp))
                        .background(tg.field)
                ) {
                    listOf(
                        (use.value?.mediaSecure ?: 0L) to tg.accent,
                        (use.value?.videoSecure ?: 0L) to tg.orange,
                        (use.value?.voiceSecure ?: 0L) to tg.blue,
                        (use.value?.storiesSecure ?: 0L) to tg.purple,
                        (use.value?.docs ?: 0L) to tg.purple,
                        (use.value?.charts ?: 0L) to tg.green
                    ).forEach { (size, color) ->
                        if (size > 0 && total > 0) {
                            // Compose rejects a zero weight, so empty categories are skipped
                            // rather than drawn. Weights are relative: photos at 300 KB and voice
                            // at 100 KB split the filled bar 3:1 whatever the other values are.
                            Box(Modifier.fillMaxHeight().weight(size.toFloat()).background(color))
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                listOf(
                    Triple(tr("تصویر", "Photos"), use.value?.mediaSecure ?: 0L, tg.accent),
                    Triple(tr("ویدیو", "Video"), use.value?.videoSecure ?: 0L, tg.orange),
                    Triple(tr("ویس", "Voice"), use.value?.voiceSecure ?: 0L, tg.blue),
                    Triple(tr("استوری", "Stories"), use.value?.storiesSecure ?: 0L, tg.purple),
                    Triple(tr("اسناد", "Documents"), use.value?.docs ?: 0L, tg.purple),
                    Triple(tr("نمودار", "Charts"), use.value?.charts ?: 0L, tg.green)
                ).forEach { (name, size, color) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Box(
                            Modifier.padding(top = 5.dp).size(8.dp)
                                .clip(RoundedCornerShape(2.dp)).background(color)
                        )
                        Text(name, color = tg.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(start = 10.dp).weight(1f))
                        Text(Fa.bytes(size), color = tg.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    tr(
                        "ا‌گاز غیرخصوصی خوصووی '+' در چپ‌راست‌بندی` مگر دسته‌ها می‌کند. ام غیرخصوصی رو ام‌که می‌توان. برای سرماصف ا‌گاز نشود تا سرماصف ما نگهداری نشود. باید رو آذر ام وضع پاک‌سازی کی شده ا مان کنیدا‌نه ماماکئیدا‌نه. احراف سریاح دقت ده دسته مصرف بار ذخیره. احراف را حراف [وقیفه]۲ باشانه هسپر ذخیره.",
                        "Downloaded pictures, voice messages, video and chart images take most of this. Messages stay on the device until you delete them there. Clearing just forgets the copies, each re-downloads when it is needed again. An estimate is a estimate. Once the figures drop, it has worked."
                    ),
                    color = tg.textHint,
                    fontSize = 12.sp
                )
            }
        }

        TgSection(tr("پاک‌سازی به تفکیک", "Clear by type")) {
            listOf(
                Triple(Icons.Outlined.Image, tr("تصاویر ذخیره‌شده", "Downloaded photos"), listOf("secure:photo") to (use.value?.mediaSecure ?: 0L)),
                Triple(Icons.Outlined.Article, tr("اسناد دریافتی", "Received documents"), listOf("docs") to (use.value?.docs ?: 0L)),
                Triple(Icons.Outlined.Mic, tr("پیام‌های صوتی", "Voice messages"), listOf("secure:voice") to (use.value?.voiceSecure ?: 0L)),
                Triple(Icons.Outlined.Movie, tr("ویدیوهای خصوصی", "Private videos"), listOf("secure:video") to (use.value?.videoSecure ?: 0L)),
                Triple(Icons.Outlined.AutoAwesome, tr("استوری‌های خصوصی", "Private stories"), listOf("secure:story") to (use.value?.storiesSecure ?: 0L)),
                Triple(Icons.Outlined.BarChart, tr("تصاویر نمودار", "Chart images"), listOf("charts") to (use.value?.charts ?: 0L))
            ).forEach { (icon, name, target) ->
                val (dirs, size) = target
                TgActionRow(
                    icon = icon,
                    title = name,
                    value = if (size > 0) Fa.bytes(size) else tr("خالی", "Empty"),
                    onClick = {
                        if (size > 0) clear(dirs)
                    },
                    divider = true
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(tg.divider))
            TgActionRow(
                icon = Icons.Outlined.CleaningServices,
                title = tr("پاک کردن همهٔ فایل‌های ذخیره‌شده", "Clear everything"),
                destructive = true,
                onClick = { if (total > 0 && !busy.value) askClear.value = true },
                divider = false
            )
        }

        TgSection(tr("دانلود خودکار", "Automatic download")) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                val dp = model.dataPrefs
                listOf(
                    tr("وای‌فای", "On Wi-Fi"),
                    tr("شبکهٔ همراه", "On cellular"),
                    tr("رومینگ", "Roaming")
                ).forEach { label ->
                    Text(label, color = tg.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // All three network groups bind the same three preferences, so a toggle under
                    // Wi-Fi also flips the matching toggle under cellular and roaming.
                    ToggleRow(tr("تصویر", "Photos"), dp.autoPhoto) { model.setAutoPhoto(it) }
                    ToggleRow(tr("ویدیو", "Video"), dp.autoVideo) { model.setAutoVideo(it) }
                    // The label is compared with the same tr result it was built from, so only the
                    // roaming group matches and has its voice row hidden.
                    if (!label.contains(tr("رومینگ", "Roaming"))) {
                        ToggleRow(tr("ویس", "Voice"), dp.autoVoice) { model.setAutoVoice(it) }
                    }
                    Spacer(Modifier.height(2.dp))
                }
                Text(
                    tr(
                        "دریافت در پس‌زمینه هم از همین گزینه‌ها پیروی می‌کند و هرگز روی شبکهٔ همراه یا رومینگ رسانه دانلود نمی‌شود.",
                        "Background delivery follows the same choices, and never downloads media over cellular or roaming."
                    ),
                    color = tg.textHint,
                    fontSize = 12.sp
                )
            }
        }

        TgSection(tr("کشف خودکار", "Discovery")) {
            ToggleRow(
                label = tr("یادآوری دنبال کردن", "Follow reminder"),
                checked = model.discoveryReminders,
                onChange = { model.setDiscoveryReminders(it) },
                divider = false,
                hint = tr(
                    "وقتی برای ناماد یا صندوق یک‌بار اعلان می‌آید که چند روز است باز نکرده‌اید.",
                    "A notification for a symbol or fund you stopped opening, once after a few days."
                )
            )
        }
    }

    // The message shows the total at the time the dialog opens. Confirming closes the dialog
    // before clear() starts.
    if (askClear.value) {
        TgDialog(
            title = tr("پاک کردن همه فایل‌های ذخیره‌شده؟", "Clear all downloaded files?"),
            message = tr(
                "${Fa.bytes(total)} از حافظه گوشی آزاد می‌شود. پیام‌ها پاک نمی‌شوند و هر فایل هر وقت لازم شد دوباره دانلود می‌شود.",
                "${Fa.bytes(total)} of phone storage will be freed. Messages are not deleted and each file downloads again when needed."
            ),
            confirm = tr("پاک کردن", "Clear"),
            destructive = true,
            onConfirm = {
                askClear.value = false
                clear(listOf("charts", "secure:voice", "docs", "secure:video", "secure:story"))
            },
            onDismiss = { askClear.value = false }
        )
    }
}
