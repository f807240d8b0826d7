package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.profile.EditProfilePage
import com.lanvinix.marketpulse.v6.profile.EmailChangePage
import com.lanvinix.marketpulse.v6.profile.PhoneChangePage
import com.lanvinix.marketpulse.v6.tr

private var lastCacheUse: CacheUse? = null

private const val DIR_IMAGES = "charts"

private const val DIR_VIDEOS = "secure:video"

private const val DIR_VOICES = "secure:voice"

private const val DIR_STORIES = "secure:story"

private const val DIR_DOCS = "docs"

internal val TileVideos = Color(0xFF8B6CEF)

internal val TileStories = Color(0xFFEC8A3C)

@Composable
fun SettingsPage(vm: AppViewModel, page: String) {
    // Unknown page keys fall back to an empty Settings frame instead of failing.
    when (page) {
        "account" -> EditProfilePage(vm)
        "legacy" -> LegacyPage(vm)
        "wallpaper" -> WallpaperPage()
        "look" -> LookPage(vm)
        "font" -> FontPage()
        "notify" -> NotifyPage(vm)
        "data" -> DataPage(vm)
        "security" -> SecurityPage(vm)
        "phone" -> PhoneChangePage(vm)
        "email" -> EmailChangePage(vm)
        "lang" -> LangPage()
        "about" -> AboutPage(vm)
        "basis" -> BasisPage(vm)
        else -> PageFrame(title = tr("تنظیمات", "Settings")) {}
    }
}

// ═══════════════════════ shared page frame ═══════════════════════

@Composable
fun PageFrame(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val nav = LocalNav.current
    // The scope is tied to this composition, so an animated pop still running is cancelled when
    // the page leaves.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(
            title = title,
            onBack = onBack ?: { nav.popAnimated(scope) },
            subtitle = subtitle,
            actions = actions,
        )
        // weight(1f) bounds this column to the height left under the top bar, which verticalScroll
        // needs. imePadding comes before the scroll so an open keyboard shrinks the viewport and
        // fields can scroll above it.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            VSpace(8.dp)
            content()
            // Bottom spacer clears the navigation bar plus 28dp so the last item is never hidden
            // behind it.
            Spacer(Modifier.navigationBarsPadding().height(28.dp))
        }
    }
}
