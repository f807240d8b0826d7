/*
 * Drives the publishing jobs through JobApp's MainActivity. The rule's setup block gives one
 * number the SwingVIP plan and publisher rights on app.server. Most steps set view-model fields
 * inside compose.runOnIdle, tap the publish button, and then poll with until, which checks the
 * reloaded feed or the state app.server recorded. The long-press menu is exercised by calling
 * systemRowMenu directly and running the chosen item's action. A timeout in until reports every
 * distinct toast seen on the way, together with the sheet and busy flags.
 */
package com.lanvinix.marketpulse.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.data.PostKind
import com.lanvinix.marketpulse.data.SellMode
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.v6.channel.ChannelProfileStore
import com.lanvinix.marketpulse.v6.channel.MsgSheet
import com.lanvinix.marketpulse.v6.channel.MsgUi
import com.lanvinix.marketpulse.v6.channel.SysPins
import com.lanvinix.marketpulse.v6.channel.systemRowMenu
import com.lanvinix.marketpulse.v6.chats.SysChat
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Jobs J14–J19 (publishing and managing posts) as a new publisher does them, through MainActivity
 * against the stand-in: the composer, the long-press menu of a system chat's row, the trade batch,
 * a system chat's settings and photo.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PublishingJobsTest {
    @get:Rule val app = JobApp { setPlan("09121234567", "SwingVIP"); publisher("09121234567", true) }
    private val compose get() = app.compose
    private val vm get() = app.vm

    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private val toasts = ArrayList<String>()
    /**
     * On each poll the current toast is read on the UI thread and added only when it differs from
     * the last one recorded, so a toast that stays up for many polls appears once. The
     * IllegalStateException from app.until's timeout is rethrown as an AssertionError that names
     * what was awaited.
     */
    private fun until(what: String, ok: () -> Boolean) = try { app.until { compose.runOnIdle { vm.toast?.let { if (toasts.lastOrNull() != it) toasts += it } }; compose.runOnIdle(ok) } } catch (e: IllegalStateException) {
        throw AssertionError("timed out: $what (toasts=$toasts, sheet=${vm.sheetOpen}, busy=${vm.publishBusy})")
    }

    /** J1 sign-in, then the feed that tells the app it is a publisher. */
    private fun signIn() {
        app.login()
        compose.runOnIdle { vm.refreshFeed(true) }
        until("publisher") { vm.isPublisher }
        // The Telegram link may never arrive; its timeout is swallowed so that signIn still
        // returns.
        runCatching { app.until { vm.telegram != null } }
    }

    /** "Later" on the Telegram nudge, which opens over the chats once the link is read. */
    private fun laterOnNudge() {
        // This returns at once when no nudge is showing, so publishButton adds no wait in that
        // case.
        if (!compose.runOnIdle { vm.telegramNudgeShowing }) return
        app.click("بعدا")
        // A tap on it does not always land while the nudge is still coming in; then its action.
        runCatching { app.until { !vm.telegramNudgeShowing } }.onFailure { compose.runOnIdle { vm.dismissTelegramNudge() } }
    }

    /**
     * The nudge goes first because it opens over the chats and could take the tap meant for the
     * publish button.
     */
    private fun publishButton() { laterOnNudge(); app.click("انتشار") }

    private fun chart(): Uri {
        val f = File.createTempFile("chart", ".png")
        // A blank 40×30 RGB PNG in the temp directory is all the tests need as a picked image.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f)
        return Uri.fromFile(f)
    }

    /**
     * This returns the first feed item matching both symbol and status. The status defaults to
     * Bought, so a sold row of the same symbol is found only when asked for.
     */
    private fun item(symbol: String, status: ItemStatus = ItemStatus.Bought) = vm.feed?.items?.firstOrNull { it.symbol == symbol && it.status == status }

    /** A buy of [symbol] (none in the stand-in's seed) through the composer. */
    private fun buy(symbol: String) {
        compose.runOnIdle {
            vm.openSheet(); vm.postKind = PostKind.Buy
            vm.symbol = symbol; vm.entry = "10000"; vm.amountInput = "5000000"
        }
        publishButton()
        // Later steps such as item("کگل")!! rely on this wait having seen the bought row.
        until("bought $symbol") { item(symbol) != null }
    }

    @Test
    fun j14_missingSymbolOrPriceIsRefused() {
        signIn()
        // With the price set and the symbol empty, the first refusal can only be about the symbol.
        // Afterwards the symbol is filled and the price emptied, so the second refusal is about
        // the price alone.
        compose.runOnIdle { vm.openSheet(); vm.postKind = PostKind.Buy; vm.symbol = ""; vm.entry = "10000" }
        publishButton()
        until("symbol refused") { app.shows("نماد را وارد کنید") }
        compose.runOnIdle { vm.symbol = "کگل"; vm.entry = "" }
        publishButton()
        until("price refused") { app.shows("قیمت خرید را وارد کنید") }
        // After both refusals the sheet is still open, and app.server holds no post for the
        // symbol.
        assertTrue(vm.sheetOpen)
        assertTrue(app.server.state.posts.none { it.optString("symbol") == "کگل" })
    }

    @Test
    fun j15_noteAndVoiceNote() {
        signIn()
        compose.runOnIdle { vm.openNoteSheet(); vm.updateNote("بازار امروز آرام است", null) }
        publishButton()
        until("note in feed") { vm.feed?.voices?.any { it.text == "بازار امروز آرام است" } == true }
        // 2048 arbitrary bytes are enough; the test checks only that some feed voice reports
        // hasVoice.
        val voice = File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        compose.runOnIdle {
            // The recording's file, length and bars are set directly rather than recorded.
            vm.openNoteSheet(); vm.recordedFile = voice; vm.recordedLength = 3.0; vm.recordedBars = listOf(4, 9, 6)
        }
        publishButton()
        until("voice in feed") { vm.feed?.voices?.any { it.hasVoice } == true }
    }

    @Test
    fun j16_editNoteTextThenDeletePost() {
        signIn()
        // The row with id v1 is expected among the voices already in the feed after sign-in.
        val row = FeedRow.Voice(vm.feed!!.voices.first { it.id == "v1" })
        compose.runOnIdle { systemRowMenu(vm, compose.activity, SysChat.Advice, row, null).first { it.label == "ویرایش" }.action() }
        // The edit action must leave an EditRich sheet in MsgUi.sheet; any other sheet fails this
        // cast.
        val sheet = MsgUi.sheet as MsgSheet.EditRich
        // save is run with runBlocking, and the test requires it to return null before it checks
        // the feed.
        assertNull(runBlocking { sheet.save("متن تازه", emptyList()) })
        until("edited") { vm.feed!!.voices.any { it.id == "v1" && it.text == "متن تازه" } }
        // The row is rebuilt from the feed after the edit, so the delete menu acts on the current
        // voice.
        val edited = FeedRow.Voice(vm.feed!!.voices.first { it.id == "v1" })
        compose.runOnIdle { systemRowMenu(vm, compose.activity, SysChat.Advice, edited, null).first { it.label == "حذف" }.action() }
        // The menu's delete action only asks first; confirmDelete carries the deletion out.
        compose.runOnIdle { vm.confirmDelete() }
        until("deleted") { vm.feed!!.voices.none { it.id == "v1" } }
    }

    @Test
    fun j17_sendThenDiscardTradeBatch() {
        signIn()
        buy("کگل")
        // The buy must leave a pending entry in the batch before it is confirmed and sent.
        until("batch pending") { vm.batch.pending > 0 }
        compose.runOnIdle { vm.openBatchConfirm(); vm.confirmBatchSms() }
        until("batch sent") { !vm.batchSending && vm.batch.pending == 0 }
        // A different symbol is bought so that the new pending count comes from this buy alone.
        buy("خساپا")
        until("batch pending again") { vm.batch.pending > 0 }
        compose.runOnIdle { vm.openBatchDiscard(); vm.confirmBatchDiscard() }
        until("batch discarded") { !vm.batchDiscarding && vm.batch.pending == 0 }
    }

    @Test
    fun j18_pinAndUnpinRow() {
        signIn()
        val row = FeedRow.Signal(item("فولاد")!!)
        // The work the tap starts in the view model's scope.
        fun menu(label: String): List<Job> = compose.runOnIdle {
            // The child jobs are recorded before the action, so the jobs present afterwards but
            // not before are the ones the action started.
            val before = vm.viewModelScope.coroutineContext.job.children.toSet()
            systemRowMenu(vm, compose.activity, SysChat.Signals, row, "signals").first { it.label == label }.action()
            vm.viewModelScope.coroutineContext.job.children.filter { it !in before }.toList()
        }
        // The pin shows at once; its answer, landing after the unpin's, would bring it back.
        val pinning = menu("سنجاق کردن")
        // The key must be both on app.server and in SysPins locally before the unpin is tapped.
        until("pinned") { app.server.state.sysPins["signals"].orEmpty().contains(row.key) && row.key in SysPins.of("signals") && pinning.none { it.isActive } }
        menu("برداشتن سنجاق")
        // The unpin's own jobs are not tracked, because this check already covers both the server
        // and the local pins.
        until("unpinned") { app.server.state.sysPins["signals"].orEmpty().isEmpty() && row.key !in SysPins.of("signals") }
    }

    @Test
    fun j14_buyWithPriceAndImageThenSellPart() {
        signIn()
        // The image is added before the buy, so the buy carries it and imagePaths is non-empty.
        compose.runOnIdle { vm.pickedImages.add(chart()) }
        buy("کگل")
        assertTrue(item("کگل")!!.imagePaths.isNotEmpty())
        val shares = item("کگل")!!.shares!!
        compose.runOnIdle {
            vm.openSheet(); vm.postKind = PostKind.Sell; vm.symbol = "کگل"
            // Half the shares is truncated to a whole number: 500 gives 250, and 501 also gives
            // 250.
            vm.sellMode = SellMode.Shares; vm.sellQtyInput = (shares / 2).toLong().toString(); vm.entry = "12000"
        }
        publishButton()
        // A sold row and a still-bought row of the same symbol together show that only part was
        // sold.
        until("partial sale in the feed") { item("کگل", ItemStatus.Sold) != null && item("کگل") != null }
    }

    @Test
    fun j19_sysChatTitleColourAndPhoto() {
        signIn()
        val changes = JSONObject().put("title", "سیگنال‌های من").put("color", "#3366AA")
        // The settings are saved through ChannelProfileStore directly, without the settings
        // screen.
        val r = runBlocking { ChannelProfileStore.saveSysSettings(compose.activity, SysChat.Signals.id, changes) }
        assertTrue(r.toString(), r is com.lanvinix.marketpulse.net.Api.Result.Ok)
        // The profiles are reloaded, so the checks below read them as ChannelProfileStore fetched
        // them again.
        compose.runOnIdle { ChannelProfileStore.refresh(compose.activity, SysChat.Signals.id) }
        until("saved title") { ChannelProfileStore.profiles[SysChat.Signals.id]?.title == "سیگنال‌های من" }
        assertEquals("#3366AA", ChannelProfileStore.profiles[SysChat.Signals.id]?.color)
        compose.runOnIdle {
            // The callback throws on failure, so an upload error fails the test with its message.
            ChannelProfileStore.addPhotos(compose.activity, SysChat.Signals.id, listOf(ChannelProfileStore.Source(chart(), null))) { m, ok -> if (!ok) throw AssertionError(m) }
        }
        until("photo uploaded") { ChannelProfileStore.profiles[SysChat.Signals.id]?.photos?.isNotEmpty() == true }
    }

}
