/*
 * Swaps the data source factory of a Brightcove ExoPlayer display for an OkHttp-based one whose
 * network calls go through the balancer's client, so media requests use that client. A null plugin
 * only logs an error and leaves the existing factory in place.
 */
@file:JvmName("Balancer")

package com.npaw.brightcove

import com.brightcove.player.C
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import okhttp3.Call

/**
 * Replaces the DataSourceFactory of the Brightcove player with a new one using the balancer's HTTP client.
 */
@JvmOverloads
@JvmName("replaceDataSourceFactoryOf")
fun ExoPlayerVideoDisplayComponent.replaceDataSourceFactoryWithBalancer(
    npawPlugin: NPAWBalancer?,
    userAgent: String? = C.HTTP_USER_AGENT
) {
    if (npawPlugin == null) {
        Log.balancer.error("Failed to replace Brightcove dataSourceFactory with Balancer: NpawPlugin is null")
        return
    }

    val client = npawPlugin.balancer.client
    // Each request is passed to client.newCall, which lets the balancer client serve as a
    // Call.Factory. A null user agent falls back to C.HTTP_USER_AGENT.
    val newDataSourceFactory = OkHttpDataSourceFactory(
        Call.Factory { request -> client.newCall(request) },
        userAgent ?: C.HTTP_USER_AGENT
    )

    dataSourceFactory = newDataSourceFactory
}
