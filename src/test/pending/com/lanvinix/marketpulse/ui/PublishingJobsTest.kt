package com.lanvinix.marketpulse.ui

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.data.PostKind
import com.lanvinix.marketpulse.data.SellMode
import com.lanvinix.marketpulse.net.HostOverride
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
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/**
 * Jobs J14–J19 (publishing and managing posts) as a new publisher does them, against the
 * stand-in. PENDING: written before the whole tree compiled; not yet run.
 */
@RunWith(RobolectricTestRunner::class)
class PublishingJobsTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val phone = "09120000008"

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            HostOverride.baseUrl = server.start().baseUrl
            server.publisher(phone, true)
        }
        override fun after() { HostOverride.baseUrl = null; server.stop() }
    }).around(compose)

    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun until(what: String, ok: () -> Boolean) {
        repeat(100) { compose.waitForIdle(); if (compose.runOnIdle(ok)) return; Thread.sleep(100) }
        throw AssertionError("timed out: $what")
    }

    /** J1 sign-in, then the feed that tells the app it is a publisher. */
    private fun signIn() {
        compose.runOnIdle { vm.updateLoginPhone(phone); vm.requestOtp() }
        until("code sent") { server.lastCode(phone) != null }
        compose.runOnIdle { vm.updateLoginCode(server.lastCode(phone)!!); vm.updateLoginName("ناشر"); vm.verifyOtp() }
        until("signed in") { vm.loggedIn }
        compose.runOnIdle { vm.refreshFeed(true) }
        until("publisher") { vm.isPublisher }
    }

    private fun chart(): Uri {
        val f = File.createTempFile("chart", ".png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f)
        return Uri.fromFile(f)
    }

    private fun publishButton() = compose.onNodeWithText("انتشار").performClick()

    private fun buy(symbol: String) {
        compose.runOnIdle {
            vm.openSheet(); vm.postKind = PostKind.Buy
            vm.symbol = symbol; vm.entry = "10000"; vm.amountInput = "5000000"
        }
        publishButton()
        until("bought $symbol") { vm.feed?.items?.any { it.symbol == symbol && it.status == ItemStatus.Bought } == true }
    }

    @Test
    fun j14_buyWithPriceAndImageThenSellPart() {
        signIn()
        compose.runOnIdle { vm.pickedImages.add(chart()) }
        buy("فولاد")
        assertTrue(vm.feed!!.items.first { it.symbol == "فولاد" }.imagePaths.isNotEmpty())
        val shares = vm.feed!!.items.first { it.symbol == "فولاد" }.shares!!
        compose.runOnIdle {
            vm.openSheet(); vm.postKind = PostKind.Sell; vm.symbol = "فولاد"
            vm.sellMode = SellMode.Shares; vm.sellQtyInput = (shares / 2).toLong().toString(); vm.entry = "12000"
        }
        publishButton()
        until("partial sale in the feed") { vm.feed!!.items.count { it.symbol == "فولاد" } == 2 }
    }

    @Test
    fun j14_missingSymbolOrPriceIsRefused() {
        signIn()
        compose.runOnIdle { vm.openSheet(); vm.postKind = PostKind.Buy; vm.symbol = ""; vm.entry = "10000" }
        publishButton()
        compose.onNodeWithText("نماد را وارد کنید").assertExists()
        compose.runOnIdle { vm.symbol = "فولاد"; vm.entry = "" }
        publishButton()
        until("price refused") { vm.toast == "قیمت خرید را وارد کنید" }
        assertTrue(vm.sheetOpen)
        assertTrue(vm.feed!!.items.none { it.symbol == "فولاد" })
    }

    @Test
    fun j15_noteAndVoiceNote() {
        signIn()
        compose.runOnIdle { vm.openNoteSheet(); vm.updateNote("بازار امروز آرام است", null) }
        publishButton()
        until("note in feed") { vm.feed?.voices?.any { it.text == "بازار امروز آرام است" } == true }
        val voice = File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        compose.runOnIdle {
            vm.openNoteSheet(); vm.recordedFile = voice; vm.recordedLength = 3.0; vm.recordedBars = listOf(4, 9, 6)
        }
        publishButton()
        until("voice in feed") { vm.feed?.voices?.any { it.hasVoice } == true }
    }

    @Test
    fun j16_editNoteTextThenDeletePost() {
        signIn()
        compose.runOnIdle { vm.openNoteSheet(); vm.updateNote("متن نخست", null) }
        publishButton()
        until("note in feed") { vm.feed?.voices?.any { it.text == "متن نخست" } == true }
        val row = FeedRow.Voice(vm.feed!!.voices.first { it.text == "متن نخست" })
        compose.runOnIdle { systemRowMenu(vm, compose.activity, SysChat.Advice, row, null).first { it.label == "ویرایش" }.action() }
        val sheet = MsgUi.sheet as MsgSheet.EditRich
        assertNull(runBlocking { sheet.save("متن تازه", emptyList()) })
        until("edited") { vm.feed!!.voices.any { it.text == "متن تازه" } }
        val edited = FeedRow.Voice(vm.feed!!.voices.first { it.text == "متن تازه" })
        compose.runOnIdle { vm.openManage(edited); vm.askDelete(DeleteTarget.Whole(edited)); vm.confirmDelete() }
        until("deleted") { vm.feed!!.voices.none { it.id == edited.voice.id } }
    }

    @Test
    fun j17_sendThenDiscardTradeBatch() {
        signIn()
        buy("شپنا")
        compose.runOnIdle { vm.loadBatchStatus(true) }
        until("batch pending") { vm.batch.pending > 0 }
        compose.runOnIdle { vm.openBatchConfirm(); vm.confirmBatchSms() }
        until("batch sent") { !vm.batchSending && vm.batch.pending == 0 }
        buy("خودرو")
        until("batch pending again") { vm.batch.pending > 0 }
        compose.runOnIdle { vm.openBatchDiscard(); vm.confirmBatchDiscard() }
        until("batch discarded") { !vm.batchDiscarding && vm.batch.pending == 0 }
    }

    @Test
    fun j18_pinAndUnpinRow() {
        signIn()
        buy("فملی")
        val key = FeedRow.Signal(vm.feed!!.items.first { it.symbol == "فملی" }).key
        compose.runOnIdle { SysPins.set(compose.activity, vm.viewModelScope, "signals", key, true) { throw AssertionError(it) } }
        compose.runOnIdle { SysPins.pins.remove("signals"); SysPins.refresh(compose.activity, vm.viewModelScope, force = true) }
        until("pinned on the server") { key in SysPins.of("signals") }
        compose.runOnIdle { SysPins.set(compose.activity, vm.viewModelScope, "signals", key, false) { throw AssertionError(it) } }
        compose.runOnIdle { SysPins.refresh(compose.activity, vm.viewModelScope, force = true) }
        until("unpinned") { key !in SysPins.of("signals") }
    }

    /** Needs PATCH, which the JVM's HttpURLConnection refuses (see the report). */
    @Test
    fun j19_sysChatTitleColourAndPhoto() {
        signIn()
        val changes = JSONObject().put("title", "سیگنال‌های من").put("color", "#3366AA")
        val r = runBlocking { ChannelProfileStore.saveSysSettings(compose.activity, SysChat.Signals.id, changes) }
        assertTrue(r.toString(), r is com.lanvinix.marketpulse.net.Api.Result.Ok)
        compose.runOnIdle { ChannelProfileStore.refresh(compose.activity, SysChat.Signals.id) }
        until("saved title") { ChannelProfileStore.profiles[SysChat.Signals.id]?.title == "سیگنال‌های من" }
        assertEquals("#3366AA", ChannelProfileStore.profiles[SysChat.Signals.id]?.color)
        compose.runOnIdle {
            ChannelProfileStore.addPhotos(compose.activity, SysChat.Signals.id, listOf(ChannelProfileStore.Source(chart(), null))) { m, ok -> if (!ok) throw AssertionError(m) }
        }
        until("photo uploaded") { ChannelProfileStore.profiles[SysChat.Signals.id]?.photos?.isNotEmpty() == true }
    }
}
