package com.lanvinix.marketpulse

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lanvinix.marketpulse.net.HostOverride
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * The start: the backend stand-in on 127.0.0.1, then [MainActivity] under Robolectric with every
 * request for the app's hosts sent to it, and a screenshot of what the activity shows.
 *
 *     mvn -B -o test -Dtest=StartApp [-Dstart.shot=target/start.png]
 *
 * Not a test (no Test suffix), so the normal suite skips it. The activity class is looked up by
 * name, so this file builds while MainActivity is still left out of the build.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    private val server = StandInServer()

    private val compose = createAndroidComposeRule(
        Class.forName("com.lanvinix.marketpulse.MainActivity").asSubclass(ComponentActivity::class.java),
    )

    /** The stand-in runs and the app points at it before the rule launches the activity. */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            HostOverride.baseUrl = server.start().baseUrl
        }

        override fun after() {
            HostOverride.baseUrl = null
            server.stop()
        }
    }).around(compose)

    @Test
    fun start() {
        // Let the start-up calls (version gate, ui-config, …) come back and the screen settle.
        repeat(20) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        val shot = screenShot(compose)
        val image = BufferedImage(shot.width, shot.height, BufferedImage.TYPE_INT_ARGB)
        val row = IntArray(shot.width)
        for (y in 0 until shot.height) {
            shot.getPixels(row, 0, shot.width, 0, y, shot.width, 1)
            image.setRGB(0, y, shot.width, 1, row, 0, shot.width)
        }
        val file = File(System.getProperty("start.shot", "target/start.png")).absoluteFile
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
        println("screenshot of the start: $file")
    }
}
