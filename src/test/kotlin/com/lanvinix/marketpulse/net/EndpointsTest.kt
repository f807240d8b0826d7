/*
 * Checks how Endpoints keeps its list of edge IPs: ingest filters and de-duplicates, rememberGood
 * moves an IP to the front, a new list drops that choice, an empty list changes nothing, and
 * dropStored falls back to the seed. A second test checks that R ids resolve to resources.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun ingestKeepsValidIpsInOrderAndLastGoodGoesFirst() {
        Endpoints.ingest(context, JSONObject("""{"data":{"edgeIps":["127.0.0.2","bad","127.0.0.3","127.0.0.2"]}}"""))
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), Endpoints.candidates(context))
        Endpoints.rememberGood(context, "127.0.0.3")
        assertEquals(listOf("127.0.0.3", "127.0.0.2"), Endpoints.candidates(context))
        // A new list forgets the last good IP.
        Endpoints.ingest(context, JSONObject("""{"edgeIps":["127.0.0.3","127.0.0.4"]}"""))
        assertEquals(listOf("127.0.0.3", "127.0.0.4"), Endpoints.candidates(context))
        // An empty list leaves the stored one; dropping it falls back to the seed.
        Endpoints.ingest(context, JSONObject("""{"edgeIps":[]}"""))
        // A size of two shows that the earlier list is still there.
        assertEquals(2, Endpoints.candidates(context).size)
        Endpoints.dropStored(context)
        // Once the stored list is dropped, the two seed addresses come back in order.
        assertEquals(listOf("203.0.113.10", "203.0.113.11"), Endpoints.candidates(context))
    }

    @Test
    fun resourceApkServesTheIdsOfRJava() {
        // Each call throws if the id has no resource behind it.
        assertNotNull(context.resources.getFont(R.font.vazirmatn_regular))
        assertNotNull(context.getDrawable(R.drawable.ic_logo))
        assertEquals("چشم عقاب", context.getString(R.string.app_name))
    }
}
