// Stand-ins for the IMA ad SDK's events and errors (com.google.ads.interactivemedia.v3.api).
package com.google.ads.interactivemedia.v3.api

class AdEvent(val ad: Ad?)

/** [duration] in seconds. */
class Ad(val duration: Double, val isSkippable: Boolean)

class AdError(val errorType: AdErrorType, val errorCode: AdErrorCode, message: String) : Exception(message) {
    val errorCodeNumber get() = errorCode.errorNumber

    enum class AdErrorType { LOAD, PLAY }

    enum class AdErrorCode(val errorNumber: Int) { VAST_LOAD_TIMEOUT(301), VIDEO_PLAY_ERROR(400) }
}
