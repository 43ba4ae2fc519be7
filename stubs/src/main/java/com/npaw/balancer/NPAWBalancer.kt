// Stand-in for the analytics SDK's balancer plugin (com.npaw.balancer): it hands out the OkHttp client
// that its balancer sends media requests through.
package com.npaw.balancer

import okhttp3.OkHttpClient

class NPAWBalancer(client: OkHttpClient) {
    val balancer = Balancer(client)

    class Balancer(val client: OkHttpClient)
}
