package com.npaw.brightcove

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.npaw.balancer.NPAWBalancer
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the host's part for the media3 build: gives the player's display the balancer's factory, then
 * reads one small file from a local server through a data source that factory makes. Started by the
 * README's example command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Media3BalancerExample {
    @Test
    fun readThroughBalancer() {
        // use closes the server even if a step throws.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("example media segment"))
            val display = ExoPlayerVideoDisplayComponent()
            // In this build the display keeps a media3 DataSource.Factory, hence the cast below.
            display.replaceDataSourceFactoryWithBalancer(NPAWBalancer(OkHttpClient()), "ExampleHost/1.0")

            val dataSource = (display.dataSourceFactory as DataSource.Factory).createDataSource()
            // open sends the single request that the enqueued response answers.
            dataSource.open(DataSpec(Uri.parse(server.url("/segment.ts").toString())))
            val buffer = ByteArray(1024)
            // The 21-byte body fits the 1024-byte buffer, so one read returns all of it.
            val read = dataSource.read(buffer, 0, buffer.size)
            dataSource.close()

            // takeRequest blocks until a request arrives, so it must come after the read.
            println("server saw user agent: ${server.takeRequest().getHeader("User-Agent")}")
            println("read $read bytes: ${String(buffer, 0, read)}")
        }
    }
}
