// Stand-in for the player SDK's server-side ad pod (com.brightcove.ssai.ad.AdPod).
package com.brightcove.ssai.ad

class AdPod(val adBreakList: List<Any?>)
