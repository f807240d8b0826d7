/*
 * Checks V6Channels in two ways. ChanCodec writes a Message and a Channel to JSON, and
 * messageFromJson and channelFromJson must read back equal values. messages() is also sent to a
 * temporary HttpServer that answers only the exact Before(6), limit 2 URL and returns 403 for
 * anything else. The second call therefore shows that a 403 comes back as an Err needing a
 * subscription. HostOverride is reset and the server stopped in finally, so a failed assertion
 * does not leave the host pointing at a stopped server.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.cache.ChanCodec
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V6ChannelsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The disk cache gives back what it stored, through the same readers as the server's JSON. */
    @Test
    fun cacheCodecRoundTripsMessageAndChannel() {
        // The same reply is used twice: as replyTo and, copied with an empty id and a null seq, as
        // the service's target.
        val reply = V6Channels.ReplyRef("m1", 4, "image", "قبلی", false)
        val m = V6Channels.Message(
            "m2", 5, 9, false, "voice", "سلام دنیا", listOf(TextEntity(EntityType.Bold, 0, 4)),
            V6Channels.Media("/uploads/v.m4a", 1200, "audio/mp4", "v.m4a", 3.5, listOf(1, 5, 9), null, null),
            true, 1_700_000_000_000, null, true, null, "ادمین", reply,
            V6Channels.FwdRef("c2", "m9", 7, "کانال دیگر"), "u1", "a6-x",
            // The cache keeps a service reference without its id and seq.
            V6Channels.Service("pin", reply.copy(id = "", seq = null)),
        )
        // Writing to a string and parsing again makes the round trip go through text, not through
        // the same JSONObject.
        assertEquals(m, V6Channels.messageFromJson(JSONObject(ChanCodec.message(m).toString())))
        // The base plan's purchase is "direct"; the copies below add "none" and null, so all three
        // cases go through the codec.
        val plan = V6Channels.LockPlan("vip", "VIP", "p1", "VIP", 500_000, 30, true, null, "direct")
        val c = V6Channels.Channel(
            "c1", "کانال", "درباره", null, "#336699", 2, true, true, false, false, true,
            // "none" is stored as JSON null and an unknown purchase as no key; both come back.
            listOf(plan, plan.copy(key = "plan:x", purchase = "none"), plan.copy(key = "daily", purchase = null)),
            5, 9, 3, 2, true, null, 1_700_000_000_000,
            V6Channels.Preview("m2", 5, "voice", "سلام", 1_700_000_000_000, null),
            V6Channels.Settings(false, listOf("vip", "daily"), true), false,
        )
        // Data-class equality compares every field, so any field the codec drops or changes fails
        // here.
        assertEquals(c, V6Channels.channelFromJson(JSONObject(ChanCodec.channel(c).toString())))
    }

    /** A page is asked by its cursor and read with its watermarks; a 403 reads as locked. */
    @Test
    fun messagesPageAndLockedChannel() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/app/v6/channels/") { ex ->
            val (code, body) = if (ex.requestURI.toString() == "/api/app/v6/channels/c1/messages?before=6&limit=2") {
                200 to """{"success":true,"hasMore":true,"lastRev":12,"lastSeq":9,"canPost":true,
                    "protectContent":false,"messages":[{"id":"m4","seq":4,"rev":11,"kind":"text",
                    "text":"hi","publishedAt":1700000000000,"replyTo":{"id":"m3","seq":3,"kind":"text","text":"q"}}]}"""
            } else 403 to """{"success":false,"message":"locked"}"""
            val bytes = body.toByteArray()
            // Both bodies are non-empty, so the length sent is the exact byte count.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        HostOverride.baseUrl = "http://127.0.0.1:${server.address.port}"
        try {
            val page = (runBlocking { V6Channels.messages(context, "c1", V6Channels.Mode.Before(6), 2) }
                as Api.Result.Ok).data
            // The page holds one message even though the limit is 2; hasMore comes from the JSON,
            // not from the count.
            assertEquals(listOf(4L), page.messages.map { it.seq })
            assertEquals("m3", page.messages[0].replyTo?.id)
            assertTrue(page.hasMore && page.canPost)
            // 12 is the page's lastRev field, not the message's rev of 11.
            assertEquals(12L, page.lastRev)
            // Latest for c2 does not match the one scripted URL, so the server answers 403 with
            // "locked".
            val locked = runBlocking { V6Channels.messages(context, "c2", V6Channels.Mode.Latest) }
            assertTrue(locked is Api.Result.Err && locked.needsSubscription)
        } finally {
            HostOverride.baseUrl = null
            server.stop(0)
        }
    }
}
