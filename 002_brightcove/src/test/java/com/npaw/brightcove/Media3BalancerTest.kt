/*
 * Checks the media3 build end to end. A MockWebServer serves one body, and a data source made by
 * the display's swapped factory must fetch it through the balancer client's interceptor, sending
 * the host's user agent.
 */
package com.npaw.brightcove

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.npaw.balancer.NPAWBalancer
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3BalancerTest {
    @Test
    fun `media requests reach the server through the balancer's client with the user agent`() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("segment"))
            // The interceptor adds X-Balancer, so the request the server records proves which
            // client sent it.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("X-Balancer", "yes").build())
            }.build()
            val display = ExoPlayerVideoDisplayComponent()
            display.replaceDataSourceFactoryWithBalancer(NPAWBalancer(client), "Host/3.0")

            // In this build the swapped factory is a media3 DataSource.Factory.
            val dataSource = (display.dataSourceFactory as DataSource.Factory).createDataSource()
            dataSource.open(DataSpec(Uri.parse(server.url("/seg.ts").toString())))
            // The 16-byte buffer holds the 7-byte body "segment" in one read.
            val buffer = ByteArray(16)
            val read = dataSource.read(buffer, 0, buffer.size)
            dataSource.close()

            // takeRequest returns the request the server recorded, with its headers.
            val request = server.takeRequest()
            assertEquals(listOf("segment", "Host/3.0", "yes"),
                listOf(String(buffer, 0, read), request.getHeader("User-Agent"), request.getHeader("X-Balancer")))
        }
    }
}
