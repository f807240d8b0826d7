/*
 * Shows the pending update held in vm.update in two forms: a full-screen blocking screen that the
 * back button cannot leave, and a dismissible bottom sheet drawn only while vm.updateNotice is
 * true. Both use UpdateButton, which opens the update URL through openLink and shows a toast when
 * the launch fails. Both also use VersionLine, which shows the installed version name beside the
 * advertised one. The sheet's three exits are a scrim tap, a back press and the «بعدا» button, and
 * all of them call vm.dismissUpdate.
 */
package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.AppVersionGate
import com.lanvinix.marketpulse.net.UpdateInfo
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.components.SheetGrip
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.safeTopPadding

/** باز کردن لینک با intent؛ در صورت شکست onFail صدا زده می‌شود. */
private fun openLink(context: Context, url: String, onFail: () -> Unit) {
    // startActivity throws when no activity can handle the VIEW intent, so runCatching turns any
    // launch failure into the onFail callback instead of a crash. FLAG_ACTIVITY_NEW_TASK lets the
    // launch work even when the context is not an Activity.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { onFail() }
}

/** صفحهٔ اجباری آپدیت؛ دکمهٔ برگشت کاری نمی‌کند. */
@Composable
fun UpdateBlockScreen(vm: AppViewModel) {
    // With no pending update there is nothing to show, so the composable emits nothing and returns
    // early.
    val u = vm.update ?: return
    val accent = LocalAccent.current
    val context = LocalContext.current
    // The empty back handler consumes the back press, which keeps the user on this screen.
    BackHandler {}

    // The background is applied before the insets padding, so the app colour fills the area behind
    // the status and navigation bars while the content stays inside them.
    Box(
        Modifier.fillMaxSize()
            .background(Pal.appBg)
            .safeTopPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Scrolling keeps a long update message reachable on short screens; when the content is
        // shorter than the screen, the outer Box centres it.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(Pal.pill),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.refresh, size = 30.dp, tint = accent)
            }
            Spacer(Modifier.height(20.dp))
            T(u.title, vz(17.0, FontWeight.ExtraBold, 30.0).copy(textAlign = TextAlign.Center))
            Spacer(Modifier.height(12.dp))
            T(u.message, vz(13.0, lineHeight = 26.0, color = Pal.body).copy(textAlign = TextAlign.Center))
            Spacer(Modifier.height(24.dp))

            // This launcher opens u.url, and if no activity can take the link it shows a toast
            // saying no browser was found; the sheet builds the same launcher.
            val openUpdate: () -> Unit = {
                openLink(context, u.url) { vm.showToast("مرورگری برای باز کردن لینک پیدا نشد", false) }
            }
            UpdateButton(u, accent, openUpdate)

            Spacer(Modifier.height(14.dp))
            VersionLine(context, u)

            Spacer(Modifier.height(18.dp))
            T(
                "پس از دانلود، فایل را باز کنید و روی همین برنامه نصب کنید. نیازی به حذف برنامه نیست و اطلاعات شما از بین نمی\u200cرود.",
                vz(11.0, lineHeight = 22.0, color = Pal.muted2).copy(textAlign = TextAlign.Center),
            )

            Spacer(Modifier.height(10.dp))
            // Tapping this text calls vm.openSupport(false), which gives the user a route to
            // support while the app is blocked.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .tap(onClick = { vm.openSupport(false) })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T("مشکلی در نصب دارید؟ به پشتیبانی پیام بدهید", vz(11.5, FontWeight.Bold, color = accent))
            }
        }
    }
}

/** برگهٔ اختیاری اعلان آپدیت؛ با لمس بیرون، برگشت یا «بعدا» بسته می‌شود. */
@Composable
fun UpdateNoticeSheet(vm: AppViewModel) {
    // The sheet is drawn only when the notice flag is set and an update exists; if either is
    // missing, nothing is drawn.
    if (!vm.updateNotice) return
    val update = vm.update ?: return
    val accent = LocalAccent.current
    val context = LocalContext.current
    // Here back dismisses the notice instead of being swallowed as it is on the blocking screen.
    BackHandler { vm.dismissUpdate() }

    // The full-screen scrim sits behind the sheet and dismisses the notice when it is tapped.
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).tap(onClick = { vm.dismissUpdate() }),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap handler on the sheet body catches taps inside the sheet, so only taps on
        // the surrounding scrim reach vm.dismissUpdate. The background comes before
        // navigationBarsPadding, so the sheet colour also fills the area behind the navigation
        // bar.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet)
                .navigationBarsPadding()
                .tap(onClick = { })
                .padding(20.dp),
        ) {
            SheetGrip(Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(Pal.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.refresh, size = 18.dp, tint = accent)
                }
                // The gap is a fraction of the width instead of a fixed size, so it grows and
                // shrinks with the screen.
                Spacer(Modifier.fillMaxWidth(0.04f))
                T(
                    update.title,
                    vz(14.5, FontWeight.ExtraBold),
                    Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(10.dp))
            T(
                update.message,
                vz(12.0, lineHeight = 24.0, color = Pal.body),
            )
            Spacer(Modifier.height(16.dp))

            val click: () -> Unit = {
                openLink(context, update.url) { vm.showToast("مرورگری برای باز کردن لینک پیدا نشد", false) }
            }
            UpdateButton(update, accent, click)

            Spacer(Modifier.height(10.dp))
            // This button closes the sheet through the same vm.dismissUpdate call that the scrim
            // and the back press use.
            Box(
                Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
                    .background(Pal.pill)
                    .tap(onClick = { vm.dismissUpdate() }),
                contentAlignment = Alignment.Center,
            ) {
                T("بعدا", vz(12.5, FontWeight.Bold, color = Pal.pillFg))
            }

            Spacer(Modifier.height(12.dp))
            VersionLine(context, update)
            Spacer(Modifier.height(4.dp))
        }
    }
}

/** دکمهٔ «بروزرسانی / دانلود» — فقط وقتی آپدیت لینک داشته باشد. */
@Composable
private fun UpdateButton(info: UpdateInfo, accent: Color, onClick: () -> Unit) {
    // Without a link there is nowhere to send the user, so no button is drawn. On the blocking
    // screen this leaves the support link as the only action.
    if (!info.hasLink) return
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
            .background(accent)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the label on one line inside the fixed 50dp-tall button.
        T(info.button, vz(14.0, FontWeight.ExtraBold, color = Pal.ink), maxLines = 1)
    }
}

/** نمایش «نسخه فعلی شما X • نسخه تازه Y». */
@Composable
private fun VersionLine(context: android.content.Context, info: UpdateInfo) {
    val mine = AppVersionGate.myName(context)
    // The new version is added only when latestName has visible characters. A latestName of "" or
    // "  " leaves only the installed version, while a value such as "2.1" shows both versions
    // separated by a bullet.
    val line = if (info.latestName.isNotBlank())
        "نسخه فعلی شما ${Fa.d(mine)} • نسخه تازه ${Fa.d(info.latestName)}"
    else
        "نسخه فعلی شما ${Fa.d(mine)}"
    // The outer full-width Box centres the rounded badge, and the badge itself only wraps its
    // single line of text.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Pal.inner)
                .border(1.dp, Pal.borderSoft, RoundedCornerShape(10.dp))
                .padding(horizontal = 11.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(
                line,
                vz(10.5, FontWeight.Medium, color = Pal.muted2),
                maxLines = 1,
            )
        }
    }
}
