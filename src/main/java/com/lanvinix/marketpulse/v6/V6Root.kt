/*
 * Composes the app's main screen as one full-screen box, stacking in drawing order the tab layer
 * with its bottom bar, pushed route screens, video, sheet, menu and promo hosts, and a top layer
 * of overlays. Effects keyed on sign-in state load account data and run polling loops only while
 * the lifecycle is at least STARTED. Navigation requests come from the view model as tab fields
 * plus a changing navTick. applyLegacyTab turns each new tick into V6Ui tab state and pushes onto
 * a NavState, which is shared through NavBus and LocalNav. Back presses are split across several
 * BackHandlers, and every one of them stays disabled while the popup, Telegram nudge or batch
 * confirm is showing.
 */
package com.lanvinix.marketpulse.v6

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.WelcomeVoiceGate
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.channel.ChannelPhotosScreen
import com.lanvinix.marketpulse.v6.channel.ChatInfoScreen
import com.lanvinix.marketpulse.v6.channel.ChatScreen
import com.lanvinix.marketpulse.v6.channel.MessageMenuLayer
import com.lanvinix.marketpulse.v6.chats.ChatsTab
import com.lanvinix.marketpulse.v6.chats.unreadChatsCount
import com.lanvinix.marketpulse.v6.docs.ProtectedDocScreen
import com.lanvinix.marketpulse.v6.portfolio.PortfolioTab
import com.lanvinix.marketpulse.v6.profile.ProfileTab
import com.lanvinix.marketpulse.v6.promo.PromoPage
import com.lanvinix.marketpulse.v6.promo.PromoPopupHost
import com.lanvinix.marketpulse.v6.search.SearchScreen
import com.lanvinix.marketpulse.v6.server.ChannelEditScreen
import com.lanvinix.marketpulse.v6.settings.SettingsPage
import com.lanvinix.marketpulse.v6.settings.SettingsTab
import com.lanvinix.marketpulse.v6.stories.StoryComposeScreen
import com.lanvinix.marketpulse.v6.stories.StoryViewerScreen
import com.lanvinix.marketpulse.v6.tutorials.TutorialsScreen
import com.lanvinix.marketpulse.v6.video.VideoEntry
import com.lanvinix.marketpulse.v6.video.VideoEntryHost
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Auto-refreshes the feed while signed in and the lifecycle is at least STARTED, cancelling when stopped.
 */
@Composable
private fun FeedAutoRefresh(model: AppViewModel) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on loggedIn, so signing out restarts the effect, which returns at once and ends any
    // running loop; signing in starts a fresh loop.
    LaunchedEffect(lifecycle, model.loggedIn) {
        if (!model.loggedIn) return@LaunchedEffect
        // repeatOnLifecycle runs the block each time the lifecycle reaches STARTED and cancels it
        // when it falls below, so polling stops in the background and starts fresh on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The gap is in seconds: 12 online, 480 offline. Offline gives delay(480000) ms, 8
                // minutes. The wait comes before each refresh, so the first refresh after starting
                // comes one full gap later.
                val gap = if (model.offlineMode) 480 else 12
                delay(gap * 1000L)
                model.autoRefreshAll()
            }
        }
    }
}

/**
 * Bridges the legacy tab / videosTab / wantSettings / pendingRoute flags onto the route stack.
 * Consumes the flags once (resets them).
 */
private fun applyLegacyTab(model: AppViewModel, nav: NavState) {
    // Clearing first makes every legacy tab change land on an empty route stack, so screens pushed
    // earlier are dropped and the tab layer shows.
    nav.clear()
    when (model.tab) {
        Tab.Signals -> V6Ui.tab = "chats"
        Tab.Portfolio -> {
            V6Ui.tab = "port"
            // portSeg records the segment, and BottomBar reads it back to pick the Tab when the
            // portfolio pill is pressed again.
            V6Ui.portSeg = "basket"
        }
        Tab.MyPortfolio -> {
            V6Ui.tab = "port"
            V6Ui.portSeg = "mine"
        }
        Tab.Watch -> {
            V6Ui.tab = "port"
            V6Ui.portSeg = "watch"
        }
        // wantSettings only chooses between the settings and profile tabs here; it is cleared just
        // below so later ticks fall back to profile.
        Tab.Profile -> V6Ui.tab = if (V6Ui.wantSettings) "settings" else "profile"
        Tab.Videos -> {
            V6Ui.tab = "chats"
            // Try to open the video section through VideoEntry; otherwise push the section's chat.
            val section = if (model.videosTab == AppViewModel.VideoSection.Vip) "vipvideos" else "daily"
            val video = if (model.videosRequested != null) "@latest" else null
            // If openFromTab returns false, a plain Chat route with the same section id and video
            // key is pushed, so the section still opens.
            if (!VideoEntry.openFromTab(model, nav, section, video)) {
                nav.push(Route.Chat(section, video))
            }
        }
    }
    V6Ui.wantSettings = false
    // The pending route is handled after the tab step, so it is pushed above any video chat route
    // pushed for Tab.Videos.
    val pending = V6Ui.pendingRoute
    if (pending != null) {
        // A chat route goes through VideoEntry first; anything else is pushed directly.
        if (pending is Route.Chat) {
            // If VideoEntry.open declines the chat id, the route is pushed unchanged, keeping its
            // focusKey.
            if (!VideoEntry.open(model, pending.id, pending.focusKey, nav)) nav.push(pending)
        } else {
            nav.push(pending)
        }
    }
    // Cleared after use so a later navTick does not push the same route again.
    V6Ui.pendingRoute = null
}

