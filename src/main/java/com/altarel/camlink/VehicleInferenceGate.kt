package com.altarel.camlink

/**
 * Evita inferências consecutivas sobre o mesmo veículo.
 *
 * Depois de [arm], só volta a liberar consultas ao servidor quando a cena
 * mudar claramente em observações seguidas suficientes.
 */
class VehicleInferenceGate(
    maxAttempts: Int = 3,
    private val sceneChangeThreshold: Double = 35.0,
    private val exitObservationsRequired: Int = 2
) {
    data class Observation(
        val shouldRequestServer: Boolean,
        val rearmed: Boolean,
        val reason: String,
        val attempts: Int
    )

    /**
     * Set only by arm. Exit detection compares against this fingerprint, not against the previous
     * frame.
     */
    private var captured: IntArray? = null
    private var previous: IntArray? = null
    private var exitObservations = 0
    /**
     * While false, every observation asks the server.
     */
    private var awaitingExit = false

    fun reset() {
        previous = null
        captured = null
        exitObservations = 0
        awaitingExit = false
    }

    fun arm(capturedFingerprint: IntArray?) {
        captured = capturedFingerprint?.copyOf()
        previous = capturedFingerprint?.copyOf()
        exitObservations = 0
        awaitingExit = true
    }

    fun observe(fingerprint: IntArray): Observation {
        if (!awaitingExit) {
            previous = fingerprint.copyOf()
            return Observation(
                shouldRequestServer = true,
                rearmed = false,
                reason = "continuous_scan",
                attempts = 0
            )
        }

        // A null capture or a size mismatch gives infinity here, which counts as changed.
        val changed = delta(captured, fingerprint) >= sceneChangeThreshold
        // Any unchanged frame resets the streak, so with the default of 2 the gate rearms only
        // after two consecutive changed frames.
        exitObservations = if (changed) exitObservations + 1 else 0
        previous = fingerprint.copyOf()
        if (!changed) {
            return Observation(false, false, "waiting_for_vehicle_exit", 0)
        }
        val rearmed = exitObservations >= exitObservationsRequired
        if (rearmed) awaitingExit = false
        // A changed frame asks the server only once the gate rearms.
        return Observation(
            shouldRequestServer = rearmed,
            rearmed = rearmed,
            reason = "confirming_vehicle_exit",
            attempts = 0
        )
    }

    fun onServerBlocked(reason: String) {
        // Motivos de pausa não recebem bloqueio local nem contadores de tentativas.
    }

    private fun delta(left: IntArray?, right: IntArray?): Double {
        if (left == null || right == null || left.isEmpty() || left.size != right.size) {
            return Double.POSITIVE_INFINITY
        }
        var total = 0L
        for (index in left.indices) total += kotlin.math.abs(left[index] - right[index])
        // Mean absolute difference per element: [10, 20] against [50, 20] gives 40 / 2 = 20, below
        // the default threshold of 35.
        return total.toDouble() / left.size
    }
}
