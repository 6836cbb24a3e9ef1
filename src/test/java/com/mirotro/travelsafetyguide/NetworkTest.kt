/*
 * Robolectric tests of NetworkManager cover its setup at app start and its reset by resetForTest.
 * They check how executeJson turns HTTP replies into a JSONObject or an IOException, and what it
 * adds to outgoing requests. Each test posts through its own MockWebServer, which answers queued
 * replies in order.
 */
package com.mirotro.travelsafetyguide

import com.mirotro.travelsafetyguide.net.http.NetworkManager
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun post(json: String, type: String = "application/json") = NetworkManager.executeJson(
        Request.Builder().url(server.url("/x")).post(json.toRequestBody(type.toMediaType())).build()
    )

    @Test
    fun appStartInitialisesNetworkManager() {
        // Robolectric starts TravelSafetyApp, whose onCreate called init. So gson and
        // createService work until resetForTest, and both throw IllegalStateException afterwards.
        assertTrue(RuntimeEnvironment.getApplication() is TravelSafetyApp)
        assertEquals("{\"a\":1}", NetworkManager.gson().toJson(mapOf("a" to 1)))
        NetworkManager.createService<Runnable>()
        NetworkManager.resetForTest()
        assertThrows(IllegalStateException::class.java) { NetworkManager.gson() }
        assertThrows(IllegalStateException::class.java) { NetworkManager.createService<Runnable>() }
    }

    @Test
    fun executeJsonMapsReplies() {
        // A JSON body is parsed and a blank body gives an empty object. An HTTP error gives an
        // IOException whose message is the body text, or HTTP plus the status when the body is
        // empty.
        server.enqueue(MockResponse().setBody("{\"code\":200}"))
        server.enqueue(MockResponse().setBody(" "))
        server.enqueue(MockResponse().setResponseCode(502))
        server.enqueue(MockResponse().setResponseCode(400).setBody("bad phone"))
        assertEquals(200, post("{}").getInt("code"))
        assertEquals(0, post("{}").length())
        assertEquals("HTTP 502", assertThrows(IOException::class.java) { post("{}") }.message)
        assertEquals("bad phone", assertThrows(IOException::class.java) { post("{}") }.message)
    }

    @Test
    fun requestsCarryAppHeadersAndPackageName() {
        repeat(4) { server.enqueue(MockResponse()) }
        post("{\"a\":1}")
        post("{}")
        post("{\"package_name\":\"other\"}")
        post("a=1", "text/plain")
        // Requests come back in the order they were sent. The first carries the app headers. JSON
        // bodies gain package_name unless it is already set, and a text/plain body is left
        // unchanged.
        val first = server.takeRequest()
        assertEquals("com.mirotro.travelsafetyguide", first.getHeader("X-Package-Name"))
        assertEquals("LvTu Travel Safety", first.getHeader("X-App-Name"))
        assertEquals("android", first.getHeader("os_type"))
        assertEquals("{\"a\":1,\"package_name\":\"com.mirotro.travelsafetyguide\"}", first.body.readUtf8())
        assertEquals("{\"package_name\":\"com.mirotro.travelsafetyguide\"}", server.takeRequest().body.readUtf8())
        assertEquals("{\"package_name\":\"other\"}", server.takeRequest().body.readUtf8())
        assertEquals("a=1", server.takeRequest().body.readUtf8())
    }
}
