/*
 * Turns Brightcove player events into ad analytics calls on the AdAdapter base. One wildcard
 * listener, attached at construction, caches the current ad's title, id, duration, skippability
 * and playhead from event properties, then fires the matching start, pause, buffer, join, stop,
 * break or error call. The getters return these cached values. A 100 ms timer, started by
 * fireStart, compares the cached playhead with the cached duration to fire quartiles. fireStop
 * puts the caches and quartile flags back to the base defaults, and subclasses fill
 * expectedPattern, from which break counts and times are derived.
 */
package com.npaw.brightcove

import com.brightcove.player.event.EventListener
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Timer
import com.npaw.shared.extensions.Log

/**
 * Base adapter for Brightcove ads adapter.
 * Extend this adapter to add extra functionality.
 */
abstract class CommonBrightcoveAdAdapter(player: BaseVideoView?) : AdAdapter<BaseVideoView>(player) {

    /**
     * Set once in init by probing for the SSAI AdPod class; when it is absent, adBreakStarted
     * leaves numberOfAds unchanged.
     */
    private val ssaiAvailable: Boolean
    /**
     * Both this flag and vmapAvailable start false, so vastLinear and vmapResponse properties are
     * ignored until a subclass sets them.
     */
    protected var linearAvailable: Boolean = false
    protected var vmapAvailable: Boolean = false
    protected var imaAvailable: Boolean = false

    /**
     * The caches start at the base class values, and resetValues puts them back to those values
     * after each fireStop.
     */
    private var lastReportedAdId = super.getResource()
    private var lastReportedAdTitle = super.getTitle()
    private var lastReportedAdPlayhead = super.getPlayhead()
    protected var lastReportedAdDuration = super.getDuration()
    private var lastReportedIsAdSkippable = super.getIsAdSkippable()

    private var numberOfAds = super.getExpectedAds()
    private var savedPlayhead: Double = 0.0
    private var listenerToken: Int = 0

    /**
     * Keyed by "pre", "mid" and "post". Only the first entry of the pre and post lists is read,
     * while each mid entry counts as one break.
     */
    protected var expectedPattern = HashMap<String, MutableList<Long>>()

    /**
     * Becomes "BrightcoveIMA" when the IMA classes are present.
     */
    protected var adServer = "Brightcove"

    private var isFirstQuartileFired: Boolean = false
    private var isSecondQuartileFired: Boolean = false
    /**
     * Assigning a new timer destroys the previous one first, so registering listeners again does
     * not leave an older timer running.
     */
    private var quartileTimer: Timer? = null
        set(value) {
            field?.destroy()
            field = value
        }

    init {

        // Catching Throwable also covers NoClassDefFoundError, so the adapter still builds without
        // the SSAI or IMA libraries.
        ssaiAvailable = try {
            Class.forName(AdPod::class.java.name)
            true
        } catch (e: Throwable) {
            false
        }
        imaAvailable = try {
            Class.forName(AdEvent::class.java.name)
            true
        } catch (ex: Throwable) {
            false
        }

        if (imaAvailable) {
            Log.analytics.debug("Brightcove: IMA ads available")
            adServer += "IMA"
        }

        // This runs from the base init, before any subclass property initializers run.
        registerListeners()
    }

