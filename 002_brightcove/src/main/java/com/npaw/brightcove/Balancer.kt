package com.npaw.brightcove

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.brightcove.player.C
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log

/**
 * Method used to replace the dataSourceFactory of Brightcove ExoPlayerVideoDisplayComponent to enable NPAW Balancers
 * @param npawPlugin NPAWBalancer to have access to the balancer's HTTP client
 * @param userAgent Default userAgent to be used in network petitions (optional)
 */
@OptIn(UnstableApi::class)
@JvmOverloads
@JvmName("replaceDataSourceFactoryOf")
fun ExoPlayerVideoDisplayComponent.replaceDataSourceFactoryWithBalancer(npawPlugin: NPAWBalancer?, userAgent: String? = C.HTTP_USER_AGENT) {
    // A null plugin leaves the component's existing dataSourceFactory untouched.
    if (npawPlugin == null) {
        Log.balancer.error("Failed to replace Brightcove dataSourceFactory with Balancer: NpawPlugin is null")
        return
    }

    // Passing the balancer client's newCall as the Call.Factory routes every media request through
    // that client, so segment fetches go via the balancer instead of a plain OkHttp client.
    val okHttpDataSourceFactory = OkHttpDataSource.Factory(npawPlugin.balancer.client::newCall)
    // A null userAgent falls back to C.HTTP_USER_AGENT, so requests always carry a user agent.
    setDataSourceFactory(okHttpDataSourceFactory.setUserAgent(userAgent ?: C.HTTP_USER_AGENT))
}