@Composable
fun V6Root(vm: AppViewModel) {
    val context = LocalContext.current

    FeedAutoRefresh(vm)

    // Each load effect is keyed on loggedIn, so it runs again on every sign-in but does nothing
    // while signed out.
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) vm.loadTermsStatus() }
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) vm.loadWelcomeVoice() }
    // Load the Telegram links once someone is signed in.
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) vm.loadTelegram() }

    // Whenever the terms block the app, make sure the terms gate is required.
    LaunchedEffect(vm.termsBlocking) { if (vm.termsBlocking) vm.ensureTermsRequired() }

    // Once-only (guarded by [Notifier]) ask for notification permission on API 33+.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        vm.onNotificationPermissionResult(granted)
    }
    // Keyed on Unit, so the check runs once while V6Root stays in composition. The asked flag is
    // written before launching, so a dismissed dialog is not shown again; the result goes to
    // onNotificationPermissionResult.
    LaunchedEffect(Unit) {
        if (!Notifier.hasPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Notifier.permissionAsked(context)
        ) {
            Notifier.setPermissionAsked(context)
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Open the checkout URL in the browser as soon as one is set, and report a failed launch.
    val checkout = vm.checkoutUrl
    // Keyed on the URL itself: a null URL does nothing, and setting the same URL again without a
    // change in between does not relaunch.
    LaunchedEffect(checkout) {
        checkout?.let { url ->
            val opened = runCatching {
                // runCatching turns any exception from startActivity, such as no app handling the
                // URL, into false. NEW_TASK is needed when the context is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            }.getOrDefault(false)
            // checkoutOpened runs whether or not the launch worked; checkoutLaunchFailed follows
            // only on failure.
            vm.checkoutOpened()
            if (!opened) vm.checkoutLaunchFailed()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // On resume, recheck the payment and reload the batch status.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME reacts. An observer added while the lifecycle is already resumed is sent
        // ON_RESUME too, so both calls also run once when first composed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.recheckAfterPayment()
                vm.loadBatchStatus(true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing on dispose, or when lifecycleOwner changes, keeps observers from piling up and
        // firing twice.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Foreground checks while signed in; they repeat on STARTED and cancel when stopped.
    LaunchedEffect(lifecycleOwner, vm.loggedIn) {
        if (!vm.loggedIn) return@LaunchedEffect
        // resumeChecks runs two loops; leaving STARTED cancels both together, and returning starts
        // both again.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            resumeChecks(context, vm)
        }
    }

    // remember keeps one NavState across recompositions; the effect below hands the same instance
    // to NavBus for code outside composition.
    val nav = remember { NavState() }
    DisposableEffect(nav) {
        NavBus.nav = nav
        // Only clear the bus when this instance still owns it.
        onDispose { if (NavBus.nav === nav) NavBus.nav = null }
    }

    // Bridge legacy tab changes onto the route stack, applying each navTick once.
    val seenTick = remember { mutableIntStateOf(0) }
    // The seenTick comparison makes each tick value apply once. An initial navTick of 0 equals
    // seenTick and does nothing, while a value of 3 is applied once and stored.
    LaunchedEffect(vm.navTick) {
        if (vm.navTick != seenTick.intValue) {
            seenTick.intValue = vm.navTick
            applyLegacyTab(vm, nav)
        }
    }

    // The app-wide direction comes from L.direction; the overlay layers below override it with
    // RTL.
    CompositionLocalProvider(LocalNav provides nav, LocalLayoutDirection provides L.direction) {
        // Box children draw in order, so later ones sit above earlier ones: routes over tabs, then
        // video, sheets, menus, message menu, promo popup and the top layer.
        Box(modifier = Modifier.fillMaxSize().background(TgC.bg)) {
            // The tabs at the root, route screens stacked above them.
            NavHost(
                nav,
                { TabsLayer(vm) },
                { route -> RouteScreen(vm, route) }
            )
            VideoEntryHost(vm)
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                NavOverlay(vm)
            }
            MenuLayer()
            // Message action popup.
            MessageMenuLayer()
            PromoPopupHost(vm)

            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                // The enclosing BoxScope is passed along so BoxOverlaysContent can align its
                // children within the root box.
                navTopLayer(vm, this)
            }
        }
    }

    // Back closes the manage dialog, server page, lightbox and subscriptions through their ViewModel flags.
    BackHandler(enabled = vm.manageRow != null && !vm.popupShowing && !vm.telegramNudgeShowing &&
        !vm.batchConfirmShowing) {
        // With a delete pending, back cancels only the delete; a second back closes the manage
        // dialog.
        if (vm.pendingDelete != null) vm.cancelDelete() else vm.closeManage()
    }
    // Disabled while the lightbox is open, so back closes the lightbox first and the server page
    // on the next press.
    BackHandler(enabled = vm.openPageId != null && !vm.popupShowing && !vm.lightboxOpen &&
        !vm.telegramNudgeShowing && !vm.batchConfirmShowing) { vm.closeServerPage() }
    BackHandler(enabled = vm.lightboxOpen && !vm.popupShowing && !vm.telegramNudgeShowing &&
        !vm.batchConfirmShowing) { vm.closeLightbox() }
    // Requiring termsGate == null keeps back from closing subscriptions while the terms gate is
    // up.
    BackHandler(enabled = vm.subscriptionsOpen && vm.termsGate == null && !vm.popupShowing &&
        !vm.telegramNudgeShowing && !vm.batchConfirmShowing) { vm.closeSubscriptions() }

    // With no route or overlay open, back from port/settings/profile steps to the Chats tab.
    val atRootTab = V6Ui.tab == "chats"
    // overlayOpen is true whenever any route is on the stack.
    val overlayOpen = nav.stack.isNotEmpty()
    val subsOpen = vm.subscriptionsOpen
    val pageOpen = vm.openPageId != null
    val lightboxOpen = vm.lightboxOpen
    val manageOpen = vm.manageRow != null
    // For example, on the port tab with an empty stack and nothing open, back calls
    // goTab(Tab.Signals). On the chats tab this handler is disabled, so back is not handled here.
    BackHandler(enabled = !overlayOpen && !atRootTab && !subsOpen && !pageOpen && !lightboxOpen && !manageOpen &&
        !vm.popupShowing && !vm.telegramNudgeShowing && !vm.batchConfirmShowing) { vm.goTab(Tab.Signals) }
}

@Composable
internal fun TabsLayer(vm: AppViewModel) {
    Box(modifier = Modifier.fillMaxSize().background(TgC.bg)) {
        // While the welcome voice locks the app, every tab but Profile and Settings shows its gate.
        val showWelcomeGate = vm.welcomeVoiceLocks && V6Ui.tab != "profile" && V6Ui.tab != "settings"
        if (showWelcomeGate) {
            // Lay the gate out right-to-left.
            CompositionLocalProvider(LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Rtl) {
                // The 90dp bottom padding keeps the gate clear of the bar, which is 66dp tall with
                // a 10dp bottom margin.
                Box(modifier = Modifier.fillMaxSize().background(Pal.appBg).safeTopPadding().padding(bottom = 90.dp)) {
                    WelcomeVoiceGate(vm)
                }
            }
        } else {
            // Any tab value other than the three named ones, "chats" included, shows ChatsTab.
            when (V6Ui.tab) {
                "settings" -> SettingsTab(vm)
                "port" -> PortfolioTab(vm)
                "profile" -> ProfileTab(vm)
                else -> ChatsTab(vm)
            }
        }
        // Drawn after the content so the bar sits on top of it, aligned to the bottom.
        BottomBar(vm, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** The screen a route hosts. */
@Composable
internal fun RouteScreen(vm: AppViewModel, route: Route) {
    // Only Route.Chat checks the welcome-voice lock; every other route opens its screen directly.
    when (route) {
        is Route.Chat ->
            if (vm.welcomeVoiceLocks) {
                // Chats respect the welcome-voice lock too: show the gate under a title bar.
                val nav = LocalNav.current
                // The scope runs the animated pop that the title bar's back action starts.
                val scope = rememberCoroutineScope()
                Column(modifier = Modifier.fillMaxSize().background(Pal.appBg)) {
                    TopBar(
                        tr("خوش آمدید", "Welcome"),
                        { nav.popAnimated(scope) }
                    )
                    // Lay the gate out right-to-left.
                    CompositionLocalProvider(LocalLayoutDirection provides
                        androidx.compose.ui.unit.LayoutDirection.Rtl) {
                        WelcomeVoiceGate(vm)
                    }
                }
            } else {
                ChatScreen(vm, route.id, route.focusKey)
            }
        is Route.ChatInfo -> ChatInfoScreen(vm, route.id)
        is Route.Settings -> SettingsPage(vm, route.page)
        // Search and ChatSearch share SearchScreen; ChatSearch also passes its chatId.
        Route.Search -> SearchScreen(vm)
        is Route.ChatSearch -> SearchScreen(vm, route.chatId)
        is Route.ChannelEdit -> ChannelEditScreen(vm, route.id)
        is Route.Stories -> StoryViewerScreen(vm, route.chatId, route.storyId)
        is Route.StoryCompose -> StoryComposeScreen(vm, route.chatId)
        Route.Tutorials -> TutorialsScreen(vm)
        is Route.ChannelPhotos -> ChannelPhotosScreen(vm, route.chatId, route.index)
        is Route.DocView -> ProtectedDocScreen(vm, route.path, route.name)
        Route.Promo -> PromoPage(vm)
    }
}

/**
 * Glass pill bottom nav: Chats · Portfolio · Settings · Profile, with an unread badge on Chats.
 */
@Composable
private fun BottomBar(model: AppViewModel, modifier: Modifier = Modifier) {
    // Read once per composition and used for the active pill's background, icon and label.
    val accentColor = accent
    val unreadChats = unreadChatsCount(model)

    val items = listOf(
        BarItem("chats", tr("گفتگوها", "Chats"), TgIcons.ChatBubble, TgIcons.ChatBubbleFill),
        BarItem("port", tr("پورتفو", "Portfolio"), TgIcons.PieChart, TgIcons.PieChartFill),
        BarItem("settings", tr("تنظیمات", "Settings"), TgIcons.settings, TgIcons.settingsFill),
        BarItem("profile", tr("پروفایل", "Profile"), TgIcons.AccountCircle, TgIcons.AccountCircleFill)
    )

    Row(
        modifier = modifier.navigationBarsPadding().padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
            .fillMaxWidth().height(66.dp).glass(33.dp).padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        items.forEach { item ->
            val active = V6Ui.tab == item.id
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(28.dp))
                    .background(if (active) accentColor.copy(alpha = if (Pal.isLight) 0.12f else 0.20f) else Color.Transparent)
                    .press {
                        when (item.id) {
                            // The portfolio pill reopens the last portfolio segment.
                            "port" -> model.goTab(
                                when (V6Ui.portSeg) {
                                    "mine" -> Tab.MyPortfolio
                                    "watch" -> Tab.Watch
                                    else -> Tab.Portfolio
                                }
                            )
                            "chats" -> {
                                // Pressing Chats while already on it increments chatsTopTick, a
                                // counter other code can watch, before the usual goTab call.
                                if (V6Ui.tab == "chats") V6Ui.chatsTopTick++
                                model.goTab(Tab.Signals)
                            }
                            "settings" -> goSettings(model)
                            else -> model.goTab(Tab.Profile)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box {
                        TgIcon(if (active) item.iconOn else item.icon, if (active) accentColor else TgC.text2, 25.dp)
                        // The badge shows only on the Chats pill and only for a count above zero,
                        // offset up and right of the icon.
                        if (item.id == "chats" && unreadChats > 0) {
                            UnreadBadge(unreadChats, modifier = Modifier.align(Alignment.TopEnd).offset(x = 12.dp, y = (-6).dp))
                        }
                    }
                    // Active labels are bold and accent-coloured; maxLines = 1 keeps long labels
                    // from wrapping in the narrow pill.
                    T(item.label, tg(11.5f, if (active) FontWeight.Bold else FontWeight.Medium, if (active) accentColor else TgC.text2), maxLines = 1)
                }
            }
        }
    }
}

/** The sheets and dialogs above the tabs and routes; each reads its own visibility from the view model. */
@Composable
private fun NavOverlay(vm: AppViewModel) {
    SheetsContent(vm)
}

/** The popup and the toast, above everything else in the root box. */
@Composable
private fun navTopLayer(vm: AppViewModel, box: BoxScope) {
    with(box) { BoxOverlaysContent(vm) }
}

/** The foreground loops while started: the feed poll and the channel list refresh. */
private suspend fun resumeChecks(context: Context, vm: AppViewModel) {
    // coroutineScope returns only after both loops end; if one throws, the other is cancelled and
    // the exception goes up to the caller.
    coroutineScope {
        launch { feedAutoRefreshLoop(vm) }
        launch { channelRefreshLoop(context, vm) }
    }
}