    /**
     * Register Brightcove video listeners and setup the quartile timer.
     */
    override fun registerListeners() {
        super.registerListeners()

        // A single listener receives every event type. Types not matched in the when are ignored.
        val listener = EventListener { event ->
            when (event.type) {
                "adStarted" -> {
                    lastReportedAdTitle = event.properties["adTitle"] as String?

                    if (imaAvailable && event.properties.containsKey("adEvent")) {
                        try {
                            // A failed cast only logs a warning, and the ad still starts without a
                            // duration or skippable value.
                            val adEvent = event.properties["adEvent"] as AdEvent?
                            lastReportedAdDuration = adEvent?.ad?.duration
                            lastReportedIsAdSkippable = adEvent?.ad?.isSkippable
                        } catch (e: Exception) {
                            Log.analytics.warn("Brightcove: Error AdEvent cast - $e")
                        }
                    }

                    // adId takes priority and the ad tag URL is the fallback. With neither, the
                    // current id is kept.
                    if (event.properties.containsKey("adId")) {
                        lastReportedAdId = event.properties["adId"] as String?
                    } else if (event.properties.containsKey("adTagUrl")) {
                        lastReportedAdId = event.properties["adTagUrl"] as String?
                    }

                    if (linearAvailable) {
                        event.properties["vastLinear"]?.let { processVastLinearEvent(it) }
                    }

                    fireStart()
                }

                "adPaused" -> {
                    firePause()
                }

                "bufferingStarted" -> {
                    fireBufferBegin()
                }

                "bufferingCompleted" -> {
                    fireBufferEnd()
                }

                "adProgress" -> {
                    // Positions arrive in milliseconds, and the progress-bar value wins over the
                    // plain playhead. For example, 7500 becomes 7.5 seconds. A non-Int value makes
                    // the playhead null.
                    val progressBarPosition = event.properties["progressBarPlayheadPosition"] as? Int
                    val playheadPosition = event.properties["playheadPosition"] as? Int
                    val progress = progressBarPosition ?: playheadPosition

                    lastReportedAdPlayhead = progress?.let { it.toDouble() / 1000 }
                    fireJoin()
                }

                "adBreakCompleted" -> {
                    Log.analytics.debug("Brightcove: Ads.EventType.AD_BREAK_COMPLETED")
                    fireAdBreakStop()
                }

                "adResumed" -> fireResume()

                "adBreakStarted" -> {
                    Log.analytics.debug("Brightcove: Ads.EventType.AD_BREAK_STARTED")
                    if (ssaiAvailable) {
                        // numberOfAds becomes the size of the pod's break list, or null when the
                        // property is missing. getGivenAds reports that value.
                        val adPod = event.properties["adPod"] as AdPod?
                        numberOfAds = adPod?.adBreakList?.size
                    }
                    fireAdBreakStart()
                }

                // Triggered when ad finishes completely
                "adCompleted" -> {
                    // The playhead is copied before fireStop because fireStop resets the cached
                    // values.
                    lastReportedAdPlayhead?.let { savedPlayhead = it }
                    fireStop()
                }

                "willResumeContent" -> {
                    Log.analytics.debug("Brightcove: Ads.EventType.WILL_RESUME_CONTENT")
                    // The break is also closed here, so fireAdBreakStop can be called both on this
                    // event and on adBreakCompleted.
                    fireAdBreakStop()
                }

                "adError" -> {
                    if (imaAvailable) {
                        val error = event.properties["error"] as? AdError
                        error?.let {
                            // The numeric code becomes the error code. The type, code name and
                            // message form the message, and the stack trace is sent as metadata.
                            val errorCode = it.errorCodeNumber.toString()
                            val errorMsg = "${it.errorType} error: ${it.errorCode.name} ${it.message}"
                            val errorMetadata = it.stackTraceToString()
                            fireFatalError(errorMsg, errorCode, errorMetadata)
                        }
                    } else {
                        fireFatalError(null, "Unknown error", null)
                    }
                }

                "adDataReady" -> {
                    if (!vmapAvailable) {
                        // Returning from the listener label skips VMAP handling unless a subclass
                        // has enabled it.
                        return@EventListener
                    }
                    event.properties["vmapResponse"]?.let {
                        processVmapResponseEvent(it)
                    }
                }
            }
        }

        // The token from on() is kept so unregisterListeners can remove exactly this listener.
        // Without a player or emitter, the token stays 0.
        player?.eventEmitter?.on(
            "*",
            listener
        )?.let { listenerToken = it }

        // A fresh timer is made on each registration, but it only starts ticking in fireStart.
        quartileTimer = createQuartileTimer()
    }

    protected abstract fun processVmapResponseEvent(data: Any)
    protected abstract fun processVastLinearEvent(data: Any)


