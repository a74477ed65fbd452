/*
 * Checks NetworkManager's init-before-use contract and that the services it builds reach the
 * configured base URL. After a reset, both createService and gson throw IllegalStateException.
 * After init with a MockWebServer URL and the Robolectric application, a Retrofit call is answered
 * by that server. The recorded request shows the path and the default user-agent header.
 */
package com.garmeza.warrantynote.net

import com.garmeza.warrantynote.net.api.ApiConfig
import com.garmeza.warrantynote.net.http.NetworkManager
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    /**
     * Smallest Retrofit interface needed: one GET resolved against the base URL.
     */
    interface PingService {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    /**
     * Each test instance gets its own server, shut down after the test.
     */
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    @Test
    fun servicesNeedInitAndRequestsCarryTheUserAgent() {
        // NetworkManager is reached by name and holds state across tests. Resetting first makes
        // the two throws below independent of earlier initialisation.
        NetworkManager.resetForTest()
        assertThrows(IllegalStateException::class.java) { NetworkManager.createService<PingService>() }
        assertThrows(IllegalStateException::class.java) { NetworkManager.gson() }

        // The response is queued before the call, so the server can answer it.
        server.enqueue(MockResponse().setBody("pong"))
        // server.url("/") ends with a slash, which Retrofit needs for "ping" to resolve to
        // "/ping".
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString())
        val response = NetworkManager.createService<PingService>().ping().execute()

        assertEquals("pong", response.body()!!.string())
        // takeRequest returns the request the server recorded, so its path and headers can be
        // checked.
        val request = server.takeRequest()
        assertEquals("/ping", request.path)
        // Both the header name and the expected value come from ApiConfig, so the test follows
        // those constants.
        assertEquals(ApiConfig.USER_AGENT_DEFAULT, request.getHeader(ApiConfig.HEADER_USER_AGENT))
    }
}
