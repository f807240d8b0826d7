package com.lanvinix.marketpulse

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.LoginScreen
import com.lanvinix.marketpulse.ui.screens.SupportSheet
import com.lanvinix.marketpulse.ui.screens.ToastOverlay
import com.lanvinix.marketpulse.ui.screens.UpdateBlockScreen
import com.lanvinix.marketpulse.ui.screens.UpdateNoticeSheet
import com.lanvinix.marketpulse.ui.theme.LanviNixTheme
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.SplashTheme
import com.lanvinix.marketpulse.v6.SystemBars
import com.lanvinix.marketpulse.v6.SystemBarsKeeper
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.V6Root
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.cache.ChanCache
import com.lanvinix.marketpulse.v6.channel.WallTiles
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.net.OfflineVault
import com.lanvinix.marketpulse.v6.secure.SecureBox
import com.lanvinix.marketpulse.v6.stories.StoryOpen
import com.lanvinix.marketpulse.v6.video.VideoEntry

class MainActivity : ComponentActivity() {
    // Compose-observable counter bumped by onNewIntent so a notification tap while
    // the app is already open re-runs the deep-link handler below.
    private val newIntents = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opt in to edge-to-edge before the window content is set up.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        V6Prefs.load(this)
        ChanCache.start(this)
        // Apply the app's default system bar setup to the window.
        SystemBars.applyAppDefault(window)
        // Mirror the theme mode to the splash screen, then warm up secure
        // storage and media off the main thread.
        SplashTheme.sync(this)
        Thread {
            SecureBox.ensure(applicationContext)
            // Runs after ensure on the same thread, so the check always sees the prepared storage.
            SecureBox.selfCheck(applicationContext)
            SecureMedia.warmUp(applicationContext)
        }.start()
        OfflineVault.boot(applicationContext)
        // Prefetch the wall tiles in the background.
        Thread { WallTiles.warm(resources.displayMetrics.density) }.start()
        // Set the window background to the resolved theme before Compose composes
        // so the first frame already matches. night forces dark, auto follows the
        // device setting, anything else is light.
        val uiNight = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
        val systemDark = uiNight == Configuration.UI_MODE_NIGHT_YES
        // Only "night" and "auto" are recognised; an unset or unknown mode falls back to light,
        // matching the Compose branch below.
        val initDark = when (V6Prefs.themeMode) {
            "night" -> true
            "auto" -> systemDark
            else -> false
        }
        // 0xFF151E27 exceeds Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the same 32
        // ARGB bits as a negative Int.
        window.setBackgroundDrawable(
            ColorDrawable(if (initDark) 0xFF151E27.toInt() else 0xFFFFFFFF.toInt()),
        )
        setContent {
            // Keeps the system bars in sync while composed.
            SystemBarsKeeper()
            val vm: AppViewModel = viewModel()
            val launchIntent = this@MainActivity.intent
            val loggedIn = vm.loggedIn
            // Reading the counter here makes this composable observe it, so each onNewIntent bump
            // becomes a new key and restarts the effect below.
            val nOfs = newIntents.intValue
            // Re-arm the deep link when a fresh notification intent arrives,
            // even if the user already navigated away from the channel.
            LaunchedEffect(launchIntent, loggedIn, nOfs) {
                // Deep-link extras from a notification tap; "@latest" is the
                // fallback anchor when no post to focus is given.
                val openChat = intent?.getStringExtra("open_chat")
                val openStory = intent?.getStringExtra("open_story")
                // Any of the three deep-link extras closes a playing video, but only for a
                // logged-in user.
                if ((openChat != null || openStory != null || intent?.getStringExtra("open_tab") != null) &&
                    vm.loggedIn && vm.playingVideo != null
                ) {
                    // A deep link arrived while a video is playing: close it so
                    // the target is actually visible.
                    vm.closeVideo()
                }
                // Extras are removed only when handled while logged in. loggedIn is an effect key,
                // so a link tapped before login stays pending and runs once login flips the key.
                if (openStory != null && vm.loggedIn) {
                    // Open the pushed story.
                    intent?.removeExtra("open_story")
                    StoryOpen.fromPush(this@MainActivity, vm, openStory)
                }
                if (openChat != null && vm.loggedIn) {
                    // Open the chat at the focused post, or at the latest one.
                    val focus = intent?.getStringExtra("open_focus") ?: "@latest"
                    V6Ui.pendingRoute = Route.Chat(openChat, focus)
                    vm.goTab(Tab.Signals)
                    intent?.removeExtra("open_chat")
                    intent?.removeExtra("open_focus")
                    intent?.removeExtra("open_focus")
                }
                // Switch to the pushed tab. A video push also carries the video
                // section and the id of the video to open.
                val tab = intent?.getStringExtra("open_tab")
                if (tab != null && vm.loggedIn) {
                    // The section must match an enum name exactly; an unknown name is ignored
                    // without error.
                    intent?.getStringExtra("open_section")?.let { sec ->
                        AppViewModel.VideoSection.entries.firstOrNull { it.name == sec }
                            ?.let { vm.requestVideoSection(it) }
                    }
                    if (tab == "Videos") {
                        // Set before the tab switch and feed load below, so the video id is
                        // already stored when the Videos tab opens.
                        VideoEntry.setNotifiedVideo(
                            intent?.getStringExtra("open_video"))
                    }
                    // An unknown tab name switches nothing, but the extras are still removed
                    // below, so it is not retried.
                    Tab.entries.find { it.name == tab }?.let { vm.goTab(it) }
                    // Load the Videos feed.
                    if (tab == "Videos") vm.loadVideos(true)
                    intent?.removeExtra("open_tab")
                    intent?.removeExtra("open_section")
                    intent?.removeExtra("open_video")
                }
            }
            // Resolve the theme mode into a concrete dark flag for the theme.
            val systemInDark = isSystemInDarkTheme()
            val dark = when (V6Prefs.themeMode) {
                "night" -> true
                "auto" -> systemInDark
                else -> false
            }
            // Push the resolved theme to the view model after each composition.
            val targetDark = dark
            // SideEffect runs only after a composition is committed, so the view model never sees
            // a dark value from a discarded pass.
            SideEffect { vm.syncDark(targetDark) }
            LanviNixTheme(accent = vm.accent, dark = dark) {
                when {
                    // The update gate takes precedence over login.
                    vm.updateBlocking -> UpdateBlockScreen(vm)
                    vm.loggedIn -> V6Root(vm)
                    else -> LoginScreen(vm)
                }
                // The notice sheet sits outside the when, so it can show over the update block,
                // main and login screens alike.
                UpdateNoticeSheet(vm)
                // Support sheet and toasts only on the login and update-block screens.
                if (!vm.loggedIn || vm.updateBlocking) {
                    SupportSheet(vm)
                    ToastOverlay(vm)
                }
            }
        }
    }

    // Store a new intent delivered to the running activity and re-trigger the
    // deep-link handler.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The effect reads the live intent rather than the captured launchIntent, so replacing it
        // here is what makes the new extras visible to the handler.
        setIntent(intent)
        // Any change of value restarts the effect; the number itself is never used.
        newIntents.intValue++
    }

    // Reapply the system bars on resume.
    override fun onResume() {
        super.onResume()
        SystemBars.reapply(window)
    }

    // Keep the splash theme in sync with the current theme mode.
    override fun onStop() {
        super.onStop()
        SplashTheme.sync(this)
    }

    // Reapply the system bars when the window regains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) SystemBars.reapply(window)
    }

    // Reapply the system bars after leaving picture-in-picture.
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (!isInPictureInPictureMode) SystemBars.reapply(window)
    }

}
