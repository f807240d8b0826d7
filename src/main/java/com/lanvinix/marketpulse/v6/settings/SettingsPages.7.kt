package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.media.SecureMedia
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ───────── Notifications (POST_NOTIFICATIONS runtime permission) ───────── */

/** Size of all files under [dir] in bytes (0 if missing). Used for the
 *  disk caches (`cacheDir/charts`, `cacheDir/docs`). */
private fun sizeOf(dir: File): Long =
    if (!dir.exists()) 0L
    else dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

/** Result of the most recent [measureCaches] run. */
private var lastCacheUse: CacheUse? = null

/**
 * Notification settings page: push counts as on only when the app switch is on and the runtime
 * permission is granted.
 */
@Composable
private fun NotifyPage(model: AppViewModel) {
    val ctx = LocalContext.current
    val activity = ctx.findActivity()
    val tick = rememberResumeTick()
    // bumped on each permission result → re-reads the grant state
    var permNonce by remember { mutableIntStateOf(0) }
    // Keyed on both tick and permNonce, so the grant is re-read whenever tick changes and again
    // after each permission-dialog result, not cached for the composition's life.
    val granted = remember(tick, permNonce) { Notifier.hasPermission(ctx) }
    // Channel mute states are re-read only when tick changes; a permission result alone does not
    // refresh them.
    val buysOff  = remember(tick) { Notifier.channelMuted(ctx, "signals") }
    val newsOff = remember(tick) { Notifier.channelMuted(ctx, "notes") }

    // The callback bumps permNonce before reporting, so the next recomposition recomputes granted
    // from the system.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permNonce++
        model.onNotificationPermissionResult(isGranted)
        model.showToast(
            if (isGranted) L.t("اعلان‌ها روشن شد", "Notifications turned on")
            else L.t("بدون اجازه، اعلانی نمایش داده نمی‌شود", "Without permission, no notification can be shown")
        , isGranted)
    }

    // Push is on only when the app's switch is on and the runtime permission is granted.
    val rowOn = model.notifications && granted

    PageFrame(tr("اعلان‌ها و صداها", "Notifications and sounds")) {
        GroupHeader(tr("اعلان‌های اپ", "App notifications"))
        GroupCard {
            AppNotificationsCard(
                granted = granted, model = model, rowOn = rowOn, activity = activity,
                permLauncher = permLauncher, ctx = ctx, buysOff = buysOff,
                newsOff = newsOff)
        }
        GroupNote(tr("خاموش کردن هر کدام از این‌ها کد پیامکی می‌خواهد تا هیچ سیگنالی ناخواسته از دست نرود. روشن کردن دوباره کد نمی‌خواهد.",
            "Turning any of these off needs an SMS code, so no signal is missed by accident. Turning them back on needs no code."))

        GroupHeader(tr("آهنگ اعلان", "Alert tones"))
        GroupCard { AlertTonesCard(ctx) }

        GroupHeader(tr("هر کانال جدا", "Per channel"))
        GroupCard { PerChannelCard(ctx) }
        GroupNote(tr("دو کانال «${sysName(SysChat.Actions)}» و «${sysName(SysChat.Signals)}» جدا بی‌صدا نمی‌شوند؛ فقط کلید «اعلان فوری محتوای تازه» در بالا (با کد پیامکی) آن‌ها را خاموش می‌کند تا هیچ خرید و فروشی ناخواسته از دست نرود. بی‌صدا کردن کانال‌های دیگر فقط اعلان همان کانال را روی همین گوشی پنهان می‌کند.",
            "The \u201c${sysName(SysChat.Actions)}\u201d and \u201c${sysName(SysChat.Signals)}\u201d channels can't be muted on their own; only the \u201cInstant alerts\u201d switch above (with an SMS code) turns them off, so no buy or sell is missed by accident. Muting other channels only hides that channel's alerts on this phone."))
    }
}

/* ─── Cache-size measurement ───
 * Sizes the app's caches:
 *  • cacheDir/charts , cacheDir/docs   — the v6 disk caches
 *  • SecureMedia.usage(ctx)            — stories, voices and videos
 * Runs on Dispatchers.IO, falls back to zeros on failure and remembers the
 * result in `lastCacheUse`. */
private suspend fun measureCaches(ctx: Context): CacheUse {
    val result = withContext(Dispatchers.IO) {
        val cacheDirs = ctx.cacheDir
        // Any exception from SecureMedia.usage or the directory walks is swallowed here and
        // reported as a zero-sized CacheUse instead of propagating to the caller.
        runCatching {
            val use = SecureMedia.usage(ctx)
            CacheUse(
                images = sizeOf(File(cacheDirs, "charts")),
                voices = use.voices,
                stocks = sizeOf(File(cacheDirs, "docs")),
                videos = use.videos,
                stories = use.stories,
            )
        }.getOrElse { CacheUse(0L, 0L, 0L) }
    }
    // Stored after withContext returns, so even a failed run overwrites the previous result with
    // the zero fallback.
    lastCacheUse = result
    return result
}

/**
 * Runs a measurement only for its side effect of filling lastCacheUse; the returned CacheUse is
 * discarded.
 */
public suspend fun warmStorageUse(ctx: Context) {
    measureCaches(ctx)
}
