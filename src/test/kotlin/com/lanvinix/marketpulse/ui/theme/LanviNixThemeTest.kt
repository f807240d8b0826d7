/*
 * Checks that LanviNixTheme switches its palette and accent when its dark flag changes, and that a
 * KitRow inside it passes taps to its callback. The test runs under Robolectric and hosts Compose
 * content in a bare ComponentActivity. A RuleChain first registers that activity with the shadow
 * package manager and only then starts the compose rule. After the first composition, the test
 * flips a snapshot state to light and waits for the theme to recompose. It then reads the accent
 * captured from LocalAccent and the global Pal values again.
 */
package com.lanvinix.marketpulse.ui.theme

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.v6.settings.KitRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanviNixThemeTest {
    val compose = createComposeRule()

    /** The rule hosts its content in a bare ComponentActivity, which the app manifest doesn't list. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Without this entry the compose rule cannot launch its host activity under
            // Robolectric.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** J44: the night/day switch swaps the palette and the accent's variant; a kit row takes taps. */
    @Test
    fun nightAndDaySwapPaletteAndAccentAndKitRowClicks() {
        // This is snapshot state, so setting it to false later recomposes LanviNixTheme with the
        // light palette.
        var dark by mutableStateOf(true)
        var accent = Color.Unspecified
        var clicks = 0
        compose.setContent {
            LanviNixTheme(accent = Pal.AccentOptions[1], dark = dark) {
                // This is reassigned on every composition, so after recomposition it holds the
                // accent that the light theme provides.
                accent = LocalAccent.current
                Column {
                    T("نبض بازار", vz(Sz.Title, FontWeight.Bold, color = LocalAccent.current))
                    KitRow("اعلان‌ها", sub = "روشن", onClick = { clicks++ })
                }
            }
        }
        compose.onNodeWithText("نبض بازار").assertIsDisplayed()
        assertEquals(Pal.AccentOptions[1], accent)
        assertFalse(Pal.isLight)
        // Pal is read outside any composable, so these checks expect the theme to have already
        // written isLight and card for the current mode.
        assertEquals(Color(0xFF1D2733), Pal.card)

        compose.onNodeWithText("اعلان‌ها").performClick()
        assertEquals(1, clicks)

        dark = false
        // This lets recomposition finish before the assertions read accent and Pal.
        compose.waitForIdle()
        // On light themes a known accent turns into its light variant.
        assertEquals(Color(0xFF11818A), accent)
        assertTrue(Pal.isLight)
        assertEquals(Color(0xFFFFFFFF), Pal.card)
        compose.onNodeWithText("روشن").assertIsDisplayed()
    }
}
