package com.lanvinix.marketpulse.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.audio.VoicePlayer
import com.lanvinix.marketpulse.data.Filter
import com.lanvinix.marketpulse.data.PostKind
import com.lanvinix.marketpulse.data.SellMode
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AppVersionGate
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.BOT_TOKEN_PATTERN
import com.lanvinix.marketpulse.net.BasketBreakdown
import com.lanvinix.marketpulse.net.BuyPriceSave
import com.lanvinix.marketpulse.net.ChartRange
import com.lanvinix.marketpulse.net.CustomRange
import com.lanvinix.marketpulse.net.DailyStatus
import com.lanvinix.marketpulse.net.DismissVia
import com.lanvinix.marketpulse.net.Feed
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.net.FreeSummary
import com.lanvinix.marketpulse.net.HoldingEvent
import com.lanvinix.marketpulse.net.HoldingEventExpectRow
import com.lanvinix.marketpulse.net.HoldingEventKind
import com.lanvinix.marketpulse.net.HoldingEventPreview
import com.lanvinix.marketpulse.net.HoldingEventRequest
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.net.MarketData
import com.lanvinix.marketpulse.net.MarketSnapshot
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.MyHoldingInput
import com.lanvinix.marketpulse.net.MyHoldingsMarket
import com.lanvinix.marketpulse.net.MyHoldingsPage
import com.lanvinix.marketpulse.net.MyHoldingsSummary
import com.lanvinix.marketpulse.net.PlanRefusal
import com.lanvinix.marketpulse.net.PopupAction
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.PopupDto
import com.lanvinix.marketpulse.net.PopupPayload
import com.lanvinix.marketpulse.net.PurchaseOptions
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.net.Quote
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.net.SellDateOp
import com.lanvinix.marketpulse.net.SellInput
import com.lanvinix.marketpulse.net.SellPriceSave
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.SwingStatus
import com.lanvinix.marketpulse.net.TelegramLink
import com.lanvinix.marketpulse.net.TelegramNudge
import com.lanvinix.marketpulse.net.TelegramStatus
import com.lanvinix.marketpulse.net.TicketSummary
import com.lanvinix.marketpulse.net.TicketThread
import com.lanvinix.marketpulse.net.UiConfig
import com.lanvinix.marketpulse.net.UiConfigStore
import com.lanvinix.marketpulse.net.UpdateAction
import com.lanvinix.marketpulse.net.UpdateInfo
import com.lanvinix.marketpulse.net.ValueHistory
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.net.VideoLists
import com.lanvinix.marketpulse.net.VideoPreview
import com.lanvinix.marketpulse.net.extractBotToken
import com.lanvinix.marketpulse.notify.MissedPushJob
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.screens.SheetRoute
import com.lanvinix.marketpulse.ui.theme.Dims
import com.lanvinix.marketpulse.ui.theme.FontScale
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.ImagePrep
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.cache.ChanCache
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.portfolio.ChartCustomPrefs
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.media.VoiceBarState
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.net.OfflineSync
import com.lanvinix.marketpulse.v6.net.OfflineVault
import com.lanvinix.marketpulse.v6.profile.AccountStore
import com.lanvinix.marketpulse.v6.profile.telegramCaptionOf
import com.lanvinix.marketpulse.v6.profile.telegramSummaryOf
import java.io.File
import kotlin.math.floor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one view model: the login, the gates (update, terms, welcome voice), the popups, the
 * tabs and every screen's data. State is Compose state so the screens read it directly; actions
 * run on [viewModelScope] through [Api] and [Session].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** Wording of the "Daily / VIP" sections of the videos screen, in tab order. */
    enum class VideoSection(val label: String) { Daily("روزانه"), Vip("VIP") }

    /** The cards of the signals hub. */
    enum class SignalsSection(val label: String) {
        Actions("خرید و فروش"), Advice("نکته و ویس"), Videos("ویدیوها"), All("همه پیام‌ها")
    }

    /**
     * What the Swing VIP purchase does to the site's Bronze access: renews it with the app
     * ([Both], an upgrade), extends an active one ([KeepsSite]), reopens an ended one still in
     * grace ([ReopensSite]), or leaves the site out ([AppOnly]); [Unknown] until the plans load.
     */
    enum class NoteVariant { Both, KeepsSite, ReopensSite, AppOnly, Unknown }

    /** One voice of a list the player walks through in order: its id and its media path. */
    data class QueuedVoice(val id: String, val path: String)

    /** Application context for every call. */
    internal val ctx: Context get() = getApplication<Application>()

    /** Bumped on every login and logout, so late answers for the previous account are dropped. */
    internal var accountEpoch by mutableIntStateOf(0)
        private set

    fun accountEpochNow(): Int = accountEpoch

    // ── Toast ───────────────────────────────────────────────────────────────────────────────

    var toast by mutableStateOf<String?>(null)
        private set
    var toastOk by mutableStateOf(true)
        private set
    private var toastJob: Job? = null

    /** Shows [message] for a few seconds; [ok] false draws it as an error. */
    fun showToast(message: String, ok: Boolean = true) {
        if (message.isBlank()) return
        toast = message
        toastOk = ok
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(TOAST_MS)
            toast = null
        }
    }

    // ── Session and login ───────────────────────────────────────────────────────────────────

    var loggedIn by mutableStateOf(Session.isLoggedIn(application))
        private set
    var loginStep by mutableStateOf(LoginStep.Phone)
        private set
    var loginPhone by mutableStateOf(Session.userPhone(application).orEmpty())
        private set
    var loginCode by mutableStateOf("")
        private set
    var loginName by mutableStateOf("")
        private set
    var loginNeedsName by mutableStateOf(false)
        private set
    var loginBusy by mutableStateOf(false)
        private set
    var loginError by mutableStateOf<String?>(null)
        private set
    /** Seconds until the login code may be sent again. */
    var resendIn by mutableIntStateOf(0)
        private set
    private var resendJob: Job? = null

    /** Keeps the digits only (Persian digits read as Latin), at most 11. */
    fun updateLoginPhone(value: String) {
        loginPhone = latinDigits(value).filter { it in '0'..'9' }.take(11)
        loginError = null
    }

    fun updateLoginCode(value: String) {
        loginCode = latinDigits(value).filter { it in '0'..'9' }.take(5)
        loginError = null
    }

    fun updateLoginName(value: String) {
        loginName = value.take(60)
        loginError = null
    }

    /** Sends the SMS code to [loginPhone]; on the code step it is the "send again" link. */
    fun requestOtp() {
        if (loginBusy) return
        if (!loginPhone.startsWith("09") || loginPhone.length != 11) {
            loginError = "شماره موبایل را به شکل ۰۹۱۲۳۴۵۶۷۸۹ وارد کنید"
            return
        }
        loginBusy = true
        loginError = null
        viewModelScope.launch {
            val r = Api.sendOtp(ctx, loginPhone)
            loginBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    // sendOtp answers true for an existing account; a new one also gives a name.
                    loginNeedsName = !r.data
                    loginCode = ""
                    // Entering the code step starts the countdown from the screen; a resend on
                    // the code step restarts it here.
                    if (loginStep == LoginStep.Code) startResendCountdown() else loginStep = LoginStep.Code
                }
                is Api.Result.Err -> loginError = r.message
            }
        }
    }

    /** Counts [resendIn] down from 60 seconds; a new call starts over. */
    fun startResendCountdown() {
        resendJob?.cancel()
        resendIn = RESEND_SECONDS
        resendJob = viewModelScope.launch {
            while (resendIn > 0) {
                delay(1_000)
                resendIn--
            }
        }
    }

    /** Checks the code; the server sets the `auth-token` cookie, which is the login itself. */
    fun verifyOtp() {
        if (loginBusy || loginCode.length < 5) return
        if (loginNeedsName && loginName.isBlank()) {
            loginError = "نام و نام خانوادگی خود را بنویسید"
            return
        }
        loginBusy = true
        loginError = null
        viewModelScope.launch {
            val r = Api.verifyOtp(ctx, loginPhone, loginCode, loginName.trim().takeIf { loginNeedsName })
            loginBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    if (!Session.isLoggedIn(ctx)) {
                        loginError = "ورود انجام نشد — دوباره تلاش کنید"
                        return@launch
                    }
                    val user = r.data.optJSONObject("data")?.optJSONObject("user") ?: r.data.optJSONObject("user")
                    val name = user?.optString("name")?.takeIf { it.isNotBlank() && it != "null" }
                        ?: loginName.trim().ifBlank { null }
                    Session.saveUser(ctx, name, loginPhone)
                    loginCode = ""
                    loginName = ""
                    loginStep = LoginStep.Phone
                    resendJob?.cancel()
                    resendIn = 0
                    onLoggedIn()
                }
                is Api.Result.Err -> loginError = r.message
            }
        }
    }

    /** Back from the code step to the phone step. */
    fun backToPhone() {
        loginStep = LoginStep.Phone
        loginCode = ""
        loginError = null
        resendJob?.cancel()
        resendIn = 0
    }

    /** The push-token registration started at login, joined by logout before it deletes the token. */
    internal var pushJob: Job? = null
        private set

    private fun onLoggedIn() {
        accountEpoch++
        loggedIn = true
        startSession()
    }

    /** What a signed-in session loads and starts, at login and at app start. */
    private fun startSession() {
        MissedPushJob.ensure(ctx)
        pushJob = viewModelScope.launch {
            val token = fetchPushToken() ?: return@launch
            Api.registerPushToken(ctx, token, AppVersionGate.myName(ctx), AppVersionGate.myCode(ctx).toInt())
        }
        loadTermsStatus()
        loadAnnouncement()
        refreshFeed()
        retryPlans()
    }

    /** Logs out on the server (the push token first), then forgets the account here. */
    fun logout() {
        if (!loggedIn) return
        viewModelScope.launch {
            joinPushJob()
            val token = runCatching { fetchPushToken() }.getOrNull()
            Api.logout(ctx, token)
            signedOut()
        }
    }

    /** Clears every per-account store and the view model's state; the login screen follows. */
    private fun signedOut() {
        Session.clear(ctx)
        MissedPushJob.onLogout(ctx)
        V6Prefs.onLogout()
        ChanCache.onAccountCleared(ctx)
        OfflineVault.wipe(ctx)
        AccountStore.clear()
        accountEpoch++
        loggedIn = false
        loginStep = LoginStep.Phone
        loginPhone = ""
        loginCode = ""
        loginError = null
        termsAccepted = null
        termsAcceptedAt = null
        termsOutdated = false
        closeTermsGate()
        welcomeVoice = null
        popup = null
        popupPayload = null
        tab = Tab.Signals
        feed = null
        myPage = null
        myHoldingsLoaded = false
    }

    /** A 401 from any call means the session is gone: back to the login screen. */
    internal fun onErr(r: Api.Result.Err) {
        if (r.needsLogin && loggedIn) {
            signedOut()
            showToast("نشست شما منقضی شده — دوباره وارد شوید", false)
        }
    }

    // ── Update gate ─────────────────────────────────────────────────────────────────────────

    var update by mutableStateOf<UpdateInfo?>(null)
        private set
    private var updateDismissed by mutableStateOf(false)

    /** A "block" answer replaces the whole app with the update screen. */
    val updateBlocking: Boolean get() = update?.action == UpdateAction.Block

    /** A "notice" answer shows the sheet until "later", which mutes this version for a day. */
    val updateNotice: Boolean
        get() {
            val u = update ?: return false
            return u.action == UpdateAction.Notice && !updateDismissed && !Session.updateNoticeMuted(ctx, u.latestName)
        }

    fun dismissUpdate() {
        val u = update ?: return
        Session.muteUpdateNotice(ctx, u.latestName)
        updateDismissed = true
    }

    private fun checkVersion() {
        viewModelScope.launch {
            Api.versionGate(ctx)?.let {
                update = it
                updateDismissed = false
            }
        }
    }

    // ── Tabs and navigation ─────────────────────────────────────────────────────────────────

    var tab by mutableStateOf(Tab.Signals)
        internal set
    /** Bumped by every [goTab], so V6Root applies the tab even when it is the same one. */
    var navTick by mutableIntStateOf(0)
        private set

    fun goTab(t: Tab) {
        tab = t
        navTick++
    }

    // ── Theme and accent ────────────────────────────────────────────────────────────────────

    var accent by mutableStateOf(Pal.accentFromArgb(Session.accentArgb(application)))
        private set
    var darkTheme by mutableStateOf(V6Prefs.themeMode == "night")
        private set

    /** Follows the dark flag MainActivity resolved from the theme mode. */
    fun syncDark(dark: Boolean) {
        if (darkTheme != dark) darkTheme = dark
        Pal.applyScheme(dark)
    }

    fun chooseAccent(c: Color) {
        accent = c
        Session.setAccentArgb(ctx, c.toArgb())
    }

    // ── Server UI config ────────────────────────────────────────────────────────────────────

    private var uiConfig by mutableStateOf<UiConfig?>(null)

    /** The blocks the server put in slot [id] (`page.<id>` for a server page). */
    fun slotBlocks(id: String): List<PopupBlock> = uiConfig?.slots?.get(id).orEmpty()

    private fun applyUiConfig(cfg: UiConfig) {
        uiConfig = cfg
        Pal.applyServerColors(cfg.darkColors, cfg.lightColors)
        Dims.apply(cfg.dims)
        FontScale.apply(cfg.fontScale)
    }

    private fun loadUiConfig() {
        UiConfig.parse(UiConfigStore.cached(ctx))?.let { applyUiConfig(it) }
        viewModelScope.launch {
            val r = Api.uiConfig(ctx)
            if (r !is Api.Result.Ok) return@launch
            val cfg = UiConfig.parse(r.data) ?: return@launch
            // A newer engine than this app knows is not applied.
            if (cfg.engine > UiConfig.ENGINE) return@launch
            UiConfigStore.save(ctx, r.data)
            applyUiConfig(cfg)
        }
    }

    // ── Offline ─────────────────────────────────────────────────────────────────────────────

    /** True while the connection banner is up; reads are served from the offline vault. */
    val offlineMode: Boolean get() = NetStatus.connecting

    // ── Terms of service ────────────────────────────────────────────────────────────────────

    /** Version of the clause list below; sent with every acceptance. */
    val TERMS_VERSION = "1404-1"

    /** The clauses ticked one by one before accepting. */
    val termsItems: List<String> = listOf(
        "می‌دانم سیگنال‌ها و تحلیل‌ها توصیهٔ قطعی خرید یا فروش نیستند و تصمیم نهایی هر معامله با خودم است.",
        "می‌دانم بازار سرمایه ریسک دارد و مسئولیت سود و زیان معامله‌هایم با خودم است.",
        "محتوای اپلیکیشن را در اختیار دیگران نمی‌گذارم و منتشر نمی‌کنم؛ اشتراک فقط برای حساب خودم است.",
        "حساب کاربری‌ام را با دیگری شریک نمی‌شوم و ورود همزمان از چند نفر باعث بسته شدن دسترسی می‌شود.",
        "متن کامل توافق‌نامه را می‌توانم هر زمان از تنظیمات بخوانم و با تیک زدن این موارد آن را می‌پذیرم.",
    )

    /** null until the status loads. */
    var termsAccepted by mutableStateOf<Boolean?>(null)
        private set
    var termsAcceptedAt by mutableStateOf<String?>(null)
        private set
    var termsOutdated by mutableStateOf(false)
        private set

    /** Terms not accepted (or a newer text) keep the app behind the required sheet. */
    val termsBlocking: Boolean get() = loggedIn && (termsAccepted == false || termsOutdated)

    /** The open terms sheet: [GATE_REQUIRED], [GATE_BUY] or [GATE_REVIEW]; null when closed. */
    var termsGate by mutableStateOf<String?>(null)
        private set
    /** The line under the sheet's title: the plan being bought, or the agreement's name. */
    var termsGateTitle by mutableStateOf<String?>(null)
        private set
    val termsGateIsRequired: Boolean get() = termsGate == GATE_REQUIRED
    val termsGateIsBuy: Boolean get() = termsGate == GATE_BUY
    /** A review of terms already accepted shows the read-only view. */
    val termsAlreadyAccepted: Boolean
        get() = termsGate == GATE_REVIEW && termsAccepted == true && !termsOutdated

    var termsChecks by mutableStateOf(List(termsItems.size) { false })
        private set
    val termsAllChecked: Boolean get() = termsChecks.isNotEmpty() && termsChecks.all { it }
    // When each clause was last ticked, in ms from the sheet opening.
    private val termsTicks = HashMap<Int, Long>()
    private var termsOpenedAt = 0L
    private var termsBuyPlan: PurchasePlan? = null

    var termsOtpStep by mutableStateOf(false)
        private set
    var termsOtpCode by mutableStateOf("")
        private set
    var termsOtpBusy by mutableStateOf(false)
        private set
    var termsOtpError by mutableStateOf<String?>(null)
        private set
    /** The code could not be sent: required terms may then be accepted without it. */
    var termsOtpFailed by mutableStateOf(false)
        private set
    var termsOtpResendIn by mutableIntStateOf(0)
        internal set
    private var termsCountdownJob: Job? = null
    var termsSaving by mutableStateOf(false)
        private set

    var termsDocOpen by mutableStateOf(false)
        private set
    var termsDocLoading by mutableStateOf(false)
        private set
    var termsDocSections by mutableStateOf<List<Api.TermsSection>>(emptyList())
        private set
    var termsDocError by mutableStateOf<String?>(null)
        private set

    fun loadTermsStatus(force: Boolean = false) {
        if (!loggedIn) return
        if (termsAccepted == null) OfflineVault.terms(ctx)?.let { applyTermsStatus(it) }
        viewModelScope.launch {
            when (val r = Api.getTermsStatus(ctx)) {
                is Api.Result.Ok -> applyTermsStatus(r.data)
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    private fun applyTermsStatus(s: Api.TermsStatus) {
        termsAccepted = s.accepted
        termsAcceptedAt = s.acceptedAt
        termsOutdated = s.outdated
    }

    /** Opens the sheet that cannot be dismissed until the terms are accepted. */
    fun ensureTermsRequired() {
        if (termsGate == GATE_REQUIRED) return
        openTermsGate(GATE_REQUIRED, "توافق‌نامه استفاده از خدمات")
    }

    /** The settings row: the accepted view, or the checklist when not accepted yet. */
    fun openTermsReview() {
        if (termsGate != null) return
        openTermsGate(GATE_REVIEW, "توافق‌نامه استفاده از خدمات")
    }

    private fun openTermsGate(kind: String, title: String) {
        resetTermsFlow()
        termsGate = kind
        termsGateTitle = title
        termsOpenedAt = System.currentTimeMillis()
    }

    private fun resetTermsFlow() {
        termsChecks = List(termsItems.size) { false }
        termsTicks.clear()
        termsOtpStep = false
        termsOtpCode = ""
        termsOtpError = null
        termsOtpFailed = false
        termsOtpBusy = false
        termsDocOpen = false
        termsCountdownJob?.cancel()
        termsOtpResendIn = 0
    }

    /** Closes the sheet; the required gate stays while the terms still block. */
    fun closeTermsGate() {
        if (termsGate == GATE_REQUIRED && termsBlocking) return
        termsGate = null
        termsGateTitle = null
        termsBuyPlan = null
        resetTermsFlow()
    }

    fun toggleTerm(i: Int) {
        if (i !in termsChecks.indices) return
        val on = !termsChecks[i]
        termsChecks = termsChecks.toMutableList().also { it[i] = on }
        if (on) termsTicks[i] = System.currentTimeMillis() - termsOpenedAt else termsTicks.remove(i)
    }

    /** The ticks in the order they were made, as `{i, ms}`. */
    private fun termsTicksJson(): JSONArray = JSONArray().apply {
        termsTicks.entries.sortedWith(TermsTicksComparator()).forEach {
            put(JSONObject().put("i", it.key).put("ms", it.value))
        }
    }

    private fun termsElapsedMs(): Long = System.currentTimeMillis() - termsOpenedAt

    /**
     * The sheet's main button. On a buy it accepts inside the payment request; otherwise the
     * checklist asks for the SMS code, and the code step records the acceptance with it.
     */
    fun acceptTermsAndContinue() {
        if (!termsAllChecked || termsOtpBusy || termsSaving) return
        val plan = termsBuyPlan
        if (termsGate == GATE_BUY && plan != null) {
            val ticks = termsTicksJson()
            val elapsed = termsElapsedMs()
            termsGate = null
            termsBuyPlan = null
            purchase(plan, withTerms = true, ticks = ticks, elapsedMs = elapsed)
            return
        }
        if (!termsOtpStep) sendTermsOtpCode() else saveTermsAcceptance(termsOtpCode)
    }

    /** Asks for the terms SMS code and moves to the code step. */
    fun sendTermsOtpCode() {
        if (termsOtpBusy) return
        termsOtpBusy = true
        termsOtpError = null
        viewModelScope.launch {
            val r = Api.requestTermsOtp(ctx)
            termsOtpBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    termsOtpStep = true
                    termsOtpFailed = false
                    restartTermsCountdown()
                }
                is Api.Result.Err -> {
                    onErr(r)
                    termsOtpFailed = true
                    termsOtpError = r.message
                }
            }
        }
    }

    fun updateTermsOtpCode(value: String) {
        termsOtpCode = latinDigits(value).filter { it in '0'..'9' }.take(5)
        termsOtpError = null
    }

    /** Counts the resend wait down again from the start. */
    fun restartTermsCountdown() {
        termsCountdownJob?.cancel()
        termsOtpResendIn = if (termsOtpStep) RESEND_SECONDS else 0
        termsCountdownJob = viewModelScope.launch { countdownTermsOtpResend() }
    }

    /** From the code step back to the checklist, ticks kept. */
    fun backToTermsChecks() {
        termsOtpStep = false
        termsOtpCode = ""
        termsOtpError = null
    }

    /** Records the acceptance without a code (offered only when the SMS could not be sent). */
    fun acceptTermsWithoutCode() {
        if (!termsAllChecked) return
        saveTermsAcceptance("")
    }

    private fun saveTermsAcceptance(code: String) {
        if (termsSaving) return
        termsSaving = true
        termsOtpError = null
        viewModelScope.launch {
            val r = Api.acceptTerms(ctx, code, termsTicksJson(), termsElapsedMs(), AppVersionGate.myName(ctx))
            termsSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    applyTermsStatus(r.data)
                    if (!r.data.accepted) {
                        termsOtpError = "پذیرش ثبت نشد — دوباره تلاش کنید"
                        return@launch
                    }
                    closeTermsGate()
                    showToast("توافق‌نامه پذیرفته شد")
                }
                is Api.Result.Err -> {
                    onErr(r)
                    termsOtpError = r.message
                }
            }
        }
    }

    /** Shows the full document, fetched once (the vault serves it offline). */
    fun openTermsDocument() {
        termsDocOpen = true
        if (termsDocSections.isNotEmpty() || termsDocLoading) return
        termsDocLoading = true
        termsDocError = null
        viewModelScope.launch {
            val r = Api.getTermsDocument(ctx)
            termsDocLoading = false
            when (r) {
                is Api.Result.Ok -> termsDocSections = r.data.second
                is Api.Result.Err -> termsDocError = r.message
            }
        }
    }

    fun closeTermsDocument() {
        termsDocOpen = false
    }

    /** Leaves the document and the code step, back to the checklist. */
    fun cancelTermsFlow() {
        termsDocOpen = false
        backToTermsChecks()
    }

    /** Closes the sheet the code step belongs to, unless the terms must still be accepted. */
    fun closePendingGate() = closeTermsGate()

    /** "Read and agreed" under the full document: every clause counts as ticked, then the code is sent. */
    fun agreeAndRequestOtp() {
        if (termsOtpBusy) return
        val now = System.currentTimeMillis() - termsOpenedAt
        termsItems.indices.forEach { i -> if (!termsChecks[i]) termsTicks[i] = now }
        termsChecks = List(termsItems.size) { true }
        termsDocOpen = false
        sendTermsOtpCode()
    }

    // ── Voice player ────────────────────────────────────────────────────────────────────────

    private val voicePlayer = VoicePlayer()
    /** The voice loaded in the player, playing or paused. */
    var activeVoiceId by mutableStateOf<String?>(null)
        private set
    /** The voice now playing; null while paused or stopped. */
    var playingId by mutableStateOf<String?>(null)
        private set
    var voiceLoadingId by mutableStateOf<String?>(null)
        private set
    /** Download percent of [voiceLoadingId]; -1 while unknown. */
    var voiceLoadingPercent by mutableIntStateOf(-1)
        private set
    var voicePositionMs by mutableIntStateOf(0)
        private set
    var voiceDurationMs by mutableIntStateOf(0)
        private set
    var voiceSpeed by mutableStateOf(1f)
        private set
    val voiceSpeedLabel: String
        get() = (if (voiceSpeed % 1f == 0f) voiceSpeed.toInt().toString() else voiceSpeed.toString()) + "x"
    var autoPlayVoices by mutableStateOf(Session.autoPlayVoices(application))
        private set
    private var voiceJob: Job? = null
    private var voiceTicker: Job? = null
    private var voiceScrubbing = false
    private var voicePath: String? = null
    // Saved listening progress per voice id, in percent.
    private val voiceProgress = mutableStateMapOf<String, Double>()
    private val voiceQueues = LinkedHashMap<String, List<QueuedVoice>>()

    /** The percent of [id] heard last time, shown on its bar while another voice plays. */
    fun progressOf(id: String): Double = voiceProgress[id] ?: 0.0

    /** Plays [id] from [path]; a second tap pauses, a third resumes. */
    fun toggleVoice(id: String, path: String?) {
        if (activeVoiceId == id) {
            if (playingId == id) mediaPause() else mediaPlay()
            return
        }
        if (voiceLoadingId == id) {
            // A second tap while it downloads cancels the download.
            voiceJob?.cancel()
            voiceLoadingId = null
            return
        }
        val p = path?.takeIf { it.isNotBlank() } ?: return
        startVoice(id, p)
    }

    private fun startVoice(id: String, path: String) {
        stopVoice()
        voiceLoadingId = id
        voiceLoadingPercent = -1
        voiceJob = viewModelScope.launch {
            val voice = SecureMedia.fetchVoice(ctx, path) { read, total ->
                if (total > 0) voiceLoadingPercent = (read * 100 / total).toInt().coerceIn(0, 100)
            }
            if (voiceLoadingId != id) return@launch
            voiceLoadingId = null
            if (voice == null || !voicePlayer.play(voice, protect = true) { onVoiceDone(id) }) {
                if (id == WELCOME_VOICE_ID) welcomeVoiceFailed = true
                showToast("پخش ویس ممکن نشد — اینترنت را بررسی کنید", false)
                return@launch
            }
            voicePath = path
            activeVoiceId = id
            playingId = id
            voiceDurationMs = voicePlayer.durationMs()
            voicePositionMs = 0
            voiceSpeed = voicePlayer.speed
            VoiceBarState.show(this@AppViewModel, VoiceBarState.Info(id, "ویس", Fa.mmss(voiceDurationMs / 1000.0), chatOfVoice(id), null))
            startVoiceTicker()
        }
    }

    // The chat whose registered queue holds [id], for the bar's "open the chat".
    private fun chatOfVoice(id: String): String? =
        voiceQueues.entries.firstOrNull { e -> e.value.any { it.id == id } }?.key?.removePrefix("v6:")

    private fun startVoiceTicker() {
        voiceTicker?.cancel()
        voiceTicker = viewModelScope.launch {
            var last = voicePlayer.currentPositionMs()
            while (true) {
                delay(250)
                val pos = voicePlayer.currentPositionMs()
                if (!voiceScrubbing) voicePositionMs = pos
                if (voiceDurationMs <= 0) voiceDurationMs = voicePlayer.durationMs()
                // Only seconds actually played count for the welcome voice: a jump is not heard.
                if (activeVoiceId == WELCOME_VOICE_ID && playingId != null && pos >= last && pos - last < 1_500) {
                    for (s in last / 1000..pos / 1000) if (SeenStore.markWelcomeSecond(ctx, s)) welcomeHeard++
                }
                last = pos
            }
        }
    }

    private fun onVoiceDone(id: String) {
        voiceProgress[id] = 100.0
        SeenStore.markVoicePlayed(ctx, id)
        if (id == WELCOME_VOICE_ID) for (s in voicePositionMs / 1000..voiceDurationMs / 1000) {
            if (SeenStore.markWelcomeSecond(ctx, s)) welcomeHeard++
        }
        clearVoice()
        // The next voice of the same list follows when auto-play is on.
        if (!autoPlayVoices) return
        val next = voiceQueues.values.firstNotNullOfOrNull { q ->
            val i = q.indexOfFirst { it.id == id }
            if (i >= 0) q.getOrNull(i + 1) else null
        } ?: return
        startVoice(next.id, next.path)
    }

    private fun clearVoice() {
        voiceTicker?.cancel()
        activeVoiceId = null
        playingId = null
        voicePositionMs = 0
        voiceDurationMs = 0
        voicePath = null
        VoiceBarState.show(this, null)
    }

    private fun stopVoice() {
        val id = activeVoiceId
        if (id != null && voiceDurationMs > 0) voiceProgress[id] = voicePositionMs * 100.0 / voiceDurationMs
        voiceJob?.cancel()
        voiceLoadingId = null
        voicePlayer.stop()
        clearVoice()
    }

    fun mediaPlay() {
        if (activeVoiceId == null) return
        if (voicePlayer.resume()) playingId = activeVoiceId
    }

    fun mediaPause() {
        voicePlayer.pause()
        playingId = null
    }

    fun mediaStop() = stopVoice()

    /** 1x → 1.5x → 2x → 1x. */
    fun cycleVoiceSpeed() {
        val next = when (voiceSpeed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
        if (voicePlayer.setSpeed(next)) voiceSpeed = next
    }

    fun beginVoiceScrub() { voiceScrubbing = true }

    fun scrubVoiceTo(ms: Int) { voicePositionMs = ms.coerceIn(0, voiceDurationMs.coerceAtLeast(0)) }

    fun endVoiceScrub() {
        voiceScrubbing = false
        voicePlayer.seekTo(voicePositionMs)
    }

    fun toggleAutoPlay() {
        autoPlayVoices = !autoPlayVoices
        Session.setAutoPlayVoices(ctx, autoPlayVoices)
    }

    /** A chat on screen hands its voices in order, for auto-play. */
    fun registerVoiceQueue(key: String, list: List<QueuedVoice>) { voiceQueues[key] = list }

    fun unregisterVoiceQueue(key: String) { voiceQueues.remove(key) }

    // ── Welcome voice gate ──────────────────────────────────────────────────────────────────

    var welcomeVoice by mutableStateOf<Api.WelcomeVoice?>(null)
        private set
    var welcomeVoiceSaving by mutableStateOf(false)
        private set
    /** Download or playback failed: the gate offers to go on without it. */
    var welcomeVoiceFailed by mutableStateOf(false)
        private set
    // Heard seconds, kept by SeenStore across restarts.
    private var welcomeHeard by mutableIntStateOf(SeenStore.welcomeHeardSeconds(application).size)

    /** A required, unconfirmed welcome voice locks every tab but Profile and Settings. */
    val welcomeVoiceLocks: Boolean
        get() = welcomeVoice?.let { it.enabled && it.required && !it.confirmed && it.url.isNotBlank() } == true

    /** The replay card on the signals hub, once the gate is passed. */
    val welcomeVoiceCardVisible: Boolean
        get() = welcomeVoice?.let { it.enabled && it.showCard && it.url.isNotBlank() } == true && !welcomeVoiceLocks

    /** Share of the voice actually heard, 0..1. */
    val welcomeCoverage: Double
        get() {
            val seconds = ((welcomeVoice?.durationMs ?: 0L) / 1000L).toInt()
            return if (seconds <= 0) 0.0 else (welcomeHeard.toDouble() / (seconds + 1)).coerceIn(0.0, 1.0)
        }

    val welcomeCanConfirm: Boolean
        get() = welcomeVoice != null && welcomeCoverage >= (welcomeVoice?.minCoverage ?: 1.0)

    fun loadWelcomeVoice() {
        if (!loggedIn) return
        viewModelScope.launch {
            when (val r = Api.getWelcomeVoice(ctx, AppVersionGate.myName(ctx))) {
                is Api.Result.Ok -> {
                    // A new clip starts its heard seconds over.
                    if (welcomeVoice?.version != null && welcomeVoice?.version != r.data.version) {
                        SeenStore.resetWelcomeHeard(ctx)
                        welcomeHeard = 0
                    }
                    welcomeVoice = r.data
                }
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    /** Records the listening; [force] is "go on without it" after a failure. */
    fun confirmWelcomeVoice(force: Boolean = false) {
        val v = welcomeVoice ?: return
        if (welcomeVoiceSaving || (!force && !welcomeCanConfirm)) return
        welcomeVoiceSaving = true
        viewModelScope.launch {
            val covered = (welcomeHeard * 1000L).coerceAtMost(v.durationMs)
            val r = Api.confirmWelcomeVoice(ctx, covered, v.durationMs, force, AppVersionGate.myName(ctx))
            welcomeVoiceSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    welcomeVoice = r.data
                    if (r.data.confirmed) {
                        if (activeVoiceId == WELCOME_VOICE_ID) stopVoice()
                    } else if (!force) {
                        showToast("ثبت نشد — ویس را کامل گوش دهید", false)
                    }
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    // ── Announcements and popups ────────────────────────────────────────────────────────────

    internal var popup by mutableStateOf<PopupDto?>(null)
        private set
    val popupShowing: Boolean get() = popup != null
    private var popupPayload: PopupPayload? = null
    // Popups already shown this session, by PopupPayload.sessionKeyOf.
    private val popupsShown = HashSet<String>()

    /** The open server page ("openPage" action), with its title. */
    var openPageId by mutableStateOf<String?>(null)
        private set
    var openPageTitle by mutableStateOf("")
        private set

    fun loadAnnouncement() {
        if (!loggedIn) return
        viewModelScope.launch {
            when (val r = Api.announcement(ctx)) {
                is Api.Result.Ok -> {
                    popupPayload = r.data
                    if (popup == null) showNextPopup()
                }
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    private fun showNextPopup() {
        val payload = popupPayload ?: return
        popup = payload.ordered.firstOrNull { payload.sessionKeyOf(it) !in popupsShown }
        popup?.let { popupsShown += payload.sessionKeyOf(it) }
    }

    /** Closes the popup: the server forgets it (a catch-up card is acknowledged up to its end). */
    fun dismissPopup() {
        val p = popup ?: return
        val payload = popupPayload
        popup = null
        viewModelScope.launch {
            val upTo = payload?.catchupBoundaryOf(p)
            val r = if (p.dismissVia == DismissVia.Catchup && upTo != null) Api.ackCatchup(ctx, upTo)
                else Api.dismissAnnouncement(ctx, p.id)
            if (r is Api.Result.Err) onErr(r)
        }
        showNextPopup()
    }

    /** A button or tile of a popup or slot: [PopupAction.verb] says what it does. */
    internal fun onPopupAction(a: PopupAction) {
        when (a.verb) {
            "openTab" -> {
                val name = a.payload["tab"].orEmpty()
                Tab.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { goTab(it) }
            }
            "openUrl" -> a.payload["url"]?.let { url ->
                runCatching {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { showToast("برنامه‌ای برای باز کردن این لینک پیدا نشد", false) }
            }
            "openPurchase" -> {
                val key = a.payload["plan"]
                val plan = plans.firstOrNull { key != null && (it.nameEn == key || it.id == key) }
                if (plan != null) buyPlan(plan) else openSubscriptions()
            }
            "openPage" -> (a.payload["id"] ?: a.payload["page"])?.let { id ->
                openPageId = id
                openPageTitle = a.payload["title"] ?: a.label
            }
        }
        // "ack" goes through the popup's own acknowledgement in dismissPopup.
        if (a.dismisses && popup != null) {
            if (a.verb == "ack" && popup?.dismissVia != DismissVia.Catchup) {
                a.payload["upTo"]?.let { upTo -> viewModelScope.launch { Api.ackCatchup(ctx, upTo) } }
            }
            dismissPopup()
        }
    }

    fun closeServerPage() {
        openPageId = null
        openPageTitle = ""
    }

    // ── Plans and purchase ──────────────────────────────────────────────────────────────────

    private var plans by mutableStateOf<List<PurchasePlan>>(emptyList())
    private var purchaseOptions by mutableStateOf<PurchaseOptions?>(null)
    var plansLoaded by mutableStateOf(false)
        private set
    var plansFailed by mutableStateOf(false)
        private set
    private var plansLoading = false

    /** The Swing VIP plan on sale (the upgrade when offered), or null. */
    val appPlan: PurchasePlan?
        get() = plans.firstOrNull { it.nameEn == "SwingUpgrade" } ?: plans.firstOrNull { it.nameEn == "SwingVIP" }
    /** The deep-analysis (daily videos) plan on sale, or null. */
    val dailyPlan: PurchasePlan? get() = plans.firstOrNull { it.isDaily }
    val swingStatus: SwingStatus? get() = purchaseOptions?.swing
    val dailyStatus: DailyStatus? get() = purchaseOptions?.daily
    val bronzeBonusDays: Int get() = purchaseOptions?.bronzeBonusDays ?: 0
    val appSalesClosed: Boolean get() = purchaseOptions?.appSalesClosed == true
    val appSalesMessage: String? get() = purchaseOptions?.appSalesMessage
    val purchaseMessage: String? get() = purchaseOptions?.message
    val purchaseReason: String? get() = purchaseOptions?.reason

    fun refusalOf(nameEn: String): PlanRefusal? = purchaseOptions?.refusals?.firstOrNull { it.nameEn == nameEn }

    val noteVariant: NoteVariant
        get() {
            val o = purchaseOptions ?: return NoteVariant.Unknown
            return when {
                appPlan?.nameEn == "SwingUpgrade" -> NoteVariant.Both
                o.bronzeActiveNow -> NoteVariant.KeepsSite
                o.bronzeBonusDays > 0 -> NoteVariant.ReopensSite
                else -> NoteVariant.AppOnly
            }
        }

    /** Whether the deep-analysis product is on offer, as far as known before the plans load. */
    val dailyLiveHint: Boolean
        get() = dailyPlan != null || dailyStatus?.let { it.paywallOn || it.active || it.hasHistory } == true

    /** Whether the deep-analysis card is offered; [hint] answers until the plans load. */
    fun dailyProductLive(hint: Boolean): Boolean = if (!plansLoaded) hint else dailyLiveHint

    /** (Re)loads the plans, also after a failure; the vault answers offline. */
    fun retryPlans() {
        if (!loggedIn || plansLoading) return
        plansLoading = true
        if (purchaseOptions == null) OfflineVault.plans(ctx)?.let { applyPlans(it) }
        viewModelScope.launch {
            val r = Api.purchasePlans(ctx)
            plansLoading = false
            when (r) {
                is Api.Result.Ok -> applyPlans(r.data)
                is Api.Result.Err -> {
                    onErr(r)
                    if (!plansLoaded) plansFailed = true
                }
            }
        }
    }

    private fun applyPlans(o: PurchaseOptions) {
        purchaseOptions = o
        plans = o.plans
        plansLoaded = true
        plansFailed = false
        // A plan that became active ends the wait for its payment.
        if (awaitingDaily != null && o.daily?.active == true) awaitingDaily = null
        if (awaitingSwing != null && o.swing?.active == true) awaitingSwing = null
    }

    // The plan id being sent to the gateway, and the payments awaited since (start time).
    private var buyingPlan by mutableStateOf<PurchasePlan?>(null)
    private var awaitingSwing by mutableStateOf<Long?>(null)
    private var awaitingDaily by mutableStateOf<Long?>(null)
    private var buyErrorSwing by mutableStateOf<String?>(null)
    private var buyErrorDaily by mutableStateOf<String?>(null)
    val buyBusy: Boolean get() = buyingPlan != null
    /** The last purchase error, of either plan. */
    val buyError: String? get() = buyErrorSwing ?: buyErrorDaily
    /** The gateway address to open in the browser; V6Root opens it and reports back. */
    var checkoutUrl by mutableStateOf<String?>(null)
        private set
    // Whether [checkoutUrl] belongs to the daily plan.
    private var checkoutDaily = false

    fun busyFor(daily: Boolean): Boolean = buyingPlan?.isDaily == daily

    /** A payment was started less than [PAYMENT_WAIT_MS] ago and its plan is not active yet. */
    fun awaitingFor(daily: Boolean): Boolean {
        val at = (if (daily) awaitingDaily else awaitingSwing) ?: return false
        return System.currentTimeMillis() - at < PAYMENT_WAIT_MS
    }

    fun buyErrorFor(daily: Boolean): String? = if (daily) buyErrorDaily else buyErrorSwing

    /** Buys [plan]; Swing plans first take the terms sheet, whose acceptance rides the payment. */
    fun buyPlan(plan: PurchasePlan) {
        if (buyBusy) return
        if (plan.needsTerms) {
            openTermsGate(GATE_BUY, plan.name.ifBlank { plan.nameEn })
            termsBuyPlan = plan
            return
        }
        purchase(plan, withTerms = false)
    }

    private fun purchase(plan: PurchasePlan, withTerms: Boolean, ticks: JSONArray? = null, elapsedMs: Long = 0L) {
        if (buyBusy) return
        buyingPlan = plan
        if (plan.isDaily) buyErrorDaily = null else buyErrorSwing = null
        viewModelScope.launch {
            val r = Api.startPurchase(
                ctx, plan.id, TERMS_VERSION, termsItems.size, ticks, elapsedMs, AppVersionGate.myName(ctx), withTerms,
            )
            buyingPlan = null
            when (r) {
                is Api.Result.Ok -> {
                    if (plan.isDaily) awaitingDaily = System.currentTimeMillis() else awaitingSwing = System.currentTimeMillis()
                    checkoutDaily = plan.isDaily
                    checkoutUrl = r.data
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (plan.isDaily) buyErrorDaily = r.message else buyErrorSwing = r.message
                }
            }
        }
    }

    /** The browser was asked to open [checkoutUrl]. */
    fun checkoutOpened() { checkoutUrl = null }

    fun checkoutLaunchFailed() {
        awaitingSwing = null
        awaitingDaily = null
        val message = "مرورگری برای باز کردن درگاه پرداخت پیدا نشد"
        if (checkoutDaily) buyErrorDaily = message else buyErrorSwing = message
    }

    /** Back from the browser: the plans (and with them the access) are read again. */
    fun recheckAfterPayment() {
        if (!loggedIn || (!awaitingFor(false) && !awaitingFor(true))) return
        retryPlans()
        refreshFeed(true)
    }

    var subscriptionsOpen by mutableStateOf(false)
        private set

    fun openSubscriptions() {
        subscriptionsOpen = true
        if (!plansLoaded) retryPlans()
    }

    fun closeSubscriptions() { subscriptionsOpen = false }

    // ── Feed ────────────────────────────────────────────────────────────────────────────────

    var feed by mutableStateOf<Feed?>(null)
        private set
    /** The feed answered 403: the VIP parts show the locked screens. */
    var needsSubscription by mutableStateOf(false)
        private set
    var feedError by mutableStateOf<String?>(null)
        private set
    private var feedLoading = false
    /** Pull-to-refresh spinner; the pull helper clears it when the tab is idle. */
    var refreshing by mutableStateOf(false)
        internal set
    // Rows deleted here, hidden until the feed stops sending them.
    internal val deletedIds = mutableStateListOf<String>()
    // Voice/image clears done here ("voice:<id>", "img:<id>:<path>"), applied over the feed.
    internal val localClears = mutableStateListOf<String>()

    val isPublisher: Boolean get() = feed?.isPublisher == true

    /** The name shown on the profile: the feed's, else the one saved at login, else "کاربر". */
    val displayName: String get() = feed?.userName ?: Session.userName(ctx) ?: "کاربر"

    /** The feed's items as rows, newest first, with local deletions and clears applied. */
    val feedRows: List<FeedRow> by derivedStateOf {
        val f = feed ?: return@derivedStateOf emptyList()
        val rows = ArrayList<FeedRow>()
        f.items.forEach { if (it.id !in deletedIds) rows += FeedRow.Signal(liveItem(it.id) ?: it) }
        f.voices.forEach { if (it.id !in deletedIds) rows += FeedRow.Voice(it) }
        f.videos.forEach { rows += FeedRow.Video(it) }
        rows.sortedWith(SortKeyDescendingComparator())
    }

    /** Item [id] as the feed has it now, with the local voice and image clears applied. */
    internal fun liveItem(id: String): FeedItem? {
        val item = feed?.items?.firstOrNull { it.id == id } ?: return null
        val noVoice = "voice:$id" in localClears
        val images = item.imagePaths.filter { "img:$id:$it" !in localClears }
        return if (!noVoice && images.size == item.imagePaths.size) item
            else item.copy(voicePath = if (noVoice) null else item.voicePath, imagePaths = images)
    }

    /**
     * Reads the feed; [force] asks for the whole body instead of "unchanged", [silent] keeps a
     * failure out of [feedError] (background polls).
     */
    fun refreshFeed(force: Boolean = false, silent: Boolean = false) {
        if (!loggedIn || (feedLoading && !force)) return
        feedLoading = true
        val epoch = accountEpoch
        viewModelScope.launch {
            val r = Api.feed(ctx, if (force) null else feed?.version)
            feedLoading = false
            if (epoch != accountEpoch) return@launch
            when (r) {
                is Api.Result.Ok -> {
                    needsSubscription = false
                    feedError = null
                    val f = r.data ?: return@launch
                    feed = f
                    // Rows the server no longer sends need no local mark.
                    deletedIds.retainAll { id -> f.items.any { it.id == id } || f.voices.any { it.id == id } }
                    ChanCache.saveFeed(ctx)
                    if (!f.userName.isNullOrBlank() || !f.userPhone.isNullOrBlank()) {
                        Session.saveUser(ctx, f.userName ?: Session.userName(ctx), f.userPhone ?: Session.userPhone(ctx))
                    }
                    // The first feed of an account counts as seen, so only later rows are new.
                    if (!SeenStore.isBaselineDone(ctx)) {
                        SeenStore.seedBaseline(ctx, feedRows.map { it.key }, f.voices.map { it.id })
                    }
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (r.needsSubscription) {
                        needsSubscription = true
                        feed = null
                        ChanCache.saveLocked(ctx, r.message)
                    } else if (!silent) {
                        feedError = r.message
                    }
                }
            }
        }
    }

    /** Fills the feed and videos from the cache before the network answers. */
    fun restoreFromCache(cached: Feed?, locked: Boolean, error: String?, cachedVideos: VideoLists?) {
        if (feed == null && !needsSubscription) {
            if (locked) {
                needsSubscription = true
                feedError = error
            } else if (cached != null) {
                feed = cached
            }
        }
        if (videos == null && cachedVideos != null) videos = cachedVideos
    }

    /** The 45-second poll. */
    fun pollTick() = refreshFeed(silent = true)

    // ── Videos ──────────────────────────────────────────────────────────────────────────────

    var videos by mutableStateOf<VideoLists?>(null)
        private set
    val videosDaily: List<VideoItem> get() = videos?.daily.orEmpty()
    val videosVip: List<VideoItem> get() = videos?.vip.orEmpty()
    val videosDailyPreview: List<VideoPreview> get() = videos?.dailyPreview.orEmpty()
    val videosVipLocked: Boolean get() = videos?.vipLocked ?: true
    val videosDailyLocked: Boolean get() = videos?.dailyLocked == true
    var videosLoaded by mutableStateOf(false)
        private set
    var videosLoading by mutableStateOf(false)
        private set
    var videosError by mutableStateOf<String?>(null)
        private set
    var videosTab by mutableStateOf(VideoSection.Daily)
        private set
    /** A section was chosen, so the videos screen skips its chooser. */
    var videosPicked by mutableStateOf(false)
        private set
    /** A section asked for from outside (a push, a card), until the videos screen takes it. */
    var videosRequested by mutableStateOf<VideoSection?>(null)
        private set
    var playingVideo by mutableStateOf<VideoItem?>(null)
        private set

    fun loadVideos(force: Boolean = false) {
        if (!loggedIn || videosLoading || (videosLoaded && !force)) return
        videosLoading = true
        viewModelScope.launch {
            val r = Api.videos(ctx)
            videosLoading = false
            when (r) {
                is Api.Result.Ok -> {
                    videos = r.data
                    videosLoaded = true
                    videosError = null
                    ChanCache.saveVideos(ctx)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    videosError = r.message
                }
            }
        }
    }

    fun requestVideoSection(s: VideoSection) {
        videosTab = s
        videosPicked = true
        videosRequested = s
    }

    fun consumeVideosRequest() { videosRequested = null }

    fun pickVideoSection(s: VideoSection) {
        videosTab = s
        videosPicked = true
    }

    fun selectVideoSection(s: VideoSection) { videosTab = s }

    fun openVideo(v: VideoItem, section: VideoSection? = null) {
        section?.let { videosTab = it }
        if (activeVoiceId != null) mediaPause()
        playingVideo = v
    }

    fun closeVideo() { playingVideo = null }

    // ── Refresh loops and pull-to-refresh ───────────────────────────────────────────────────

    /** The 12-second refresh of V6Root: the feed, the quotes and the batch bar. */
    fun autoRefreshAll() {
        if (!loggedIn) return
        refreshFeed(silent = true)
        refreshMarket()
        if (isPublisher) loadBatchStatus(true)
    }

    /** Pull-to-refresh of [page]. */
    fun pullRefresh(page: Tab = Tab.Signals) {
        if (refreshing) return
        refreshing = true
        if (NetStatus.userRefresh()) {
            refreshing = false
            return
        }
        viewModelScope.launch { runPullRefresh(page, offlineMode) }
    }

    /** Whether the loads a pull of [page] started are still running. */
    internal fun pullBusy(page: Tab, lockedPage: Boolean): Boolean = when {
        lockedPage -> summaryLoading || historyLoading
        page == Tab.Signals || page == Tab.Watch -> feedLoading
        page == Tab.Portfolio -> feedLoading || summaryLoading || historyLoading
        page == Tab.MyPortfolio -> myHoldingsLoading
        page == Tab.Videos -> videosLoading
        else -> feedLoading || telegramBusy
    }

    /** The locked portfolio/watch page shows today's summary and the overview chart. */
    internal fun pullLockedPage() {
        refreshPortfolioToday(true)
        refreshOverviewHistory(true)
        retryPlans()
    }

    // ── Market and quotes ───────────────────────────────────────────────────────────────────

    var market by mutableStateOf<MarketSnapshot?>(null)
        private set
    // Quotes by normalized symbol.
    private var quotes by mutableStateOf<Map<String, Quote>>(emptyMap())
    private var marketLoading = false

    /** The quotes of the feed's and my holdings' symbols, and the index snapshot. */
    fun refreshMarket() {
        if (!loggedIn || marketLoading) return
        marketLoading = true
        if (quotes.isEmpty()) OfflineVault.quotes(ctx)?.let { quotes = it }
        viewModelScope.launch {
            val symbols = feed?.items.orEmpty().filter { it.status != ItemStatus.Sold }.map { it.symbol } +
                myHoldings.filter { !it.closed }.map { it.symbol }
            val q = MarketData.quotes(ctx, symbols)
            if (q.isNotEmpty()) quotes = quotes + q
            market = MarketData.snapshot(ctx)
            marketLoading = false
        }
    }

    fun quoteOf(symbol: String): Quote? = quotes[MarketData.normalize(symbol)]

    /** A held position priced from today's board rather than the manager's buy price. */
    fun usingLivePrice(item: FeedItem): Boolean =
        item.status == ItemStatus.Bought && (quoteOf(item.symbol)?.closePrice ?: 0.0) > 0.0

    /** Today's price above the top of the entry range. */
    fun priceAboveEntryRange(item: FeedItem): Boolean {
        val high = item.entryHighRial?.takeIf { it > 0.0 } ?: return false
        val price = quoteOf(item.symbol)?.closePrice?.takeIf { it > 0.0 } ?: return false
        return price > high
    }

    // ── Baskets and capital ─────────────────────────────────────────────────────────────────

    private var basketPrefs by mutableStateOf<Api.BasketPrefs?>(null)
    var basketsLoaded by mutableStateOf(false)
        private set
    var capital by mutableStateOf<Long?>(null)
        private set
    var viewBasket by mutableStateOf(RiskBasket.High)
        private set
    private var basketInviteDismissed by mutableStateOf(
        application.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BASKET_INVITE, false),
    )
    /** The basket settings sheet. */
    var basketSettingsOpen by mutableStateOf(false)
        private set

    /** The baskets the member follows; all three until chosen. */
    val myBaskets: List<RiskBasket>
        get() {
            val p = basketPrefs ?: return RiskBasket.settingsOrder
            val chosen = RiskBasket.settingsOrder.filter { b -> p.baskets.any { it.wire == b.wire && it.selected } }
            return if (p.configured && chosen.isNotEmpty()) chosen else RiskBasket.settingsOrder
        }

    val basketPickerVisible: Boolean get() = myBaskets.size > 1
    val basketsHaveCapital: Boolean get() = RiskBasket.choices.any { capitalOfBasket(it) != null }
    /** The card inviting to choose baskets, until they are chosen or it is dismissed. */
    val basketInviteVisible: Boolean
        get() = basketsLoaded && basketPrefs?.configured == false && !basketInviteDismissed

    fun dismissBasketInvite() {
        basketInviteDismissed = true
        ctx.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_BASKET_INVITE, true).apply()
    }

    /** The capital set for [b], or null when none is set (the general capital for no basket). */
    fun capitalOfBasket(b: RiskBasket): Long? {
        if (b == RiskBasket.None) return capital
        return basketPrefs?.baskets?.firstOrNull { it.wire == b.wire }?.capital?.takeIf { it > 0L }
    }

    fun basketOf(item: FeedItem): RiskBasket = RiskBasket.from(Api.v5RowOf(item.id)?.basket)

    fun basketLabelOf(item: FeedItem): String? = basketOf(item).takeIf { it != RiskBasket.None }?.label

    fun isMyBasket(b: RiskBasket): Boolean = b == RiskBasket.None || b in myBaskets

    fun basketCapitalMissing(item: FeedItem): Boolean {
        val b = basketOf(item)
        return b != RiskBasket.None && capitalOfBasket(b) == null
    }

    /** The member's toman for [item]: the basket's capital times the position's weight. */
    fun allocationFor(item: FeedItem): Double? {
        val w = item.weightPercent?.takeIf { it > 0.0 } ?: return null
        val cap = capitalOfBasket(basketOf(item)) ?: return null
        return cap * w / 100.0
    }

    /** Shares the allocation buys: at today's price, else at the manager's buy price. */
    fun sharesFor(item: FeedItem): Double? {
        val toman = allocationFor(item) ?: return null
        val priceRial = quoteOf(item.symbol)?.closePrice?.takeIf { it > 0.0 && usingLivePrice(item) }
            ?: item.buyPriceRial?.takeIf { it > 0.0 } ?: return null
        return floor(toman * 10.0 / priceRial)
    }

    /** The open position's P/L in percent, at today's price. */
    fun openPercent(item: FeedItem): Double? {
        val buy = item.buyPriceRial?.takeIf { it > 0.0 } ?: return null
        val price = quoteOf(item.symbol)?.closePrice?.takeIf { it > 0.0 } ?: return null
        return (price - buy) / buy * 100.0
    }

    /** The manager's open P/L on the position, in toman. */
    fun openProfit(item: FeedItem): Double? {
        val pct = openPercent(item) ?: return null
        val amount = item.amountToman ?: return null
        return amount * pct / 100.0
    }

    fun selectViewBasket(b: RiskBasket) {
        viewBasket = b
        refreshValueHistory(true)
    }

    fun loadBaskets(force: Boolean = false) {
        if (!loggedIn || (basketsLoaded && !force)) return
        if (basketPrefs == null) OfflineVault.baskets(ctx)?.let { applyBaskets(it) }
        viewModelScope.launch {
            when (val r = Api.baskets(ctx)) {
                is Api.Result.Ok -> applyBaskets(r.data)
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    private fun applyBaskets(p: Api.BasketPrefs) {
        basketPrefs = p
        basketsLoaded = true
        if (viewBasket !in myBaskets) viewBasket = myBaskets.first()
    }

    fun openBasketSettings() {
        basketSettingsOpen = true
        loadBaskets(true)
    }

    /** The Actions chat, after picking which of my baskets to act on. */
    fun pickActionsBasket(b: RiskBasket) {
        viewBasket = b
        openSignalsSection(SignalsSection.Actions)
    }

    /** A hub card: its chat. */
    fun openSignalsSection(s: SignalsSection) {
        V6Ui.pendingRoute = Route.Chat(
            when (s) {
                SignalsSection.Actions -> SysChat.Actions.id
                SignalsSection.Advice -> SysChat.Advice.id
                SignalsSection.Videos -> SysChat.VipVideos.id
                SignalsSection.All -> SysChat.Signals.id
            },
        )
        goTab(Tab.Signals)
    }

    var capitalEditorOpen by mutableStateOf(false)
        private set
    var capitalSaving by mutableStateOf(false)
        private set
    var capitalError by mutableStateOf<String?>(null)
        private set

    fun loadCapital(force: Boolean = false) {
        if (!loggedIn) return
        if (capital == null) OfflineVault.capital(ctx)?.let { capital = it.takeIf { c -> c > 0L } }
        viewModelScope.launch {
            when (val r = Api.capital(ctx)) {
                is Api.Result.Ok -> capital = r.data?.takeIf { it > 0L }
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    fun openCapitalEditor() {
        capitalError = null
        capitalEditorOpen = true
    }

    fun closeCapitalEditor() {
        if (!capitalSaving) capitalEditorOpen = false
    }

    /** Saves the general capital; null clears it. */
    fun saveCapital(value: Long?) {
        if (capitalSaving) return
        capitalSaving = true
        capitalError = null
        viewModelScope.launch {
            val r = Api.saveCapital(ctx, value ?: 0L)
            capitalSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    capital = r.data.takeIf { it > 0L }
                    capitalEditorOpen = false
                    showToast("سرمایه ذخیره شد")
                }
                is Api.Result.Err -> {
                    onErr(r)
                    capitalError = r.message
                }
            }
        }
    }

    // ── Manager portfolio and watch list ────────────────────────────────────────────────────

    /** Open positions, of every basket. */
    val holdings: List<FeedItem>
        get() = feedRows.mapNotNull { (it as? FeedRow.Signal)?.item }.filter { it.status == ItemStatus.Bought }
    val closedTrades: List<FeedItem>
        get() = feedRows.mapNotNull { (it as? FeedRow.Signal)?.item }.filter { it.status == ItemStatus.Sold }
    val holdingsInView: List<FeedItem> get() = holdings.filter { inView(it) }
    val closedInView: List<FeedItem> get() = closedTrades.filter { inView(it) }
    /** Symbols under watch, best stage first. */
    val watchlist: List<FeedItem>
        get() = feedRows.mapNotNull { (it as? FeedRow.Signal)?.item }
            .filter { it.status == ItemStatus.Watchlist }.sortedWith(WatchRankComparator())
    val nearBuyInView: List<FeedItem> get() = watchlist.filter { it.isNearBuy && inView(it) }
    val plainWatchInView: List<FeedItem> get() = watchlist.filter { !it.isNearBuy && inView(it) }

    // Rows without a basket show under every basket.
    private fun inView(item: FeedItem): Boolean = basketOf(item).let { it == viewBasket || it == RiskBasket.None }

    private var todaySummary by mutableStateOf<Api.TodaySummary?>(null)
    val freeSummary: FreeSummary? get() = todaySummary?.summary
    /** The summary row of the basket in view. */
    val summaryInView: BasketBreakdown? get() = freeSummary?.basketOf(viewBasket.wire)
    val summaryPriceBasis: Api.Basis? get() = todaySummary?.basis
    /** The server had only last-trade prices for the asked basis. */
    val summaryPriceBasisFallback: Boolean get() = todaySummary?.fallback == true
    private var summaryLoading by mutableStateOf(false)

    fun refreshPortfolioToday(force: Boolean = false) {
        if (!loggedIn || (summaryLoading && !force)) return
        summaryLoading = true
        if (todaySummary == null) OfflineVault.todaySummary(ctx, priceBasis)?.let { todaySummary = it }
        viewModelScope.launch {
            val r = Api.todaySummary(ctx, priceBasis)
            summaryLoading = false
            when (r) {
                is Api.Result.Ok -> todaySummary = r.data
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    /** A minute while the market is open, five when it is closed. */
    fun summaryDelayMs(): Long = if (freeSummary?.let { it.marketOpen && !it.frozen } == true) 60_000L else 300_000L

    var valueHistory by mutableStateOf<ValueHistory?>(null)
        private set
    /** Every basket together, for the locked overview. */
    var overviewHistory by mutableStateOf<ValueHistory?>(null)
        private set
    private var historyLoading by mutableStateOf(false)

    fun refreshValueHistory(force: Boolean = false) {
        if (!loggedIn || (historyLoading && !force)) return
        historyLoading = true
        viewModelScope.launch {
            val custom = chartCustom
            val r = if (custom != null) Api.customValueHistory(ctx, custom, viewBasket.wire.orEmpty())
                else Api.valueHistory(ctx, chartRange.key, viewBasket.wire)
            historyLoading = false
            chartError = (r as? Api.Result.Err)?.takeIf { custom != null }?.message
            if (r is Api.Result.Ok) valueHistory = r.data else if (r is Api.Result.Err) onErr(r)
        }
    }

    fun refreshOverviewHistory(force: Boolean = false) {
        if (!loggedIn || (historyLoading && !force)) return
        historyLoading = true
        viewModelScope.launch {
            val r = Api.valueHistory(ctx, ChartRange.Month.key)
            historyLoading = false
            if (r is Api.Result.Ok) overviewHistory = r.data else if (r is Api.Result.Err) onErr(r)
        }
    }

    fun historyDelayMs(): Long = 300_000L

    // ── Price basis ─────────────────────────────────────────────────────────────────────────

    var priceBasis by mutableStateOf(Api.Basis.from(Session.priceBasis(application)) ?: Api.Basis.Close)
        private set
    var priceBasisSwitching by mutableStateOf(false)
        private set
    var priceBasisError by mutableStateOf<String?>(null)
        private set

    fun loadPriceBasis(force: Boolean = false) {
        if (!loggedIn) return
        viewModelScope.launch {
            val r = Api.priceBasisPref(ctx)
            if (r is Api.Result.Ok) r.data?.let { b ->
                if (b != priceBasis) {
                    priceBasis = b
                    Session.setPriceBasis(ctx, b.wire)
                    if (force) refreshPortfolioToday(true)
                }
            }
        }
    }

    /** Saves the basis on the server, then reads today's figures and my holdings with it. */
    fun selectPriceBasis(b: Api.Basis) {
        if (priceBasisSwitching) return
        priceBasisSwitching = true
        priceBasisError = null
        viewModelScope.launch {
            val r = Api.savePriceBasis(ctx, b)
            priceBasisSwitching = false
            when (r) {
                is Api.Result.Ok -> {
                    priceBasis = r.data
                    Session.setPriceBasis(ctx, r.data.wire)
                    refreshPortfolioToday(true)
                    loadMyHoldings(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    priceBasisError = r.message
                }
            }
        }
    }

    // ── Buy and sell advice on signals ──────────────────────────────────────────────────────

    /**
     * What a bought signal means for this member: how many shares to buy (before acting, [done]
     * false) or their part of the position, from the basket's capital and the position weight.
     */
    fun buyAdviceFor(item: FeedItem, done: Boolean, holdingsLoaded: Boolean): BuyAdvice {
        if (item.status != ItemStatus.Bought || item.isInvalidated) return BuyAdvice.None
        val basket = basketOf(item)
        val weight = item.weightPercent?.takeIf { it > 0.0 } ?: return BuyAdvice.None
        val order = !done
        val above = priceAboveEntryRange(item)
        val live = quoteOf(item.symbol)?.closePrice?.takeIf { it > 0.0 }
        // A done buy the member has not registered in "my holdings" is offered for registering.
        val register = if (done && holdingsLoaded && myOpenSharesOf(item.symbol) <= 0.0) MyHoldingPrefill(
            item.symbol, sharesFor(item)?.toLong(), item.buyPriceRial,
            PrefillPrice.ManagerBuy, Jalali.epochOfIso(item.buyDate ?: item.createdAt),
        ) else null
        val toman = allocationFor(item)
            ?: return BuyAdvice.NeedCapital(basket, weight, order, above, register)
        val price = live ?: item.buyPriceRial?.takeIf { it > 0.0 }
            ?: return BuyAdvice.NoPrice(toman, order, above, register)
        val shares = floor(toman * 10.0 / price).toLong()
        if (shares < 1) return BuyAdvice.TooSmall(toman, basket, above)
        val basis = when {
            live != null -> BuyBasis.Live
            done -> BuyBasis.ManagerBuy
            else -> BuyBasis.ManagerNoLive
        }
        return BuyAdvice.Shares(shares, shares * price / 10.0, basis, order, above, register)
    }

    /** The share of the position a popup's buy signal stands for, for this member. */
    fun popupBuyAdvice(signal: PopupBlock.Signal): BuyAdvice {
        val weight = signal.weightPercent?.takeIf { it > 0.0 } ?: return BuyAdvice.None
        val basket = RiskBasket.from(signal.basket)
        val live = quoteOf(signal.symbol)?.closePrice?.takeIf { it > 0.0 }
        val rial = { v: Double -> if (signal.priceUnit == "toman") v * 10.0 else v }
        val above = live != null && signal.entryHigh?.takeIf { it > 0.0 }?.let { live > rial(it) } == true
        val cap = capitalOfBasket(basket) ?: return BuyAdvice.NeedCapital(basket, weight, true, above, null)
        val toman = cap * weight / 100.0
        val price = live ?: signal.price?.takeIf { it > 0.0 }?.let(rial)
            ?: return BuyAdvice.NoPrice(toman, true, above, null)
        val shares = floor(toman * 10.0 / price).toLong()
        if (shares < 1) return BuyAdvice.TooSmall(toman, basket, above)
        val basis = if (live != null) BuyBasis.Live else BuyBasis.ManagerNoLive
        return BuyAdvice.Shares(shares, shares * price / 10.0, basis, true, above, null)
    }

    /** A sell signal of a symbol bought more than once in my holdings cannot say which. */
    fun popupSellAmbiguous(signal: PopupBlock.Signal): Boolean =
        myHoldings.count { !it.closed && MarketData.normalize(it.symbol) == MarketData.normalize(signal.symbol) } > 1

    /** How much of my own holding a popup's sell signal stands for. */
    fun popupSellAdvice(signal: PopupBlock.Signal): SellAdvice {
        val percent = signal.soldPercent?.takeIf { it > 0.0 } ?: return SellAdvice.None
        val fullExit = percent >= FeedItem.PARTIAL_SELL_MAX
        val mine = myOpenSharesOf(signal.symbol)
        if (mine <= 0.0) return SellAdvice.Percent(percent, fullExit)
        val sell = if (fullExit) mine else floor(mine * percent / 100.0)
        if (sell < 1.0) return SellAdvice.TooSmall(mine)
        return SellAdvice.Exact(mine, sell, fullExit, percent)
    }

    // ── My holdings ─────────────────────────────────────────────────────────────────────────

    private var myPage by mutableStateOf<MyHoldingsPage?>(null)
    val myHoldings: List<MyHolding> get() = myPage?.holdings.orEmpty()
    val myHoldingsSummary: MyHoldingsSummary get() = myPage?.summary ?: EMPTY_MY_SUMMARY
    val myHoldingsMarket: MyHoldingsMarket? get() = myPage?.market
    /** The server's row limit ("my holdings" holds at most this many). */
    val myHoldingsMax: Int get() = myPage?.maxHoldings?.takeIf { it > 0 } ?: 200
    var myHoldingsLoaded by mutableStateOf(false)
        private set
    var myHoldingsLoading by mutableStateOf(false)
        private set
    var myHoldingsError by mutableStateOf<String?>(null)
        private set
    var myHoldingsSaving by mutableStateOf(false)
        private set
    /** The import flow (broker xlsx). */
    val myImport = MyHoldingImport(this)

    /** Reads my holdings; [force] also while a read runs, [silent] without the spinner or error. */
    fun loadMyHoldings(force: Boolean = false, silent: Boolean = false) {
        if (!loggedIn || (myHoldingsLoading && !force)) return
        if (!silent) myHoldingsLoading = true
        if (myPage == null) OfflineVault.myHoldings(ctx, priceBasis)?.let { applyMyPage(it) }
        val epoch = accountEpoch
        viewModelScope.launch {
            val r = Api.myHoldings(ctx, priceBasis)
            myHoldingsLoading = false
            if (epoch != accountEpoch) return@launch
            when (r) {
                is Api.Result.Ok -> {
                    applyMyPage(r.data)
                    myHoldingsError = null
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (!silent) myHoldingsError = r.message
                }
            }
        }
    }

    /** The 30-second poll of the screen. */
    fun fetchMyHoldings() = loadMyHoldings(silent = true)

    private fun applyMyPage(p: MyHoldingsPage) {
        myPage = p
        myHoldingsLoaded = true
    }

    fun dismissMyHoldingsError() { myHoldingsError = null }

    /** Open shares of [symbol] across my holdings. */
    fun myOpenSharesOf(symbol: String): Double {
        val key = MarketData.normalize(symbol)
        return myHoldings.filter { !it.closed && MarketData.normalize(it.symbol) == key }.sumOf { it.quantity }
    }

    var myHoldingEditor by mutableStateOf<MyHolding?>(null)
        private set
    var myHoldingEditorIsNew by mutableStateOf(false)
        private set
    var myHoldingPrefill by mutableStateOf<MyHoldingPrefill?>(null)
        private set
    var myHoldingSaveError by mutableStateOf<String?>(null)
        private set

    /** Edits [h], or adds a new holding when null. */
    fun openMyHoldingEditor(h: MyHolding?) {
        myHoldingEditor = h
        myHoldingEditorIsNew = h == null
        myHoldingPrefill = null
        myHoldingSaveError = null
    }

    /** A new holding filled in from a signal. */
    fun openMyHoldingEditorFor(prefill: MyHoldingPrefill) {
        openMyHoldingEditor(null)
        myHoldingPrefill = prefill
    }

    fun closeMyHoldingEditor() {
        if (myHoldingsSaving) return
        myHoldingEditor = null
        myHoldingEditorIsNew = false
        myHoldingPrefill = null
        myHoldingSaveError = null
    }

    /** Adds (no [id]) or updates a holding. */
    fun saveMyHolding(id: String?, input: MyHoldingInput) {
        if (myHoldingsSaving) return
        myHoldingsSaving = true
        myHoldingSaveError = null
        viewModelScope.launch {
            val r = if (id == null) Api.addMyHolding(ctx, input) else Api.updateMyHolding(ctx, id, input)
            myHoldingsSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    myHoldingsSaving = false
                    closeMyHoldingEditor()
                    showToast(if (id == null) "«${r.data.symbol}» اضافه شد" else "ذخیره شد")
                    loadMyHoldings(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    myHoldingSaveError = r.message
                }
            }
        }
    }

    /**
     * The editor's save: a partly sold holding ([soldQuantity]) is sold through the sell call,
     * everything else is saved with its fields.
     */
    fun saveHolding(
        existingId: String?,
        symbol: String,
        quantity: Double,
        buy: BuyPriceSave,
        buyDateMs: Long?,
        closed: Boolean,
        soldQuantity: Double?,
        sell: SellPriceSave?,
        sellPrice: Double?,
        sellDateMs: Long?,
        note: String,
        prefill: MyHoldingPrefill?,
    ) {
        if (existingId != null && closed && soldQuantity != null && sellPrice != null) {
            sellMyHolding(existingId, SellInput(soldQuantity, sellPrice, sellDateMs))
            return
        }
        saveMyHolding(existingId, MyHoldingInput(
            symbol = symbol,
            quantity = quantity,
            buyPrice = buy.buyPrice,
            feePercent = buy.feePercent,
            feeAmount = buy.feeAmount,
            note = note.trim().ifBlank { null },
            buyDateMs = buyDateMs ?: prefill?.buyDateMs,
            buyDateClear = buyDateMs == null && prefill?.buyDateMs == null && existingId != null,
            sellPrice = if (closed) sellPrice ?: sell?.sellPrice else null,
            sellDate = if (closed && sellDateMs != null) SellDateOp.At(sellDateMs) else SellDateOp.Keep,
            sellFeeClear = closed && sell?.clearFee == true,
        ))
    }

    var myHoldingSelling by mutableStateOf<MyHolding?>(null)
        private set
    var myHoldingSellError by mutableStateOf<String?>(null)
        private set

    fun openSellSheet(h: MyHolding) {
        myHoldingSelling = h
        myHoldingSellError = null
    }

    fun closeSellSheet() {
        if (!myHoldingsSaving) myHoldingSelling = null
    }

    /** Sells all of holding [id] ([SellInput.quantity] null) or part of it. */
    internal fun sellMyHolding(id: String, input: SellInput) {
        if (myHoldingsSaving) return
        myHoldingsSaving = true
        myHoldingSellError = null
        myHoldingSaveError = null
        viewModelScope.launch {
            val r = Api.sellMyHolding(ctx, id, input)
            myHoldingsSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    myHoldingSelling = null
                    closeMyHoldingEditor()
                    showToast("فروش ثبت شد")
                    loadMyHoldings(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (myHoldingSelling != null) myHoldingSellError = r.message else myHoldingSaveError = r.message
                }
            }
        }
    }

    var myHoldingPendingDelete by mutableStateOf<MyHolding?>(null)
        private set

    fun askDeleteMyHolding(h: MyHolding) { myHoldingPendingDelete = h }

    fun cancelDeleteMyHolding() { myHoldingPendingDelete = null }

    fun confirmDeleteMyHolding() {
        val h = myHoldingPendingDelete ?: return
        myHoldingPendingDelete = null
        viewModelScope.launch {
            when (val r = Api.deleteMyHolding(ctx, h.id)) {
                is Api.Result.Ok -> {
                    myPage = myPage?.let { p -> p.copy(holdings = p.holdings.filter { it.id != h.id }) }
                    showToast("«${h.symbol}» حذف شد")
                    loadMyHoldings(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    // ── Corporate events on my holdings ─────────────────────────────────────────────────────

    private val myHoldingEvents: List<HoldingEvent> get() = myPage?.events.orEmpty()
    /** Events still waiting for the member's answer. */
    val myHoldingEventsActionable: List<HoldingEvent>
        get() = myHoldingEvents.filter { it.status == "PENDING" && it.needsAnswer }
    val myHoldingEventPendingCount: Int get() = myHoldingEventsActionable.size
    private var focusedEventId by mutableStateOf<String?>(null)
    /** The event card on top of the list: the one opened, else the first one not folded away. */
    val myHoldingEventCard: HoldingEvent?
        get() = focusedEventId?.let { id -> myHoldingEvents.firstOrNull { it.id == id && it.status == "PENDING" } }
            ?: myHoldingEventsActionable.firstOrNull { !it.collapsed }
    var myHoldingEventsListOpen by mutableStateOf(false)
        private set
    var myHoldingEventKind by mutableStateOf(HoldingEventKind.CapitalIncrease)
        private set
    var myHoldingEventOptionsOpen by mutableStateOf(false)
        private set
    var myHoldingEventQtyText by mutableStateOf("")
        private set
    var myHoldingEventCashText by mutableStateOf("")
        private set
    var myHoldingEventBusy by mutableStateOf(false)
        private set
    var myHoldingEventError by mutableStateOf<String?>(null)
        private set
    var myHoldingEventPreview by mutableStateOf<HoldingEventPreview?>(null)
        private set
    // What the preview was made for: event, kind, correct flag and the two texts.
    private var previewKey: List<Any?>? = null
    private var inputsFor: String? = null
    private val eventsApplied = mutableStateListOf<String>()
    private val eventsRejected = mutableStateListOf<String>()

    fun toggleHoldingEventsList() { myHoldingEventsListOpen = !myHoldingEventsListOpen }

    fun openHoldingEvent(e: HoldingEvent) {
        focusedEventId = e.id
        myHoldingEventsListOpen = false
        focusHoldingEvent(e)
    }

    /** A card shown for another event starts its answer afresh. */
    fun focusHoldingEvent(e: HoldingEvent) {
        if (inputsFor == e.id) return
        inputsFor = e.id
        myHoldingEventKind = e.kind ?: if (e.rightsSeen) HoldingEventKind.RightsPaid else HoldingEventKind.CapitalIncrease
        myHoldingEventOptionsOpen = false
        myHoldingEventQtyText = e.q1Suggested?.let { Fa.d(it.toLong()) }.orEmpty()
        myHoldingEventCashText = ""
        myHoldingEventPreview = null
        myHoldingEventError = null
        previewKey = null
    }

    fun setHoldingEventKind(e: HoldingEvent, k: HoldingEventKind) {
        focusHoldingEvent(e)
        myHoldingEventKind = k
        myHoldingEventPreview = null
    }

    fun setHoldingEventOptionsOpen(open: Boolean) { myHoldingEventOptionsOpen = open }

    fun setHoldingEventQtyText(v: String) { myHoldingEventQtyText = latinDigits(v) }

    fun setHoldingEventCashText(v: String) { myHoldingEventCashText = latinDigits(v) }

    fun dismissHoldingEventError() { myHoldingEventError = null }

    private fun eventRequest(action: String, e: HoldingEvent, kind: HoldingEventKind? = null, expect: List<HoldingEventExpectRow> = emptyList()): HoldingEventRequest {
        val qty = myHoldingEventQtyText.replace(",", "").toDoubleOrNull()
        val cash = myHoldingEventCashText.replace(",", "").toDoubleOrNull()
        return HoldingEventRequest(
            action = action, eventId = e.id, revision = e.revision,
            kind = kind,
            newQty = if (kind?.needsQuantity == true) qty else null,
            cashInToman = if (kind?.needsCash == true && !kind.cashIsOutgoing) cash else null,
            cashOutToman = if (kind?.cashIsOutgoing == true) cash else null,
            expect = expect,
        )
    }

    private fun previewKeyOf(e: HoldingEvent, kind: HoldingEventKind, correct: Boolean) =
        listOf(e.id, e.revision, kind, correct, myHoldingEventQtyText, myHoldingEventCashText)

    /** The preview on screen was made for these very answers. */
    fun holdingEventPreviewFresh(e: HoldingEvent, kind: HoldingEventKind, correct: Boolean): Boolean =
        myHoldingEventPreview != null && previewKey == previewKeyOf(e, kind, correct)

    /** Asks the server what the answer would change. */
    fun previewHoldingEvent(e: HoldingEvent, kind: HoldingEventKind, correct: Boolean) {
        if (myHoldingEventBusy) return
        myHoldingEventBusy = true
        myHoldingEventError = null
        val key = previewKeyOf(e, kind, correct)
        viewModelScope.launch {
            val r = Api.holdingEventPreview(ctx, eventRequest("preview", e, kind).copy(mode = if (correct) "correct" else null))
            myHoldingEventBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    myHoldingEventPreview = r.data
                    previewKey = key
                }
                is Api.Result.Err -> {
                    onErr(r)
                    myHoldingEventError = r.message
                }
            }
        }
    }

    fun applyHoldingEvent(e: HoldingEvent, kind: HoldingEventKind, correct: Boolean) {
        val preview = myHoldingEventPreview ?: return
        eventAction(e, eventRequest(if (correct) "correct" else "apply", e, kind, preview.expect)) {
            eventsApplied += MarketData.normalize(e.symbol)
        }
    }

    fun rejectHoldingEvent(e: HoldingEvent) = eventAction(e, eventRequest("reject", e)) {
        eventsRejected += MarketData.normalize(e.symbol)
    }

    fun snoozeHoldingEvent(e: HoldingEvent) = eventAction(e, eventRequest("snooze", e)) {}

    /** "What I registered is right": the rights seen on the event are dropped. */
    fun dismissHoldingEventRights(e: HoldingEvent) = eventAction(e, eventRequest("keep", e)) {}

    private fun eventAction(e: HoldingEvent, req: HoldingEventRequest, done: () -> Unit) {
        if (myHoldingEventBusy) return
        myHoldingEventBusy = true
        myHoldingEventError = null
        viewModelScope.launch {
            val r = Api.holdingEventAction(ctx, req)
            myHoldingEventBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    done()
                    if (focusedEventId == e.id) focusedEventId = null
                    inputsFor = null
                    myHoldingEventPreview = null
                    (r.data.warning ?: r.data.message ?: r.data.note)?.let { showToast(it, r.data.warning == null) }
                    loadMyHoldings(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    myHoldingEventError = r.message
                }
            }
        }
    }

    fun holdingEventOf(symbol: String): HoldingEvent? {
        val key = MarketData.normalize(symbol)
        return myHoldingEvents.firstOrNull { it.status == "PENDING" && MarketData.normalize(it.symbol) == key }
    }

    fun holdingEventJustApplied(symbol: String): Boolean = MarketData.normalize(symbol) in eventsApplied

    fun holdingEventRejected(symbol: String): Boolean = MarketData.normalize(symbol) in eventsRejected

    // ── Notification settings ───────────────────────────────────────────────────────────────

    var notifications by mutableStateOf(Session.notificationsEnabled(application))
        private set
    var soundSignals by mutableStateOf(uiPrefs(application).getBoolean(KEY_SOUND_SIGNALS, true))
        private set
    var soundNotes by mutableStateOf(uiPrefs(application).getBoolean(KEY_SOUND_NOTES, true))
        private set
    var wakeScreen by mutableStateOf(uiPrefs(application).getBoolean(KEY_WAKE_SCREEN, true))
        private set

    fun updateNotifications(on: Boolean) {
        notifications = on
        Session.setNotificationsEnabled(ctx, on)
    }

    fun updateSoundSignals(on: Boolean) {
        soundSignals = on
        uiPrefs(ctx).edit().putBoolean(KEY_SOUND_SIGNALS, on).apply()
    }

    fun updateSoundNotes(on: Boolean) {
        soundNotes = on
        uiPrefs(ctx).edit().putBoolean(KEY_SOUND_NOTES, on).apply()
    }

    fun updateWakeScreen(on: Boolean) {
        wakeScreen = on
        uiPrefs(ctx).edit().putBoolean(KEY_WAKE_SCREEN, on).apply()
    }

    /** The system prompt can still be shown (once, or again after a plain "deny"). */
    fun canAskNotificationPermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= 33 && (!Notifier.permissionAsked(activity) ||
            activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))

    fun onNotificationPermissionResult(granted: Boolean) {
        Notifier.setPermissionAsked(ctx)
        if (granted) updateNotifications(true)
    }

    /** Turning a notification off is confirmed with an SMS code. */
    var notifyOffTarget by mutableStateOf<NotifySetting?>(null)
        private set
    var notifyOffStep by mutableStateOf(SmsOffStep.Explain)
        private set
    var notifyOffBusy by mutableStateOf(false)
        private set
    var notifyOffSaving by mutableStateOf(false)
        private set
    var notifyOffError by mutableStateOf<String?>(null)
        private set
    var notifyOffCode by mutableStateOf("")
        private set
    var notifyOffResendIn by mutableIntStateOf(0)
        private set
    private var notifyOffJob: Job? = null

    fun askNotifyOff(s: NotifySetting) {
        notifyOffTarget = s
        notifyOffStep = SmsOffStep.Explain
        notifyOffCode = ""
        notifyOffError = null
    }

    fun cancelNotifyOff() {
        notifyOffTarget = null
        notifyOffJob?.cancel()
        notifyOffResendIn = 0
    }

    fun updateNotifyOffCode(v: String) {
        notifyOffCode = latinDigits(v).filter { it in '0'..'9' }.take(5)
        notifyOffError = null
    }

    fun sendNotifyOffCode() {
        val s = notifyOffTarget ?: return
        if (notifyOffBusy || notifyOffResendIn > 0) return
        notifyOffBusy = true
        notifyOffError = null
        viewModelScope.launch {
            val r = Api.requestNotifyOffCode(ctx, s.wire)
            notifyOffBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    notifyOffStep = SmsOffStep.Code
                    notifyOffJob?.cancel()
                    notifyOffResendIn = RESEND_SECONDS
                    notifyOffJob = viewModelScope.launch {
                        while (notifyOffResendIn > 0) { delay(1_000); notifyOffResendIn-- }
                    }
                }
                is Api.Result.Err -> {
                    onErr(r)
                    notifyOffError = r.message
                }
            }
        }
    }

    fun confirmNotifyOff() {
        val s = notifyOffTarget ?: return
        if (notifyOffSaving || notifyOffCode.length < 5) return
        notifyOffSaving = true
        notifyOffError = null
        viewModelScope.launch {
            val r = Api.confirmNotifyOff(ctx, s.wire, notifyOffCode)
            notifyOffSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    when (s) {
                        NotifySetting.Push -> updateNotifications(false)
                        NotifySetting.SoundSignals -> updateSoundSignals(false)
                        NotifySetting.SoundNotes -> updateSoundNotes(false)
                        NotifySetting.WakeScreen -> updateWakeScreen(false)
                    }
                    cancelNotifyOff()
                    showToast("خاموش شد")
                }
                is Api.Result.Err -> {
                    onErr(r)
                    notifyOffError = r.message
                }
            }
        }
    }

    // ── Telegram bot ────────────────────────────────────────────────────────────────────────

    var telegram by mutableStateOf<TelegramLink?>(null)
        private set
    var telegramLoaded by mutableStateOf(false)
        private set
    var telegramError by mutableStateOf<String?>(null)
        private set
    var telegramBusy by mutableStateOf(false)
        private set
    var telegramSheetOpen by mutableStateOf(false)
        private set
    var telegramTokenDraft by mutableStateOf("")
        private set
    var telegramConfirmUnlink by mutableStateOf(false)
        private set
    /** Bumped by each saved token, so the sheet folds its token box. */
    var telegramSavedCount by mutableIntStateOf(0)
        private set
    private var telegramNudgeDismissed by mutableStateOf(false)

    val telegramActive: Boolean get() = telegram?.let { it.linked && it.status == TelegramStatus.Active } == true
    /** Linked but not working: an error, or waiting for Start. */
    val telegramNeedsAttention: Boolean
        get() = telegram?.let { it.linked && it.status != TelegramStatus.Active } == true
    val telegramSummary: String get() = telegramSummaryOf(this)
    val telegramCaption: String get() = telegramCaptionOf(this)
    val telegramNudge: TelegramNudge
        get() = if (telegramNudgeDismissed || telegramSheetOpen) TelegramNudge.None else telegram?.nudge ?: TelegramNudge.None
    val telegramNudgeShowing: Boolean
        get() = telegramNudge != TelegramNudge.None && telegram?.let { it.nudgeTitle.isNotBlank() && it.nudgeBody.isNotBlank() } == true

    /** Reads the link; [background] is the sheet's poll, which keeps errors to itself. */
    fun loadTelegram(force: Boolean = false, background: Boolean = false) {
        if (!loggedIn || (telegramBusy && !background)) return
        if (telegram == null) OfflineVault.telegram(ctx)?.let { telegram = it; telegramLoaded = true }
        viewModelScope.launch {
            when (val r = Api.telegramLink(ctx)) {
                is Api.Result.Ok -> {
                    telegram = r.data
                    telegramLoaded = true
                    telegramError = null
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (!background) telegramError = r.message
                }
            }
        }
    }

    fun retryTelegram() = loadTelegram(force = true)

    fun openTelegramSheet() {
        telegramSheetOpen = true
        telegramConfirmUnlink = false
        loadTelegram(force = true)
    }

    fun closeTelegramSheet() {
        telegramSheetOpen = false
        telegramConfirmUnlink = false
        telegramTokenDraft = ""
    }

    fun openTelegramFromNudge() {
        telegramNudgeDismissed = true
        openTelegramSheet()
    }

    fun dismissTelegramNudge() { telegramNudgeDismissed = true }

    /** Pasting a whole BotFather message keeps just the token. */
    fun setTelegramToken(v: String) {
        telegramTokenDraft = extractBotToken(v) ?: v
        telegramError = null
    }

    fun saveTelegramToken() {
        val token = telegramTokenDraft.trim()
        if (telegramBusy || token.isBlank()) return
        if (!BOT_TOKEN_PATTERN.matches(token)) {
            telegramError = "توکن درست نیست — پیام BotFather را کامل کپی کنید"
            return
        }
        telegramBusy = true
        telegramError = null
        viewModelScope.launch {
            val r = Api.saveTelegramBotToken(ctx, token)
            telegramBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    telegram = r.data
                    telegramLoaded = true
                    telegramTokenDraft = ""
                    telegramSavedCount++
                    showToast("توکن ربات ذخیره شد")
                }
                is Api.Result.Err -> {
                    onErr(r)
                    telegramError = r.message
                }
            }
        }
    }

    fun sendTelegramTest() {
        if (telegramBusy) return
        telegramBusy = true
        viewModelScope.launch {
            val r = Api.telegramTest(ctx)
            telegramBusy = false
            when (r) {
                is Api.Result.Ok -> showToast(r.data ?: "پیام آزمایشی فرستاده شد")
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    fun askTelegramUnlink() { telegramConfirmUnlink = true }

    fun cancelTelegramUnlink() { telegramConfirmUnlink = false }

    fun confirmTelegramUnlink() {
        if (telegramBusy) return
        telegramBusy = true
        viewModelScope.launch {
            val r = Api.unlinkTelegram(ctx)
            telegramBusy = false
            telegramConfirmUnlink = false
            when (r) {
                is Api.Result.Ok -> {
                    showToast("ربات جدا شد")
                    loadTelegram(force = true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    telegramError = r.message
                }
            }
        }
    }

    // ── Support tickets ─────────────────────────────────────────────────────────────────────

    var supportOpen by mutableStateOf(false)
        private set
    /** Opened as "suggestion" rather than "support". */
    var supportIsFeedback by mutableStateOf(false)
        private set
    var tickets by mutableStateOf<List<TicketSummary>>(emptyList())
        private set
    var ticketsLoading by mutableStateOf(false)
        private set
    var openThread by mutableStateOf<TicketThread?>(null)
        private set
    var threadLoading by mutableStateOf(false)
        private set
    val supportFiles = mutableStateListOf<Docs.Picked>()
    val replyFiles = mutableStateListOf<Docs.Picked>()
    var supportSending by mutableStateOf(false)
        private set
    var replySending by mutableStateOf(false)
        private set
    var attachUploading by mutableStateOf(false)
        private set
    /** Bumped by each ticket sent, so the sheet clears its form. */
    var supportSentCount by mutableIntStateOf(0)
        private set
    var supportError by mutableStateOf<String?>(null)
        private set

    fun openSupport(suggestion: Boolean) {
        supportIsFeedback = suggestion
        supportOpen = true
        supportError = null
        openThread = null
        loadTickets()
    }

    fun closeSupport() {
        supportOpen = false
        openThread = null
        supportFiles.clear()
        replyFiles.clear()
    }

    fun loadTickets() {
        if (!loggedIn || ticketsLoading) return
        ticketsLoading = true
        if (tickets.isEmpty()) OfflineVault.tickets(ctx)?.let { tickets = it }
        viewModelScope.launch {
            val r = Api.tickets(ctx)
            ticketsLoading = false
            when (r) {
                is Api.Result.Ok -> tickets = r.data
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    fun openTicket(t: TicketSummary) {
        openThread = OfflineVault.ticket(ctx, t.id) ?: TicketThread(t.id, t.subject, t.status, t.createdAt, emptyList())
        replyFiles.clear()
        loadThread(t.id)
    }

    private fun loadThread(id: String) {
        threadLoading = true
        viewModelScope.launch {
            val r = Api.ticket(ctx, id)
            threadLoading = false
            if (openThread?.id != id) return@launch
            when (r) {
                is Api.Result.Ok -> openThread = r.data
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    fun closeTicket() {
        openThread = null
        replyFiles.clear()
        loadTickets()
    }

    fun addSupportFiles(uris: List<Uri>) = addTicketFiles(supportFiles, uris)

    fun addReplyFiles(uris: List<Uri>) = addTicketFiles(replyFiles, uris)

    private fun addTicketFiles(list: MutableList<Docs.Picked>, uris: List<Uri>) {
        for (uri in uris) {
            if (list.size >= Docs.MAX_TICKET_FILES) {
                showToast("حداکثر ${Fa.d(Docs.MAX_TICKET_FILES)} فایل", false)
                return
            }
            val f = Docs.info(ctx, uri)
            if (f.size > Docs.MAX_TICKET_FILE_MB * 1024L * 1024L) {
                showToast("«${f.name}» بیشتر از ${Fa.d(Docs.MAX_TICKET_FILE_MB)} مگابایت است", false)
                continue
            }
            if (list.sumOf { it.size } + f.size > Docs.MAX_TICKET_TOTAL_MB * 1024L * 1024L) {
                showToast("حجم فایل‌ها بیشتر از ${Fa.d(Docs.MAX_TICKET_TOTAL_MB)} مگابایت می‌شود", false)
                return
            }
            if (list.none { it.uri == uri }) list += f
        }
    }

    fun removeSupportFile(uri: Uri) { supportFiles.removeAll { it.uri == uri } }

    fun removeReplyFile(uri: Uri) { replyFiles.removeAll { it.uri == uri } }

    /** Opens a ticket, then uploads its files onto the first message. */
    fun sendSupport(subject: String, message: String) {
        if (supportSending || message.isBlank()) return
        val title = subject.trim().ifBlank { if (supportIsFeedback) "پیشنهاد" else "پشتیبانی" }
        supportSending = true
        supportError = null
        viewModelScope.launch {
            val r = Api.createTicket(ctx, title, message.trim())
            supportSending = false
            when (r) {
                is Api.Result.Ok -> {
                    val failed = uploadTicketFiles(r.data.id, r.data.firstMessageId, supportFiles.toList())
                    supportFiles.clear()
                    supportSentCount++
                    showToast(if (failed == 0) "پیام شما ثبت شد" else "پیام ثبت شد ولی ${Fa.d(failed)} فایل بارگذاری نشد", failed == 0)
                    loadTickets()
                }
                is Api.Result.Err -> {
                    onErr(r)
                    supportError = r.message
                }
            }
        }
    }

    /** Replies in the open ticket, with the reply's files. */
    fun sendReply(text: String) {
        val t = openThread ?: return
        if (replySending || (text.isBlank() && replyFiles.isEmpty())) return
        replySending = true
        viewModelScope.launch {
            val r = Api.replyTicket(ctx, t.id, text.trim().ifBlank { "فایل پیوست" })
            replySending = false
            when (r) {
                is Api.Result.Ok -> {
                    val failed = uploadTicketFiles(t.id, r.data, replyFiles.toList())
                    replyFiles.clear()
                    if (failed > 0) showToast("${Fa.d(failed)} فایل بارگذاری نشد", false)
                    loadThread(t.id)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    // Uploads [files] onto message [messageId]; returns how many failed.
    private suspend fun uploadTicketFiles(ticketId: String, messageId: String?, files: List<Docs.Picked>): Int {
        if (files.isEmpty()) return 0
        if (messageId == null) return files.size
        attachUploading = true
        var failed = 0
        for (f in files) {
            if (Api.uploadTicketFile(ctx, ticketId, messageId, f.uri, f.name, f.size) is Api.Result.Err) failed++
        }
        attachUploading = false
        return failed
    }

    // ── Trade batch → SMS ───────────────────────────────────────────────────────────────────

    var batch by mutableStateOf(Api.BatchStatus.Empty)
        private set
    var batchLoaded by mutableStateOf(false)
        private set
    var batchLoadFailed by mutableStateOf(false)
        private set
    var batchConfirmOpen by mutableStateOf(false)
        private set
    var batchDiscardOpen by mutableStateOf(false)
        private set
    var batchSending by mutableStateOf(false)
        private set
    var batchDiscarding by mutableStateOf(false)
        private set
    val batchConfirmShowing: Boolean get() = batchConfirmOpen || batchDiscardOpen
    private var batchLoading = false

    fun loadBatchStatus(force: Boolean = false) {
        if (!loggedIn || !isPublisher || batchLoading || (batchLoaded && !force)) return
        batchLoading = true
        viewModelScope.launch {
            val r = Api.batchStatus(ctx)
            batchLoading = false
            when (r) {
                is Api.Result.Ok -> {
                    batch = r.data
                    batchLoaded = true
                    batchLoadFailed = false
                }
                is Api.Result.Err -> {
                    onErr(r)
                    batchLoadFailed = true
                }
            }
        }
    }

    fun openBatchConfirm() { batchConfirmOpen = true }

    fun closeBatchConfirm() { if (!batchSending) batchConfirmOpen = false }

    fun openBatchDiscard() { batchDiscardOpen = true }

    fun closeBatchDiscard() { if (!batchDiscarding) batchDiscardOpen = false }

    fun confirmBatchSms() {
        if (batchSending || batch.blocked) return
        batchSending = true
        viewModelScope.launch {
            val r = Api.sendBatchSms(ctx)
            batchSending = false
            batchConfirmOpen = false
            when (r) {
                is Api.Result.Ok -> showToast(r.data.message)
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
            loadBatchStatus(true)
        }
    }

    fun confirmBatchDiscard() {
        val key = batch.eventKey ?: return
        if (batchDiscarding) return
        batchDiscarding = true
        viewModelScope.launch {
            val r = Api.discardBatch(ctx, key)
            batchDiscarding = false
            batchDiscardOpen = false
            when (r) {
                is Api.Result.Ok -> showToast(r.data)
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
            loadBatchStatus(true)
        }
    }

    // ── Managing and deleting posts ─────────────────────────────────────────────────────────

    var manageRow by mutableStateOf<FeedRow?>(null)
        internal set
    var pendingDelete by mutableStateOf<DeleteTarget?>(null)
        internal set
    internal var manageNotice by mutableStateOf<String?>(null)
    internal var pickingImage by mutableStateOf(false)
    internal var deleteBusy by mutableStateOf(false)
    internal var deleteJob: Job? = null
    internal var deleteError by mutableStateOf<String?>(null)

    fun openManage(row: FeedRow) {
        manageRow = row
        pendingDelete = null
        manageNotice = null
        deleteError = null
    }

    fun closeManage() {
        if (deleteBusy) return
        manageRow = null
        pendingDelete = null
        pickingImage = false
        manageNotice = null
    }

    fun askDelete(t: DeleteTarget) {
        pendingDelete = t
        deleteError = null
    }

    fun cancelDelete() {
        if (deleteBusy) return
        pendingDelete = null
        deleteError = null
    }

    /** Deletes [pendingDelete] on the server. */
    fun confirmDelete() {
        val t = pendingDelete ?: return
        if (deleteBusy) return
        val id = when (t) {
            is DeleteTarget.Whole -> when (val row = t.row) {
                is FeedRow.Signal -> row.item.id
                is FeedRow.Voice -> row.voice.id
                is FeedRow.Video -> row.video.id
            }
            is DeleteTarget.SignalVoice -> t.item.id
            is DeleteTarget.SignalImage -> t.item.id
        }
        deleteBusy = true
        deleteError = null
        deleteJob = viewModelScope.launch { confirmDelete(t, id) }
    }

    internal fun deletedMessage(t: DeleteTarget): String = when (t) {
        is DeleteTarget.Whole -> when (t.row) {
            is FeedRow.Signal -> "سیگنال حذف شد"
            is FeedRow.Voice -> "پیام حذف شد"
            is FeedRow.Video -> "ویدیو حذف شد"
        }
        is DeleteTarget.SignalVoice -> "ویس سیگنال حذف شد"
        is DeleteTarget.SignalImage -> "نمودار حذف شد"
    }

    // ── Image lightbox ──────────────────────────────────────────────────────────────────────

    var lightboxItems by mutableStateOf<List<String>>(emptyList())
        private set
    var lightboxIndex by mutableIntStateOf(0)
        private set
    var lightboxOpen by mutableStateOf(false)
        private set

    /** Opens one image, or several packed by [LightboxPayload]. */
    fun openLightbox(payload: String) {
        val (items, index) = LightboxPayload.decode(payload)
        lightboxItems = items
        lightboxIndex = index
        lightboxOpen = true
    }

    fun setLightboxPage(i: Int) { lightboxIndex = i }

    fun closeLightbox() { lightboxOpen = false }

    // ── Attached documents ──────────────────────────────────────────────────────────────────

    /** The file being fetched, with its percent (-1 while unknown). */
    var docBusyPath by mutableStateOf<String?>(null)
        internal set
    var docPercent by mutableIntStateOf(-1)
        internal set
    var fileDeletingPath by mutableStateOf<String?>(null)
        private set

    /** Fetches and opens [f]; on a protected phone ([protect]) only in the sealed viewer. */
    fun openDoc(f: AttachedFile, protect: Boolean) {
        if (docBusyPath != null) return
        docBusyPath = f.path
        docPercent = -1
        viewModelScope.launch { openDoc(protect, f, accountEpoch) }
    }

    /** Unlinks [f] from its post ([ownerType] "item" or "voice"). */
    fun removeAttachedFile(ownerType: String?, ownerId: String?, f: AttachedFile) {
        if (fileDeletingPath != null) return
        fileDeletingPath = f.path
        viewModelScope.launch {
            val r = Api.detachFile(
                ctx, ownerId.takeIf { ownerType == "item" }, ownerId.takeIf { ownerType == "voice" }, f.path,
            )
            fileDeletingPath = null
            when (r) {
                is Api.Result.Ok -> {
                    showToast("فایل حذف شد")
                    refreshFeed(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    // ── Profile ─────────────────────────────────────────────────────────────────────────────

    var avatarPath by mutableStateOf(Session.userAvatar(application))
        private set
    var avatarBusy by mutableStateOf(false)
        private set

    /** Name, phone and avatar from the account. */
    fun refreshProfile() {
        if (!loggedIn) return
        viewModelScope.launch {
            when (val r = Api.profile(ctx)) {
                is Api.Result.Ok -> {
                    Session.saveUser(ctx, r.data.name ?: Session.userName(ctx), r.data.phone ?: Session.userPhone(ctx))
                    Session.saveAvatar(ctx, r.data.avatar)
                    avatarPath = r.data.avatar
                }
                is Api.Result.Err -> onErr(r)
            }
        }
    }

    fun setAvatar(uri: Uri) {
        if (avatarBusy) return
        avatarBusy = true
        viewModelScope.launch {
            val file = ImagePrep.compress(ctx, uri, 0)
            val r = if (file == null) Api.Result.Err("خواندن عکس ممکن نشد") else Api.uploadAvatar(ctx, file)
            file?.delete()
            avatarBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    avatarPath = r.data
                    Session.saveAvatar(ctx, r.data)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    fun clearAvatar() {
        if (avatarBusy) return
        avatarBusy = true
        viewModelScope.launch {
            val r = Api.removeAvatar(ctx)
            avatarBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    avatarPath = null
                    Session.saveAvatar(ctx, null)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    showToast(r.message, false)
                }
            }
        }
    }

    // ── Display and data settings ───────────────────────────────────────────────────────────

    /** Day ↔ night. */
    fun toggleTheme() {
        val night = !darkTheme
        V6Prefs.setThemeMode(ctx, if (night) "night" else "day")
        Session.setThemeMode(ctx, if (night) "night" else "day")
        syncDark(night)
    }

    /** What is downloaded by itself. */
    data class DataPrefs(val autoPhoto: Boolean, val autoVideo: Boolean, val autoVoice: Boolean)

    /** Key suffix of each network (Wi-Fi, cellular, roaming); one not chosen yet reads the Wi-Fi key. */
    private val nets = listOf("", "_cell", "_roam")

    /** One [DataPrefs] for each of [nets]. */
    var dataPrefs by mutableStateOf(
        nets.map { n -> uiPrefs(application).let { DataPrefs(it.getBoolean(KEY_AUTO_PHOTO + n, it.getBoolean(KEY_AUTO_PHOTO, true)), it.getBoolean(KEY_AUTO_VIDEO + n, it.getBoolean(KEY_AUTO_VIDEO, false)), it.getBoolean(KEY_AUTO_VOICE + n, it.getBoolean(KEY_AUTO_VOICE, true))) } },
    )
        private set

    fun setAutoPhoto(net: Int, on: Boolean) { dataPrefs = dataPrefs.toMutableList().also { it[net] = it[net].copy(autoPhoto = on) }; uiPrefs(ctx).edit().putBoolean(KEY_AUTO_PHOTO + nets[net], on).apply() }

    fun setAutoVideo(net: Int, on: Boolean) { dataPrefs = dataPrefs.toMutableList().also { it[net] = it[net].copy(autoVideo = on) }; uiPrefs(ctx).edit().putBoolean(KEY_AUTO_VIDEO + nets[net], on).apply() }

    fun setAutoVoice(net: Int, on: Boolean) { dataPrefs = dataPrefs.toMutableList().also { it[net] = it[net].copy(autoVoice = on) }; uiPrefs(ctx).edit().putBoolean(KEY_AUTO_VOICE + nets[net], on).apply() }

    var discoveryReminders by mutableStateOf(uiPrefs(application).getBoolean(KEY_DISCOVERY, true))
        private set

    @JvmName("saveDiscoveryReminders")
    fun setDiscoveryReminders(on: Boolean) {
        discoveryReminders = on
        uiPrefs(ctx).edit().putBoolean(KEY_DISCOVERY, on).apply()
    }

    private val autoPlayNextFlow = MutableStateFlow(uiPrefs(application).getBoolean(KEY_AUTO_NEXT, false))
    /** Play the channel's next video when one ends. */
    val autoPlayNext: StateFlow<Boolean> = autoPlayNextFlow

    fun setAutoPlayNext(on: Boolean) {
        autoPlayNextFlow.value = on
        uiPrefs(ctx).edit().putBoolean(KEY_AUTO_NEXT, on).apply()
    }

    private fun uiPrefs(c: Context) = c.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)

    // ── Publishing (publisher only) ─────────────────────────────────────────────────────────

    var sheetOpen by mutableStateOf(false)
        internal set
    var postKind by mutableStateOf(PostKind.Buy)
    var filter by mutableStateOf(Filter.All)
        internal set
    /** The row a voice, chart or note is attached to instead of a new post. */
    var attachTarget by mutableStateOf<FeedItem?>(null)
        internal set
    var symbol by mutableStateOf("")
    var symbolFullName by mutableStateOf<String?>(null)
        internal set
    /** A symbol the board does not know, published anyway under this name. */
    var typedAnywayName by mutableStateOf<String?>(null)
        internal set
    var symbolHits by mutableStateOf<List<Api.SymbolHit>>(emptyList())
        private set
    private var symbolSearchJob: Job? = null
    /** Buy price (or sell price) in rial. */
    var entry by mutableStateOf("")
    /** The buy's amount in toman. */
    var amountInput by mutableStateOf("")
    var buyFeeInput by mutableStateOf(DEFAULT_BUY_FEE)
    var entryLowInput by mutableStateOf("")
    var entryHighInput by mutableStateOf("")
    var stopLossInput by mutableStateOf("")
    var takeProfitInput by mutableStateOf("")
    var watchStageInput by mutableStateOf(WatchStage.Plain)
    var basketInput by mutableStateOf(RiskBasket.None)
    var sellQtyInput by mutableStateOf("")
    var sellMode by mutableStateOf(SellMode.Shares)
    var riskOpen by mutableStateOf(false)
    var advancedOpen by mutableStateOf(false)
    var note by mutableStateOf("")
        internal set
    var noteEntities by mutableStateOf<List<TextEntity>>(emptyList())
        private set
    internal var prefilledNote by mutableStateOf<String?>(null)
    internal var prefillHadFormat by mutableStateOf(false)
    var noteLinkRequest by mutableStateOf<NoteLinkRequest?>(null)
        internal set
    val pickedImages = mutableStateListOf<Uri>()
    val pickedDocs = mutableStateListOf<Docs.Picked>()
    var recordState by mutableStateOf(RecordState.Idle)
    var recordedFile by mutableStateOf<File?>(null)
    var recordedLength by mutableStateOf(0.0)
    var recordedBars by mutableStateOf<List<Int>>(emptyList())
    var recordElapsed by mutableStateOf(0.0)
    var publishBusy by mutableStateOf(false)
        internal set

    /** "New signal": buy, sell or watch. */
    fun openSheet() {
        attachTarget = null
        if (postKind == PostKind.Note) postKind = PostKind.Buy
        sheetOpen = true
    }

    /** "Note, voice or chart". */
    fun openNoteSheet() {
        attachTarget = null
        postKind = PostKind.Note
        sheetOpen = true
    }

    /** A voice, chart or note on an existing row. */
    fun openAttachSheet(item: FeedItem) {
        attachTarget = item
        symbol = item.symbol
        sheetOpen = true
    }

    /** Searches the board for the typed symbol. */
    fun searchSymbol(q: String) {
        symbolSearchJob?.cancel()
        if (q.isBlank()) { symbolHits = emptyList(); return }
        symbolSearchJob = viewModelScope.launch {
            delay(250)
            val r = Api.symbolSearch(ctx, q.trim())
            if (r is Api.Result.Ok) symbolHits = r.data
        }
    }

    fun cancelSymbolSearch() {
        symbolSearchJob?.cancel()
        symbolSearchJob = null
        symbolHits = emptyList()
    }

    fun clearV5Inputs() {
        stopLossInput = ""
        takeProfitInput = ""
        watchStageInput = WatchStage.Plain
        basketInput = RiskBasket.None
    }

    fun clearSellTarget() {
        sellQtyInput = ""
        sellMode = SellMode.Shares
    }

    /** A number typed with Persian digits or separators; null when blank or not a number. */
    internal fun parseNum(s: String?): Double? =
        s?.let { latinDigits(it).replace(",", "").replace("٬", "").trim() }?.takeIf { it.isNotEmpty() }?.toDoubleOrNull()

    /** The open position a sell closes. */
    private val sellTarget: FeedItem?
        get() = holdings.firstOrNull { MarketData.normalize(it.symbol) == MarketData.normalize(symbol) }

    /** The watch row of [sym] in [basket], which a buy converts and a watch updates. */
    internal fun watchRowFor(sym: String, basket: RiskBasket): FeedItem? = watchlist.firstOrNull {
        MarketData.normalize(it.symbol) == MarketData.normalize(sym) && basketOf(it) == basket
    }

    internal val buyFeeError: String?
        get() = parseNum(buyFeeInput).let { if (it == null || it < 0.0 || it > 5.0) "کارمزد خرید باید عددی بین ۰ تا ۵ درصد باشد" else null }
    internal val buyPriceBlocking: String?
        get() = if ((parseNum(entry) ?: 0.0) <= 0.0) "قیمت خرید را وارد کنید" else null
    internal val entryRangeError: String?
        get() {
            val lo = parseNum(entryLowInput)
            val hi = parseNum(entryHighInput)
            return if (lo != null && hi != null && lo > hi) "ابتدای محدوده ورود از انتهای آن بیشتر است" else null
        }
    internal val stopTargetError: String?
        get() {
            val stop = parseNum(stopLossInput) ?: return null
            val target = parseNum(takeProfitInput) ?: return null
            return if (stop >= target) "حد ضرر باید کمتر از حد سود باشد" else null
        }
    internal val sellQtyError: String?
        get() {
            val q = parseNum(sellQtyInput) ?: return "مقدار فروش را وارد کنید"
            val held = sellTarget?.let { if (sellMode == SellMode.Amount) it.amountToman else it.shares }
            return if (held != null && q > held + 0.5) "بیشتر از موقعیت باز است" else null
        }
    internal val sellPriceError: String?
        get() = if (entry.isNotBlank() && (parseNum(entry) ?: 0.0) <= 0.0) "قیمت فروش نامعتبر است" else null

    /** Sends the composer: uploads, then the post itself (AppViewModelPublish). */
    fun publish() {
        if (publishBusy) return
        publishBusy = true
        viewModelScope.launch {
            publishPost(
                attachTarget, postKind, sellTarget, symbol.trim(), parseNum(sellQtyInput), sellMode,
                pickedImages.toList(), basketInput, entry, amountInput, pickedDocs.toList(),
                note.trim().ifBlank { null }, noteEntities.takeIf { it.isNotEmpty() }, recordedLength, recordedBars,
                parseNum(entryLowInput), parseNum(entryHighInput), parseNum(stopLossInput), parseNum(takeProfitInput),
                parseNum(buyFeeInput), watchStageInput,
            )
        }
    }

    /** The attach flow's post: note, voice and charts onto [target]. */
    internal suspend fun attachToSymbol(
        target: FeedItem, text: String?, entities: List<TextEntity>?, voiceId: String?, voiceLength: Double,
        bars: List<Int>, images: List<String>,
    ): Api.Result<JSONObject> = Api.attachToItem(
        ctx, target.id, text, voiceId, voiceLength.takeIf { voiceId != null }, bars,
        (target.imagePaths + images).distinct().takeIf { images.isNotEmpty() }.orEmpty(), entities,
    )

    /** How many documents were linked, and the last error. */
    internal class DocsAttached(val done: Int, val error: String?)

    /** Uploads [docs] and links them to post [itemId] (or voice [voiceId]). */
    internal suspend fun attachPickedDocs(docs: List<Docs.Picked>, itemId: String?, voiceId: String?): DocsAttached {
        var done = 0
        var error: String? = null
        for (d in docs) {
            when (val up = Api.uploadDoc(ctx, d.uri, d.name, d.size)) {
                is Api.Result.Ok -> when (val r = Api.attachFile(ctx, itemId, voiceId, up.data.path, up.data.name, up.data.size)) {
                    is Api.Result.Ok -> done++
                    is Api.Result.Err -> error = r.message
                }
                is Api.Result.Err -> error = up.message
            }
        }
        return DocsAttached(done, error)
    }

    internal fun attachDoneMessage(item: FeedItem, images: Int): String =
        if (images > 0) "${Fa.d(images)} نمودار به «${item.symbol}» اضافه شد" else "به «${item.symbol}» اضافه شد"

    /** The note's text changed; its formatting follows the edit. */
    fun updateNote(text: String, cursor: Int?) {
        noteEntities = Rich.shiftForEdit(note, text, noteEntities, cursor)
        note = text
    }

    fun clearNoteFormat(start: Int, end: Int) { noteEntities = Rich.clear(note, noteEntities, start, end) }

    fun toggleNoteFormat(type: EntityType, start: Int, end: Int) {
        noteEntities = Rich.toggle(note, noteEntities, type, start, end)
    }

    /** Pasted formatting placed over the note. */
    fun addNoteEntities(list: List<TextEntity>) {
        if (list.isNotEmpty()) noteEntities = Rich.normalize(note, noteEntities + list)
    }

    fun openNoteLink(start: Int, end: Int) {
        if (start >= end || end > note.length) return
        val link = Rich.linkIn(noteEntities, start, end)
        val selected = note.substring(start, end)
        noteLinkRequest = NoteLinkRequest(start, end, selected, link?.url ?: Rich.linkGuess(selected).orEmpty(), link != null)
    }

    fun applyNoteLink(url: String) {
        val req = noteLinkRequest ?: return
        val safe = Rich.safeUrl(Rich.linkInput(url) ?: url) ?: run {
            showToast("پیوند معتبر نیست", false)
            return
        }
        noteEntities = Rich.setLink(note, noteEntities, req.start, req.end, safe)
        noteLinkRequest = null
    }

    fun removeNoteLink() {
        val req = noteLinkRequest ?: return
        noteEntities = Rich.removeLinks(note, noteEntities, req.start, req.end)
        noteLinkRequest = null
    }

    fun closeNoteLink() { noteLinkRequest = null }

    // ── Init ────────────────────────────────────────────────────────────────────────────────

    init {
        OfflineSync.attach(this)
        ChanCache.attach(this)
        VoiceBarState.attach(this)
        loadUiConfig()
        checkVersion()
        if (loggedIn) startSession()
    }

    private companion object {
        const val TOAST_MS = 2_600L
        const val RESEND_SECONDS = 60
        const val GATE_REQUIRED = "required"
        const val GATE_BUY = "buy"
        const val GATE_REVIEW = "review"
        const val WELCOME_VOICE_ID = "__welcome_voice__"
        /** 15 minutes: a payment started longer ago no longer counts as awaited. */
        const val PAYMENT_WAIT_MS = 15 * 60 * 1000L
        const val UI_PREFS = "nabze_ui"
        const val KEY_BASKET_INVITE = "basket_invite_dismissed"
        const val KEY_SOUND_SIGNALS = "sound_signals"
        const val KEY_SOUND_NOTES = "sound_notes"
        const val KEY_WAKE_SCREEN = "wake_screen"
        const val KEY_AUTO_PHOTO = "auto_photo"
        const val KEY_AUTO_VIDEO = "auto_video"
        const val KEY_AUTO_VOICE = "auto_voice"
        const val KEY_DISCOVERY = "discovery_reminders"
        const val KEY_AUTO_NEXT = "auto_play_next"
        const val DEFAULT_BUY_FEE = "0.3712"
        val EMPTY_MY_SUMMARY = MyHoldingsSummary(
            0, 0, 0, 0.0, 0.0, 0.0, 0.0, null, 0.0, 0.0, 0.0, 0.0, null, 0, 0, 0, 0, 0, false, 0,
        )
    }

    // ---- feed, market and manager portfolio screens ----

    /** The value chart's range; while [chartCustom] is set the custom range is shown instead. */
    var chartRange by mutableStateOf(ChartRange.Month)
        private set
    var chartCustom by mutableStateOf<CustomRange?>(null)
        private set
    /** Why the chart's custom range could not be read (the server does not serve it yet). */
    var chartError by mutableStateOf<String?>(null)
        private set

    fun selectChartRange(r: ChartRange) {
        chartRange = r
        chartCustom = null
        chartError = null
        refreshValueHistory(true)
    }

    /** Shows the chart over the last [c] days and remembers the range for the next dialog. */
    fun applyCustomRange(c: CustomRange) {
        ChartCustomPrefs.save(ctx, c)
        chartCustom = c
        chartError = null
        refreshValueHistory(true)
    }

    /** The publisher's menu of a holding row, by item id; [ManageSheet] shows it. */
    var sheet by mutableStateOf<SheetRoute?>(null)

    /** The baskets as the server has them, for the settings sheet. */
    val basketRows: List<Api.BasketPref> get() = basketPrefs?.baskets.orEmpty()
    val basketNote: String get() = basketPrefs?.note.orEmpty()
    var basketSaving by mutableStateOf(false)
        private set
    var basketError by mutableStateOf<String?>(null)
        private set

    fun closeBasketSettings() {
        if (basketSaving) return
        basketSettingsOpen = false
        basketError = null
    }

    /** Follows basket [wire] again; turning a basket on needs no code. */
    fun setBasketOn(wire: String) = putBaskets(basketRows.map { if (it.wire == wire) it.copy(selected = true) else it }, null) {}

    /** Saves the capital of each basket, toman by wire; an empty entry is 0 (none). */
    fun saveBasketCapitals(capitals: Map<String, Long>) =
        putBaskets(basketRows.map { it.copy(capital = capitals[it.wire] ?: it.capital) }, null) {
            basketSettingsOpen = false
            showToast("تنظیمات سبدها ذخیره شد")
        }

    private fun putBaskets(rows: List<Api.BasketPref>, code: String?, onSaved: () -> Unit) {
        if (basketSaving || rows.isEmpty()) return
        basketSaving = true
        basketError = null
        viewModelScope.launch {
            val r = Api.saveBaskets(ctx, rows, code)
            basketSaving = false
            smsOffBusy = false
            when (r) {
                is Api.Result.Ok -> {
                    applyBaskets(r.data)
                    onSaved()
                }
                is Api.Result.Err -> {
                    onErr(r)
                    if (code != null) smsOffError = r.message else basketError = r.message
                }
            }
        }
    }

    /** The basket whose SMS is being turned off, while its dialog is open. */
    var smsOffBasket by mutableStateOf<Api.BasketPref?>(null)
        private set
    var smsOffStep by mutableStateOf(SmsOffStep.Explain)
        private set
    var smsOffCode by mutableStateOf("")
        private set
    var smsOffBusy by mutableStateOf(false)
        private set
    var smsOffError by mutableStateOf<String?>(null)
        private set

    fun askBasketSmsOff(wire: String) {
        smsOffBasket = basketRows.firstOrNull { it.wire == wire } ?: return
        smsOffStep = SmsOffStep.Explain
        smsOffCode = ""
        smsOffError = null
    }

    fun cancelBasketSmsOff() {
        if (!smsOffBusy) smsOffBasket = null
    }

    fun updateBasketSmsOffCode(v: String) {
        smsOffCode = latinDigits(v).filter { it in '0'..'9' }.take(5)
        smsOffError = null
    }

    fun sendBasketSmsOffCode() {
        val b = smsOffBasket ?: return
        if (smsOffBusy) return
        smsOffBusy = true
        smsOffError = null
        viewModelScope.launch {
            val r = Api.requestBasketSmsOffCode(ctx, b.wire)
            smsOffBusy = false
            when (r) {
                is Api.Result.Ok -> smsOffStep = SmsOffStep.Code
                is Api.Result.Err -> {
                    onErr(r)
                    smsOffError = r.message
                }
            }
        }
    }

    /** Saves the baskets with [smsOffBasket] off, sending the code. */
    fun confirmBasketSmsOff() {
        val b = smsOffBasket ?: return
        if (smsOffBusy || smsOffCode.length < 5) return
        smsOffBusy = true
        putBaskets(basketRows.map { if (it.wire == b.wire) it.copy(selected = false) else it }, smsOffCode) {
            smsOffBasket = null
            showToast("پیامک سبد ${b.label} خاموش شد")
        }
    }

    /** The stop-loss / take-profit form of the manage sheet. */
    var manageLimits by mutableStateOf(false)
        private set
    var limitsSaving by mutableStateOf(false)
        private set
    var limitsError by mutableStateOf<String?>(null)
        private set

    fun openLimits() {
        manageLimits = true
        limitsError = null
    }

    fun closeLimits() {
        if (!limitsSaving) manageLimits = false
    }

    /** Saves the stop-loss and take-profit (rial) of [item]; null clears a level. */
    fun saveLimits(item: FeedItem, stopLoss: Double?, takeProfit: Double?) {
        if (limitsSaving) return
        limitsSaving = true
        limitsError = null
        viewModelScope.launch {
            val r = Api.updateStopTarget(ctx, item.id, stopLoss, takeProfit)
            limitsSaving = false
            when (r) {
                is Api.Result.Ok -> {
                    manageLimits = false
                    showToast("حد ضرر و حد سود ذخیره شد")
                    refreshFeed(true)
                }
                is Api.Result.Err -> {
                    onErr(r)
                    limitsError = r.message
                }
            }
        }
    }
}
