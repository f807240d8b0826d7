/*
 * Each test signs in through the JobApp rule, walks one settings flow in MainActivity by its
 * visible text, and then checks both the screen and what app.server recorded: users, sessions,
 * plans and sent codes. JobApp's waitFor and until do the polling for text or a condition.
 * Preferences are read back from SharedPreferences, Session and V6Prefs. The last test recreates
 * the activity to show that appearance, wallpaper and language survive a restart.
 */
package com.lanvinix.marketpulse.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.V6Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The jobs of settings, the profile, the account, the plans and the promo (J29 J34 J35 J36 J37
 * J38 J44 J45 J46), each through MainActivity as a new user meets them, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SettingsJobsTest {
    /**
     * There is no setup block here, so the signed-in user has no plan and is not a publisher.
     */
    @get:Rule val app = JobApp()

    @Test
    fun securityPageShowsTheLoginNumberAndLogsOut() {
        app.login()
        app.openSettings("امنیت و دستگاه‌ها")
        app.waitFor("این دستگاه")
        // The security page must show the number the user signed in with.
        assertTrue(app.shows(app.phone))
        app.click("خروج از این دستگاه")
        app.waitFor("خروج از حساب؟")
        app.click("خروج")
        app.waitFor("شماره موبایلی")
        assertFalse(app.vm.loggedIn)
        // Logging out removes the session from app.server as well as the local login flag.
        assertTrue(app.server.state.sessions.isEmpty())
    }

    @Test
    fun nameBirthDateAndBioAreKeptAfterReopening() {
        app.login()
        app.openSettings("ویرایش حساب")
        app.waitFor("ذخیره تغییرات")
        // The first field is cleared before typing because it already holds the account's name.
        app.fields()[0].performTextClearance()
        app.fields()[0].performTextInput("سارا احمدی")
        app.fields()[1].performTextInput("سرمایه‌گذار بلندمدت")
        app.click("تاریخ تولد")
        app.waitFor("به تقویم شمسی وارد کنید.")
        // Mehr has 30 days: the dialog says so and stays open.
        app.lastField(2).performTextInput("1370")
        app.lastField(1).performTextInput("7")
        app.lastField().performTextInput("31")
        app.waitFor("این تاریخ در تقویم شمسی وجود ندارد.")
        // Confirming an invalid date leaves the dialog open, so its hint is still on screen.
        app.click("تایید")
        assertTrue(app.shows("به تقویم شمسی وارد کنید."))
        // Month 1, day 5 is valid, and the dialog previews it as text before it is confirmed.
        app.lastField(1).performTextClearance()
        app.lastField(1).performTextInput("1")
        app.lastField().performTextClearance()
        app.lastField().performTextInput("5")
        app.waitFor("5 فروردین 1370")
        app.click("تایید")
        app.click("ذخیره تغییرات")
        // The test waits until app.server holds both the birth date and the extended profile
        // before asserting on them.
        app.until { app.user().birthDate != null && app.user().userData["profile_extended"] != null }
        assertEquals("سارا احمدی", app.user().name)
        // The Solar Hijri date entered is expected to be stored on the server as a Gregorian ISO
        // date.
        assertEquals("1991-03-25", app.user().birthDate)
        assertEquals("سرمایه‌گذار بلندمدت", app.user().userData["profile_extended"]!!.optString("bio"))

        // The saved page closed; opened again it shows what was saved.
        app.until { !app.shows("ذخیره تغییرات") }
        // Saving returns to the settings list, whose security entry is awaited before the editor
        // is reopened.
        app.waitFor("امنیت و دستگاه‌ها")
        app.click("ویرایش حساب")
        app.waitFor("5 فروردین 1370")
        assertTrue(app.shows("سارا احمدی") && app.shows("سرمایه‌گذار بلندمدت"))
    }

    @Test
    fun loginPhoneChangesWithTheCodeSentToTheNewNumber() {
        val next = "09129876543"
        app.login()
        app.openSettings("امنیت و دستگاه‌ها")
        app.click("تغییر شماره ورود")
        app.waitFor("شماره تازه")
        app.lastField().performTextInput(next)
        app.click("ارسال کد تایید")
        // The code is read from app.server's record for the new number, not from an SMS.
        app.until { app.server.lastCode(next) != null && app.shows("کد 5 رقمی به این شماره پیامک شد:") }
        app.lastField().performTextInput(app.server.lastCode(next)!!)
        app.waitFor("شماره موبایل عوض شد")
        // The user record has moved: nothing remains under the old number, and the same name is
        // found under the new one.
        assertNull(app.server.state.users[app.phone])
        assertEquals("علی رضایی", app.user(next).name)
    }

    @Test
    fun emailChangesWithTheCodeSentToThePhone() {
        app.login()
        // The login code is remembered so that the wait below can tell when a newer code has been
        // sent to the same phone.
        val loginCode = app.server.lastCode(app.phone)
        app.openSettings("ویرایش حساب")
        app.click("ایمیل ثبت نشده")
        app.waitFor("ایمیل تازه")
        app.lastField().performTextInput("ali.rezaei@mail.ir")
        app.click("ارسال کد تایید")
        app.until { app.server.lastCode(app.phone) != loginCode && app.shows("تایید و تغییر ایمیل") }
        app.lastField().performTextInput(app.server.lastCode(app.phone)!!)
        app.waitFor("ایمیل حساب عوض شد")
        assertEquals("ali.rezaei@mail.ir", app.user().email)
    }

    @Test
    fun cacheUseIsShownAndCleared() {
        app.login()
        // A 300,000-byte file under cacheDir/docs must show up in the page's total, and clearing
        // must delete it.
        val doc = File(app.compose.activity.cacheDir, "docs/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000)) }
        app.openSettings("داده و حافظه")
        app.waitFor("پاک کردن همه")
        assertTrue(app.shows(Fa.bytes(300_000)))
        app.click("پاک کردن همه", part = true)
        app.waitFor("پاک کردن همه فایل‌های ذخیره‌شده؟")
        app.compose.onAllNodesWithText("پاک کردن").onLast().performClick()
        app.waitFor("حافظه خالی است")
        assertFalse(doc.exists())

        // Photos off on cellular alone: the Wi-Fi group keeps its own choice.
        val prefs = app.compose.activity.getSharedPreferences("nabze_ui", Context.MODE_PRIVATE)
        // The second matching node is tapped. The scroll is tried, but its failure is tolerated.
        app.compose.onAllNodesWithText("تصویر")[1].apply { runCatching { performScrollTo() } }.performClick()
        // The default given here is true, so reading false shows that the choice was actually
        // written as false.
        assertFalse(prefs.getBoolean("auto_photo_cell", true))
        assertTrue(prefs.getBoolean("auto_photo", true))
    }

    @Test
    fun avatarIsSetFromThePickerAndRemoved() {
        app.login()
        app.openSettings("ویرایش حساب")
        val photo = File(app.compose.activity.cacheDir, "me.png")
        // A 64×64 red PNG in the cache directory acts as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.click("انتخاب عکس")
        val shadow = shadowOf(app.compose.activity)
        // Robolectric records the picker intent, and receiveResult hands the photo file back as
        // that activity's result.
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        app.until { app.user().avatar != null && app.shows("حذف عکس") }
        // The view model's avatar path must equal the value stored on app.server.
        assertEquals(app.user().avatar, app.vm.avatarPath)

        app.click("حذف عکس")
        app.waitFor("حذف عکس پروفایل؟")
        app.click("حذف")
        app.until { app.user().avatar == null && app.vm.avatarPath == null }
    }

    @Test
    fun plansListAPurchaseStaysUnpaidAndASwingPlanFirstTakesTheTerms() {
        app.login()
        app.openSettings("اشتراک‌ها")
        // The test waits until exactly two buy buttons have been drawn.
        app.until { app.compose.onAllNodesWithText("خرید اشتراک").fetchSemanticsNodes().size == 2 }
        // The three-month renewal is only for swing subscribers: a new user is offered the swing plan.
        assertTrue(app.shows("تحلیل روزانه") && app.shows("اشتراک سوئینگ VIP"))
        assertFalse(app.shows("تمدید سه‌ماهه سوئینگ"))
        // The daily plan (first, on the right) goes straight to the gateway, which leaves it unpaid.
        app.compose.onAllNodesWithText("خرید اشتراک")[0].apply { runCatching { performScrollTo() } }.performClick()
        app.waitFor("پرداخت انجام نشد")
        assertFalse(app.shows("پیش از پرداخت"))
        // An unpaid purchase must leave no plan recorded for the user.
        assertNull(app.server.state.plans[app.phone])
        // A swing plan first takes the terms; until every clause is ticked nothing goes on.
        app.compose.onAllNodesWithText("خرید اشتراک")[1].apply { runCatching { performScrollTo() } }.performClick()
        app.waitFor("پیش از پرداخت")
        assertTrue(app.shows("ابتدا همه موارد را تیک بزنید"))
        // Every clause ticked, the payment is asked for and stays unpaid too.
        app.vm.termsItems.forEach { app.click(it) }
        app.click("می‌پذیرم و به پرداخت می‌روم")
        // The terms sheet must close and buyErrorFor(false) must return a value before the plan is
        // checked.
        app.until { !app.shows("پیش از پرداخت") && app.vm.buyErrorFor(false) != null }
        assertNull(app.server.state.plans[app.phone])
    }

    @Test
    fun promoPageOpensForAUserWithoutAPlan() {
        app.login()
        app.click("پورتفو")
        app.waitFor("جزئیات بیشتر")
        app.click("جزئیات بیشتر")
        app.waitFor("علی، این سود واقعی سبد ماست")
        assertTrue(app.shows("خرید اشتراک VIP نوسانگیری"))
    }

    @Test
    fun lookLanguageAndWallpaperAreKeptAfterARestart() {
        app.login()
        app.openSettings("ظاهر")
        app.waitFor("رنگ اصلی")
        app.click("شب")
        // The text-size slider lies between its two "الف" marks: a tap in the middle picks a larger size.
        val marks = app.compose.onAllNodesWithText("الف").fetchSemanticsNodes().map { it.boundsInRoot.center }
        // The tap lands halfway between the two marks' centres, at their height.
        app.compose.onRoot().performTouchInput { click(Offset((marks[0].x + marks[1].x) / 2, marks[0].y)) }
        // The 1.01 threshold means strictly larger than the default scale of 1, with some slack
        // for float rounding.
        app.until { V6Prefs.textScale > 1.01f }
        // The accent circles: 42dp (84 px) tappable squares; the last one is not the default.
        val taps = app.compose.onAllNodes(hasClickAction())
        // Among all clickable nodes, the ones whose width and height fall within 82 to 86 px are
        // taken as the circles. Their indexes are kept so the matching node can be tapped.
        val circles = taps.fetchSemanticsNodes().withIndex().filter { (_, n) -> n.size.width in 82..86 && n.size.height in 82..86 }
        taps[circles.last().index].apply { runCatching { performScrollTo() } }.performClick()
        // The colours are compared as ARGB ints, both here and after the restart.
        val accent = Pal.AccentOptions.last().toArgb()
        app.until { app.vm.accent.toArgb() == accent }
        back()

        app.scrollTo("پس‌زمینه کانال‌ها")
        app.click("پس‌زمینه کانال‌ها")
        app.waitFor("کاغذ نمودار")
        // The tile is the box above its name.
        app.compose.onNodeWithText("کاغذ نمودار").performTouchInput { click(Offset(centerX, -40f)) }
        app.until { V6Prefs.wallpaperId == "chartPaper" }
        back()

        app.scrollTo("زبان")
        app.click("زبان")
        app.click("انگلیسی")
        app.waitFor("Language")

        // Recreating the activity means every value asserted below must come from what was stored,
        // not from memory.
        app.compose.activityRule.scenario.recreate()
        // English text appears after the recreate only if the chosen language was reapplied.
        app.waitFor("Settings")
        val ctx = app.compose.activity
        assertEquals("night", Session.themeMode(ctx))
        assertTrue(Session.textScale(ctx) > 1.01f)
        assertEquals(accent, Session.accentArgb(ctx))
        assertEquals("en", Session.lang(ctx))
        assertEquals("en", L.lang)
        assertEquals("chartPaper", V6Prefs.wallpaperId)
    }

    private fun back() {
        // Back is sent through the dispatcher on the UI thread, the way a system back press would
        // be. The wait that follows confirms the settings list is showing again.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("امنیت و دستگاه‌ها")
    }
}
