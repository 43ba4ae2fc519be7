/*
 * Tests that replaceDataSourceFactoryWithBalancer gives the ExoPlayer display an
 * OkHttpDataSourceFactory built from the balancer's client. Each test swaps the factory, then
 * reads display.dataSourceFactory back to check its call factory and user agent.
 */
package com.npaw.brightcove

import com.brightcove.player.C
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.npaw.balancer.NPAWBalancer
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalancerTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test starts with its
     * own fresh display.
     */
    private val display = ExoPlayerVideoDisplayComponent()

    /**
     * The cast throws if the factory was not replaced by an OkHttpDataSourceFactory, so a swap
     * that did nothing fails here.
     */
    private fun factory() = display.dataSourceFactory as OkHttpDataSourceFactory

    @Test
    fun `media requests go through the balancer's client with the given user agent`() {
        // The interceptor answers every call itself with a 200 and the message "balanced". No
        // network is used, and that message proves the call went through this client.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                .message("balanced").body("".toResponseBody()).build()
        }.build()
        display.replaceDataSourceFactoryWithBalancer(NPAWBalancer(client), "Host/2.0")

        // The call runs synchronously and never reaches localhost, because the interceptor returns
        // before any connection is made.
        val response = factory().callFactory.newCall(Request.Builder().url("http://localhost/seg.ts").build()).execute()
        assertEquals(listOf("balanced", "Host/2.0"), listOf(response.message, factory().userAgent))
    }

    @Test
    fun `a null balancer leaves the factory and a missing user agent falls back to the player's`() {
        val original = Any()
        display.dataSourceFactory = original
        // A null balancer must leave the very same object in place, so the check is identity and
        // not equality.
        display.replaceDataSourceFactoryWithBalancer(null)
        assertSame(original, display.dataSourceFactory)

        // An explicit null user agent is expected to fall back to C.HTTP_USER_AGENT.
        display.replaceDataSourceFactoryWithBalancer(NPAWBalancer(OkHttpClient()), null)
        assertEquals(C.HTTP_USER_AGENT, factory().userAgent)
    }
}
