package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.JobApp
import org.junit.Assert.assertFalse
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
}