    /**
     * Unregister Brightcove listeners.
     */
    override fun unregisterListeners() {
        super.unregisterListeners()
        player?.eventEmitter?.off(
            "*",
            listenerToken
        )
        quartileTimer?.stop()
        quartileTimer = null
    }


    override fun fireStart(params: Map<String, String>?) {
        // Each ad start restarts quartile checking. The flags were already cleared by the previous
        // fireStop.
        quartileTimer?.start()
        super.fireStart(params)
    }


    // Checks the ad playhead every 100 ms and fires the quartile events
    private fun createQuartileTimer() = Timer(
        object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // Without a duration, the tick does nothing. For example, a 20 s duration gives
                // thresholds of 5, 10 and 15 s.
                val duration = getDuration() ?: return
                getPlayhead()?.let {
                    when {
                        // Only one branch runs per tick. A playhead already past 75% therefore
                        // fires quartiles 1, 2 and 3 on three successive ticks.
                        it > duration * 0.25 && !isFirstQuartileFired -> {
                            fireQuartile(1)
                            isFirstQuartileFired = true
                        }

                        it > duration * 0.5 && !isSecondQuartileFired -> {
                            fireQuartile(2)
                            isSecondQuartileFired = true
                        }

                        // The third quartile has no flag of its own; stopping the timer is what
                        // keeps it from firing again.
                        it > duration * 0.75 -> {
                            fireQuartile(3)
                            quartileTimer?.stop()
                        }
                    }
                }
            }
        },
        100
    )

    /**
     * numberOfAds and savedPlayhead are left untouched and keep their break-level values.
     */
    private fun resetValues() {
        lastReportedAdId = super.getResource()
        lastReportedAdTitle = super.getTitle()
        lastReportedAdPlayhead = super.getPlayhead()
        lastReportedAdDuration = super.getDuration()
        lastReportedIsAdSkippable = super.getIsAdSkippable()
        isFirstQuartileFired = false
        isSecondQuartileFired = false

    }

    /**
     * For example, pre and post present plus three mid times give 1 + 1 + 3 = 5.
     */
    override fun getGivenBreaks(): Int {
        var count = 0
        if (expectedPattern["pre"] != null) count += 1
        if (expectedPattern["post"] != null) count += 1
        expectedPattern["mid"]?.let { count += it.size }
        return count
    }

    /**
     * Pre-roll and mid-roll times are sorted together, and the post-roll time is appended after
     * them whatever its value. For example, pre 0 with mids 300 and 60 gives 0, 60, 300, then the
     * post-roll time.
     */
    override fun getBreaksTime(): List<Long> {
        val postroll = expectedPattern["post"]
        val array: ArrayList<Long> = arrayListOf()

        expectedPattern["pre"]?.let {
            // The pre and post lists must be non-empty, since it[0] is read.
            array.add(it[0])
        }

        expectedPattern["mid"]?.forEach {
            array.add(it)
        }

        array.sort()

        postroll?.let {
            array.add(it[0])
        }

        return array
    }

    override fun getGivenAds(): Int? {
        return numberOfAds
    }

    override fun getPlayerName(): String {
        return "Brightcove"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getTitle(): String? {
        return lastReportedAdTitle
    }

    override fun getResource(): String? {
        return lastReportedAdId
    }

    override fun getPlayhead(): Double? {
        return lastReportedAdPlayhead
    }

    override fun getDuration(): Double? {
        return lastReportedAdDuration
    }

    override fun getIsAdSkippable(): Boolean? {
        return lastReportedIsAdSkippable
    }

    /**
     * The stop is reported with the current ad's values before resetValues clears them.
     */
    override fun fireStop(params: Map<String, String>?) {
        super.fireStop(params)
        resetValues()
    }

    override fun fireAdBreakStop(params: Map<String, String>?) {
        super.fireAdBreakStop(params)
        // savedPlayhead is cleared only when the whole break ends, not after each ad.
        savedPlayhead = 0.0
    }
}
