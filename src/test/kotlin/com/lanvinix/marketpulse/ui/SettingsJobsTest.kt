package com.lanvinix.marketpulse.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.util.Fa
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    @get:Rule val app = JobApp()

    @Test
    fun securityPageShowsTheLoginNumberAndLogsOut() {
        app.login()
        app.openSettings("امنیت و دستگاه‌ها")
        app.waitFor("این دستگاه")
        assertTrue(app.shows(app.phone))
        app.click("خروج از این دستگاه")
        app.waitFor("خروج از حساب؟")
        app.click("خروج")
        app.waitFor("شماره موبایلی")
        assertFalse(app.vm.loggedIn)
        assertTrue(app.server.state.sessions.isEmpty())
    }

    @Test
    fun nameBirthDateAndBioAreKeptAfterReopening() {
        app.login()
        app.openSettings("ویرایش حساب")
        app.waitFor("ذخیره تغییرات")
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
        app.click("تایید")
        assertTrue(app.shows("به تقویم شمسی وارد کنید."))
        app.lastField(1).performTextClearance()
        app.lastField(1).performTextInput("1")
        app.lastField().performTextClearance()
        app.lastField().performTextInput("5")
        app.waitFor("5 فروردین 1370")
        app.click("تایید")
        app.click("ذخیره تغییرات")
        app.until { app.user().birthDate != null && app.user().userData["profile_extended"] != null }
        assertEquals("سارا احمدی", app.user().name)
        assertEquals("1991-03-25", app.user().birthDate)
        assertEquals("سرمایه‌گذار بلندمدت", app.user().userData["profile_extended"]!!.optString("bio"))

        // The saved page closed; opened again it shows what was saved.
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
        app.until { app.server.lastCode(next) != null && app.shows("کد 5 رقمی به این شماره پیامک شد:") }
        app.lastField().performTextInput(app.server.lastCode(next)!!)
        app.waitFor("شماره موبایل عوض شد")
        assertNull(app.server.state.users[app.phone])
        assertEquals("علی رضایی", app.user(next).name)
    }

    @Test
    fun emailChangesWithTheCodeSentToThePhone() {
        app.login()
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
        val doc = File(app.compose.activity.cacheDir, "docs/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000)) }
        app.openSettings("داده و حافظه")
        app.waitFor("پاک کردن همه")
        assertTrue(app.shows(Fa.bytes(300_000)))
        app.click("پاک کردن همه", part = true)
        app.waitFor("پاک کردن همه فایل‌های ذخیره‌شده؟")
        app.compose.onAllNodesWithText("پاک کردن").onLast().performClick()
        app.waitFor("حافظه خالی است")
        assertFalse(doc.exists())
    }
}
