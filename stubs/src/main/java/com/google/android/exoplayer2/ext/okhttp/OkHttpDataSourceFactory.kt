// Stand-in for ExoPlayer 2's OkHttp extension factory: it keeps the call factory and user agent that
// its data sources make their requests with.
package com.google.android.exoplayer2.ext.okhttp

import okhttp3.Call

/**
 * Here both values are public and no data source is made, unlike ExoPlayer's factory, which keeps
 * them private and creates OkHttp data sources.
 */
class OkHttpDataSourceFactory(val callFactory: Call.Factory, val userAgent: String)
