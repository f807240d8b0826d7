package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.UpdateAction
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ----- sub-pages -----

@Composable
private fun AboutPage(model: AppViewModel) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAccent.current
    val versionName = appVersionName(context)
    val versionCode = appVersionCode(context)
    // A cached update seeds the check, so a ready Update button shows at
    // once. A cached None/no-link info is not a real update and must not
    // produce a dead button. Without a cached update, the check starts idle
    // and runs on demand.
    val checkStateHolder = remember {
        val cached = model.update
            ?.takeIf { it.action != UpdateAction.None && it.hasLink }
        mutableStateOf<UpdCheck>(cached?.let { UpdCheck.Ready(it) } ?: UpdCheck.Idle)
    }
    // Read through delegation so state changes recompose the page, while the holder itself is
    // passed to aboutPageRunCheck for writes.
    val checkState by checkStateHolder

    PageFrame(tr("درباره نسخه 6", "About version 6")) {
        Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(spec = AvatarSpec.Logo, size = 88.dp)
            VSpace(12.dp)
            T(tr("VIP چشم عقاب", "Cheshm Oghab VIP"), tg(22f, FontWeight.Bold))
            VSpace(2.dp)
            T("$versionName ($versionCode)", ltr(tg(15f, color = TgC.text2)))
        }
        GroupCard {
            LabeledRow("GP") { T(tr("کانال پروژه گراف", "Graph Project Channel"), tg(16f)); T("«example_channel»", ltr(tg(13f, color = TgC.text2))) }
            Rule()
            UrlRow("GH", "Telegram : ", "example-app", "example-user/example-app", "https://github.com/example-user/example-app", tg(16f))
            Rule()
            val m = model.meta
            // A handle is preferred over a display name, and blank strings count as missing.
            val author = m?.authorHandle?.takeIf { it.isNotBlank() } ?: m?.authorName?.takeIf { it.isNotBlank() }
            val channel = m?.channelHandle?.takeIf { it.isNotBlank() } ?: m?.channelName?.takeIf { it.isNotBlank() }
            // Only an author gets a tappable t.me link; otherwise the channel, or
            // CHANNEL_SEARCH_NAME when there is none, is shown as plain text.
            if (author != null) { TgHandleRow(CHANNEL_HANDLE, displayHandle(author), "https://t.me/${tgUsername(author)}") }
            else { LabeledRow(CHANNEL_HANDLE) { T(channel ?: CHANNEL_SEARCH_NAME, tg(16f, FontWeight.SemiBold)) } }
            Rule()
            // A status line, then the action button right next to it. The
            // check runs only on demand, via Api.versionGate.
            when (val c = checkState) {
                is UpdCheck.Idle -> {}
                is UpdCheck.Checking -> LabeledRow("Info") { T(tr("در حال بررسی…", "Checking…"), tg(15f, FontWeight.SemiBold) ) }
                is UpdCheck.Latest -> LabeledRow("Info") { T(tr("نسخه جدید موجود نیست", "No new version"), tg(15f, FontWeight.SemiBold)) }
                is UpdCheck.Failed -> {}
                is UpdCheck.Ready -> LabeledRow("Info") { T(c.info.updatedAt, tg(15f, FontWeight.SemiBold)) }
            }
            (checkState as? UpdCheck.Ready)?.let { ReadyUpdateRow(info = it.info, ctx = context) }
            // Button rules: Ready and Latest offer Retry, Failed offers the accented Check update,
            // and Idle or Checking show no button.
            when (checkState) {
                is UpdCheck.Idle, is UpdCheck.Checking -> {
                }
                is UpdCheck.Ready, is UpdCheck.Latest -> {
                    ActionRow("Retry", tr("بررسی مجدد", "Retry"),) { aboutPageRunCheck(scope, checkStateHolder, context) }
                }
                is UpdCheck.Failed -> {
                    ActionRow("SY", tr("بررسی به‌روزرسانی", "Check update"),
                        accent = accent
                    ) { aboutPageRunCheck(scope, checkStateHolder, context) }
                }
            }
        }

        GroupHeader(tr("نسخه 6 چه دارد", "What version 6 brings"))
        GroupCard {
            Bullet(tr("آیکن لوکس و چشم عقاب در زمان اجرا", "Premium logo and Eagle Eye icons now work at runtime"))
            Rule()
            Bullet(tr("امکان نشانه گذاری (بوک مارک)", "Bookmarking is available"))
            Rule()
            Bullet(tr("نمایش کانال خبر منبع زیر هر پیام", "Show the source news channel below any message"))
            Rule()
            Bullet(tr("قابلیت به اشتراک گذاری پیام", "You can share a message"))
            Rule()
            Bullet(tr("پرهیز از سیستم اعلان در اندروید ۱۳ و بالاتر", "No longer uses the notification system on Android 13+"))
            Rule()
            Bullet(tr("آیکن در نمایش تاریک کاملاً مشکی شد", "The icon became fully black in dark mode"))
            Rule()
            Bullet(tr("کلید بلند گوی مارکت سایدبار شامل تنظیمات بومی تلگرام و بقیه تنظیمات", "The market sidebar speaker button now opens native Telegram settings plus the rest of the settings"))
            Rule()
            Bullet(tr("منوی اصلی فهرست انتخاب جدا کننده های مارکت", "The main menu now lists the market separator choices"))
            Rule()
            Bullet(tr("«خواندن همه» در ردیاب شوخی دست است", "“Mark all as read” in queue tracking is a joke"))
            Rule()
            Bullet(tr("ثبت دوباره‌ی دکمه‌های جلو و عقب موس", "Re-registered the mouse forward/back buttons"))
        }

        GroupCard(modifier = Modifier.padding(top = 14.dp)) {
            ActionRow("ST2", tr("بخش الهام‌بخش (Premium)", "Inspiration (Premium)")) { nav.go(Routes.INSPIRATION) }
        }
    }
}

/**
 * Runs the update check on demand and writes Checking, then Failed, Latest or Ready into the
 * shared state holder.
 */
private fun aboutPageRunCheck(
    scope: CoroutineScope, checkState: MutableState<UpdCheck>, ctx: Context
) {
    // Re-entry guard: a second tap while a check is running does nothing, so only one versionGate
    // request is in flight at a time.
    if (checkState.value is UpdCheck.Checking) return
    // Set before launching so the status row shows "Checking…" and the action buttons disappear at
    // once; the guard above also relies on this value.
    checkState.value = UpdCheck.Checking
    // Runs in the page's remembered scope, so leaving the page cancels the request and the result
    // is never written.
    scope.launch {
        val info = Api.versionGate(ctx)
        checkState.value =
            when {
                // A null result from versionGate is treated as a failed check; the page then shows
                // only the accented "Check update" button, with no status line.
                info == null -> UpdCheck.Failed
                // Same filter as the cached seed in AboutPage: an info with action None or no link
                // counts as "no new version", so Ready always carries a usable link.
                info.action == UpdateAction.None || !info.hasLink -> UpdCheck.Latest
                else -> UpdCheck.Ready(info)
            }
    }
}
