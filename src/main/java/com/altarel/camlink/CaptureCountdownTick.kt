/*
 * Counts down before a capture on the activity's handler. Each tick shows the remaining seconds in
 * the status and HUD, decrements the shared counter and reposts itself one second later. Once the
 * counter reaches zero, it calls captureAndUpload instead of rescheduling.
 */
package com.altarel.camlink

import kotlin.jvm.internal.Ref

class CaptureCountdownTick internal constructor(
    private val remaining: Ref.IntRef,
    private val activity: MainActivity,
    private val sessionId: String,
    private val plate: String,
    private val requestId: String,
    private val mediaTipo: String,
    private val duracaoSeg: Int?,
    private val label: String?
) : Runnable {
    override fun run() {
        // A counter that starts at 3 shows 3, 2 and 1, and the fourth run captures. A start of
        // zero or below captures on the first run with no status shown.
        if (remaining.element <= 0) {
            activity.captureAndUpload(sessionId, plate, requestId, mediaTipo, duracaoSeg)
            return
        }
        val labelSuffix = if (label.isNullOrBlank()) "" else "· $label"
        activity.setStatus("$plate $labelSuffix · captura em ${remaining.element}s")
        activity.updateHud("CAPTURA EM", plate, null, remaining.element)
        remaining.element--
        activity.handler.postDelayed(this, 1000L)
    }
}
