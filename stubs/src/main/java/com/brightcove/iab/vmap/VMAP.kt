// Stand-in for the player SDK's VMAP response (com.brightcove.iab.vmap): its ad breaks, each with its
// timeOffset ("start", "end" or HH:MM:SS.mmm).
package com.brightcove.iab.vmap

class VMAP(val adBreakList: List<AdBreak>)

class AdBreak(val timeOffset: String)
