/*
 * Publishes bitmaps as an outbound WebRTC video track and negotiates each peer connection through
 * an HTTP endpoint. That endpoint returns ICE settings as JSON, accepts an offer by POST and is
 * polled by GET for the answer. Frames arrive through pushFrame, are scaled and converted to I420
 * on a frame thread, and are fed to one shared video source, while negotiation, peer teardown and
 * disposal run on a single signaling thread. Each peer gets a random generation string, and
 * callbacks, polling and close messages compare it so that a replaced peer cannot change the state
 * of the peer that follows it. Exceptions schedule a delayed restart through the main looper, and
 * dispose ends the object for good.
 */
package com.altarel.camlink

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.JavaI420Buffer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Publisher WebRTC (outbound): envia frames da câmara através de uma ligação WebRTC
 * negociada por um endpoint de sinalização HTTP (encoder de vídeo por software).
 */
internal class WebRtcPreviewPublisher(
    context: Context,
    private val userAgent: String,
    private val onConnectionChanged: (Boolean) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    /**
     * Keeps the application context rather than the caller's, and this is the context that the
     * one-time factory initialisation receives.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Signaling HTTP calls, peer creation, teardown and disposal all run here one at a time, so
     * negotiation steps never overlap.
     */
    private val signalExecutor = Executors.newSingleThreadExecutor()
    /**
     * Conversion has its own thread so frame work does not wait behind signaling requests, which
     * can block for seconds.
     */
    private val frameExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set while a frame is being converted, and pushFrame drops any bitmap that arrives while it
     * is set.
     */
    private val frameBusy = AtomicBoolean(false)
    /**
     * Stops two offers from running at once. It is set by launchOffer or the restart task and
     * cleared in the finally of createAndPublishOffer.
     */
    private val offerInFlight = AtomicBoolean(false)
    /**
     * Allows at most one pending delayed restart. It is cleared when that task runs or gives up,
     * and also by start, stop and dispose.
     */
    private val restartScheduled = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val factory: PeerConnectionFactory
    private val videoSource: VideoSource
    private val videoTrack: VideoTrack

    @Volatile private var active = false
    @Volatile private var connected = false
    @Volatile private var peerConnection: PeerConnection? = null
    /**
     * Random id of the current peer, or null when no peer is live. It is sent to the server with
     * offers and close messages and compared by the peer observer.
     */
    @Volatile private var generation: String? = null
    private var endpoint: String? = null
    /**
     * Records whether onCapturerStarted has been sent to the source. It is touched on the frame
     * thread and, once that executor has stopped, by dispose.
     */
    private var capturerStarted = false
    /**
     * Replaced for each offer. Its initial count of zero makes any wait on it return at once, and
     * the observer counts it down when gathering completes.
     */
    private var iceGatheringLatch = CountDownLatch(0)

    init {
        // Process-wide initialisation happens at most once, before the first factory is built.
        initializeFactory(appContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(SoftwareVideoEncoderFactory())
            .setVideoDecoderFactory(SoftwareVideoDecoderFactory())
            .createPeerConnectionFactory()
        // false marks the source as not a screencast.
        videoSource = factory.createVideoSource(false)
        // This single track is added to every peer the object creates, so it outlives each
        // connection and is disposed only in dispose.
        videoTrack = factory.createVideoTrack("camlink-preview-video", videoSource)
    }

    /**
     * Stores the endpoint and marks the publisher active before an offer is requested; if an offer
     * is already running, launchOffer returns without starting another. Clearing restartScheduled
     * lets a later failure schedule a fresh restart.
     */
    fun start(signalingEndpoint: String) {
        if (disposed.get()) return
        endpoint = signalingEndpoint
        active = true
        restartScheduled.set(false)
        launchOffer()
    }

    /**
     * Takes ownership of the bitmap. Every path that does not hand it to the frame thread recycles
     * it, and the frame task recycles it when done, so callers must not reuse it.
     */
    fun pushFrame(bitmap: Bitmap?) {
        if (bitmap == null) return
        // Um frame de cada vez; os em excesso são descartados.
        if (!active || !frameBusy.compareAndSet(false, true)) {
            bitmap.recycle()
            return
        }
        frameExecutor.execute {
            try {
                // Returns null for bitmaps smaller than 2×2, and then nothing is sent.
                val videoFrame = bitmapToVideoFrame(bitmap)
                if (videoFrame != null) {
                    // The source is told that capture started only on the first converted frame.
                    if (!capturerStarted) {
                        videoSource.capturerObserver.onCapturerStarted(true)
                        capturerStarted = true
                    }
                    try {
                        videoSource.capturerObserver.onFrameCaptured(videoFrame)
                    } finally {
                        // The frame is released after delivery even if the source throws, so its
                        // I420 buffer is not kept.
                        videoFrame.release()
                    }
                }
            } catch (error: Throwable) {
                // A conversion error is reported, but the next frame is still accepted because
                // frameBusy is cleared in finally.
                notifyFailure(error)
            } finally {
                bitmap.recycle()
                // Cleared last, so the next frame cannot start before this bitmap is recycled.
                frameBusy.set(false)
            }
        }
    }

    fun isConnected(): Boolean = connected

    /**
     * Marks the publisher inactive at once, so frames are dropped and the answer polling loop
     * exits, then queues peer teardown behind any signaling work already running.
     */
    fun stop() {
        active = false
        restartScheduled.set(false)
        if (!signalExecutor.isShutdown) {
            signalExecutor.execute {
                stopCurrentPeer(sendClose = true)
                // This returns at once after a plain stop. A start that came while an offer was in
                // flight was ignored, so the offer is made here.
                launchOffer()
            }
        }
    }

    /**
     * Runs only once. Frame tasks are cancelled first, and the native objects are freed on the
     * signaling thread after the peer is closed, in the order track, source, factory.
     */
    fun dispose() {
        if (!disposed.compareAndSet(false, true)) return
        active = false
        restartScheduled.set(false)
        frameExecutor.shutdownNow()
        signalExecutor.execute {
            stopCurrentPeer(sendClose = true)
            // Drena frames em curso antes de libertar a track/source nativas.
            frameExecutor.awaitTermination(2, TimeUnit.SECONDS)
            if (capturerStarted) {
                videoSource.capturerObserver.onCapturerStopped()
                capturerStarted = false
            }
            videoTrack.dispose()
            videoSource.dispose()
            factory.dispose()
        }
        // shutdown lets the already queued teardown task finish but refuses new work, so later
        // launchOffer and stop calls return or are skipped.
        signalExecutor.shutdown()
    }

    /**
     * The compareAndSet means that a caller who arrives while an offer is in flight gets no second
     * offer.
     */
    private fun launchOffer() {
        if (!active || disposed.get() || signalExecutor.isShutdown) return
        if (!offerInFlight.compareAndSet(false, true)) return
        try {
            signalExecutor.execute { createAndPublishOffer() }
        } catch (error: RuntimeException) {
            // Corrida com dispose(): o executor encerrou entre a validação e o execute().
            offerInFlight.set(false)
            if (!disposed.get()) notifyFailure(error)
        }
    }

    /** Corre na thread de sinalização. */
    private fun createAndPublishOffer() {
        try {
            val signalingEndpoint = endpoint ?: return
            if (!active) return

            // The first GET returns the ICE configuration. If enabled is false or missing,
            // publishing is off: the connection is marked down and no restart is scheduled.
            val iceConfig = getJson(signalingEndpoint)
            if (!iceConfig.optBoolean("enabled", false)) {
                updateConnection(false)
                return
            }

            // MAXBUNDLE puts all media on one transport, and continual gathering keeps collecting
            // candidates after the offer is built.
            val rtcConfiguration = PeerConnection.RTCConfiguration(parseIceServers(iceConfig.optJSONArray("iceServers"))).apply {
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            // A peer left by an earlier start is closed before it is replaced.
            stopCurrentPeer(sendClose = true)
            // A 32-character hex id without dashes. It is stored before the peer exists so that
            // the observer's first callbacks already match it.
            val newGeneration = UUID.randomUUID().toString().replace("-", "")
            generation = newGeneration
            val connection = factory.createPeerConnection(rtcConfiguration, peerObserver(newGeneration))
                ?: throw IllegalStateException("Falha ao criar ligação WebRTC")
            peerConnection = connection
            connection.addTrack(videoTrack, listOf("camlink-preview"))

            val offer = createOffer(connection)
            // A stop or a newer offer may have replaced the peer while the offer was being
            // created; in that case this attempt ends quietly.
            if (!isCurrent(connection, newGeneration)) return
            // The latch is created before setLocalDescription because gathering starts from that
            // call, and the observer may count down right after it.
            iceGatheringLatch = CountDownLatch(1)
            setLocalDescription(connection, offer)
            // Espera pelos candidatos ICE para os incluir na oferta (sem trickle).
            if (connection.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) {
                // The result of the wait is ignored, so after 6 seconds the offer is sent with
                // whatever candidates have been gathered so far.
                iceGatheringLatch.await(6, TimeUnit.SECONDS)
            }
            if (!isCurrent(connection, newGeneration)) return
            // After gathering, the local description carries the candidates; the original offer is
            // used if it is null.
            val completeOffer = connection.localDescription ?: offer

            postJson(
                signalingEndpoint,
                JSONObject()
                    .put("action", "offer")
                    .put("generation", newGeneration)
                    .put("description", JSONObject().put("type", "offer").put("sdp", completeOffer.description)),
            )

            // Each loop pass sleeps 800 ms on top of its request, so the 35000 ms deadline allows
            // at most 44 polls.
            val deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS
            while (active && generation == newGeneration && System.currentTimeMillis() < deadline) {
                // The generation query picks the answer to this offer rather than to an older one.
                val data = getJson("$signalingEndpoint?generation=$newGeneration")
                val answer = data.optJSONObject("answer")
                // A missing answer object or a blank sdp means the remote side has not answered
                // yet.
                if (answer?.optString("sdp").orEmpty().isNotBlank()) {
                    if (!isCurrent(connection, newGeneration)) return
                    setRemoteDescription(
                        connection,
                        SessionDescription(SessionDescription.Type.ANSWER, answer!!.getString("sdp")),
                    )
                    // connected is not set here; the observer sets it later, when ICE reaches
                    // CONNECTED or COMPLETED.
                    return
                }
                Thread.sleep(ANSWER_POLL_MS)
            }
            // Reached when no answer came before the deadline, or when the loop stopped because
            // active or generation changed; scheduleRestart itself returns if the publisher is
            // inactive.
            scheduleRestart()
        } catch (_: InterruptedException) {
            // Restores the interrupt flag, and no restart is scheduled for the interrupted
            // attempt.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            updateConnection(false)
            // An Error, such as OutOfMemoryError, stops the publisher and reaches onFailure.
            // Exceptions, including HTTP errors from requestJson, only lead to a retry.
            if (error is Error) {
                active = false
                notifyFailure(error)
            } else {
                scheduleRestart()
            }
        } finally {
            // Cleared on every exit, including early returns, so a later launchOffer or restart
            // can go ahead.
            offerInFlight.set(false)
        }
    }

    /**
     * Posts a retry on the main looper 2500 ms later. Both the posted check and the queued task
     * test the state again, because a stop, a dispose or a successful connection may happen during
     * the delay.
     */
    private fun scheduleRestart() {
        if (!active || !restartScheduled.compareAndSet(false, true)) return
        mainHandler.postDelayed({
            if (!active || connected || disposed.get() || signalExecutor.isShutdown) {
                restartScheduled.set(false)
                return@postDelayed
            }
            try {
                signalExecutor.execute {
                    restartScheduled.set(false)
                    if (active && !connected && !disposed.get()) {
                        // Fecha a ligação anterior antes de criar uma nova oferta.
                        stopCurrentPeer(sendClose = true)
                        // If an offer is already running, this attempt is dropped and another
                        // delayed restart is scheduled in its place.
                        if (offerInFlight.compareAndSet(false, true)) {
                            createAndPublishOffer()
                        } else {
                            scheduleRestart()
                        }
                    }
                }
            } catch (error: Throwable) {
                // The task could not be handed to the executor, so restarting is abandoned and the
                // publisher goes inactive.
                restartScheduled.set(false)
                active = false
                notifyFailure(error)
            }
        }, RESTART_DELAY_MS)
    }

    /**
     * Callbacks are always delivered on the main thread.
     */
    private fun notifyFailure(error: Throwable) {
        mainHandler.post { onFailure(error) }
    }

    /**
     * Clears generation before closing, so any callbacks that close triggers see a mismatch and
     * are ignored. It then tells the server to close that generation; nothing is posted when no
     * generation was live, and a failed close POST is swallowed by runCatching.
     */
    private fun stopCurrentPeer(sendClose: Boolean) {
        val oldEndpoint = endpoint
        val oldGeneration = generation
        generation = null
        val oldConnection = peerConnection
        peerConnection = null
        oldConnection?.close()
        oldConnection?.dispose()
        updateConnection(false)
        if (sendClose && oldEndpoint != null && oldGeneration != null) {
            runCatching {
                postJson(
                    oldEndpoint,
                    JSONObject().put("action", "close").put("generation", oldGeneration),
                )
            }
        }
    }

    /** Ignora callbacks de uma ligação substituída, para que o fecho da anterior não afete a nova. */
    private fun peerObserver(connectionGeneration: String): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // A callback from a replaced peer returns here.
            if (generation != connectionGeneration) return
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> updateConnection(true)
                PeerConnection.IceConnectionState.FAILED,
                PeerConnection.IceConnectionState.CLOSED -> {
                    updateConnection(false)
                    // A current peer that fails or closes triggers a new offer after the restart
                    // delay.
                    scheduleRestart()
                }
                else -> Unit
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            if (generation != connectionGeneration) return
            // Releases the gathering wait in createAndPublishOffer.
            if (state == PeerConnection.IceGatheringState.COMPLETE) iceGatheringLatch.countDown()
        }
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
    }

    /**
     * Checked after each blocking step to confirm that neither stop nor another offer has replaced
     * this peer.
     */
    private fun isCurrent(connection: PeerConnection, connectionGeneration: String): Boolean =
        active && peerConnection === connection && generation == connectionGeneration

    /**
     * Posts only real changes, so listeners are not sent the value already stored.
     */
    private fun updateConnection(value: Boolean) {
        if (connected == value) return
        connected = value
        mainHandler.post { onConnectionChanged(value) }
    }

    /**
     * Turns the callback API into a blocking call on the signaling thread. If neither callback
     * fires within 8 seconds it throws, and the caller turns that into a restart.
     */
    private fun createOffer(connection: PeerConnection): SessionDescription {
        val result = AtomicReference<SessionDescription?>()
        val error = AtomicReference<String?>()
        val latch = CountDownLatch(1)
        connection.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                result.set(description)
                latch.countDown()
            }

            override fun onCreateFailure(message: String) {
                error.set(message)
                latch.countDown()
            }
        }, MediaConstraints())
        if (!latch.await(8, TimeUnit.SECONDS)) throw IllegalStateException("Timeout a criar oferta WebRTC")
        // A failure message becomes the exception text, and a success with no description uses a
        // fixed message.
        return result.get() ?: throw IllegalStateException(error.get() ?: "Oferta WebRTC inválida")
    }

    private fun setLocalDescription(connection: PeerConnection, description: SessionDescription) {
        awaitDescription("descrição local") { observer -> connection.setLocalDescription(observer, description) }
    }

    private fun setRemoteDescription(connection: PeerConnection, description: SessionDescription) {
        awaitDescription("descrição remota") { observer -> connection.setRemoteDescription(observer, description) }
    }

    /**
     * Uses the same blocking pattern for set operations; label only names the step in the timeout
     * message.
     */
    private fun awaitDescription(label: String, action: (SdpObserver) -> Unit) {
        val error = AtomicReference<String?>()
        val latch = CountDownLatch(1)
        action(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                latch.countDown()
            }

            override fun onSetFailure(message: String) {
                error.set(message)
                latch.countDown()
            }
        })
        if (!latch.await(8, TimeUnit.SECONDS)) throw IllegalStateException("Timeout na $label")
        error.get()?.let { throw IllegalStateException(it) }
    }

    /**
     * Skips entries that are not objects, that have no urls array, or that have only blank urls,
     * and sets username and credential only when they are not blank. For example, an entry with
     * urls ["", "a"] and no username yields one server with the single url "a".
     */
    private fun parseIceServers(value: JSONArray?): List<PeerConnection.IceServer> {
        if (value == null) return emptyList()
        return buildList {
            for (index in 0 until value.length()) {
                val item = value.optJSONObject(index) ?: continue
                val urlsArray = item.optJSONArray("urls") ?: continue
                val urls = (0 until urlsArray.length()).mapNotNull { position ->
                    urlsArray.optString(position).takeIf { it.isNotBlank() }
                }
                if (urls.isEmpty()) continue
                val builder = PeerConnection.IceServer.builder(urls)
                item.optString("username").takeIf { it.isNotBlank() }?.let(builder::setUsername)
                item.optString("credential").takeIf { it.isNotBlank() }?.let(builder::setPassword)
                add(builder.createIceServer())
            }
        }
    }

    /**
     * Scales down to at most 960 px wide, keeping the aspect ratio, and forces even dimensions as
     * I420 chroma subsampling requires. For example, 1921×1081 gives a scale of 960/1921 (about
     * 0.49974), so it becomes 960×540; a 641×481 bitmap is not scaled up and becomes 640×480.
     */
    private fun bitmapToVideoFrame(source: Bitmap): VideoFrame? {
        if (source.width < 2 || source.height < 2) return null
        val scale = min(1f, MAX_FRAME_WIDTH / source.width.toFloat())
        val width = (source.width * scale).roundToInt().coerceAtLeast(2) / 2 * 2
        val height = (source.height * scale).roundToInt().coerceAtLeast(2) / 2 * 2
        // A scaled bitmap is made only when the size changes. It is recycled right after its
        // pixels are copied, while the source stays with the caller.
        val scaled = if (source.width != width || source.height != height) {
            Bitmap.createScaledBitmap(source, width, height, true)
        } else {
            source
        }
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        if (scaled !== source) scaled.recycle()

        // If conversion throws, the buffer is released before the error propagates; on success it
        // belongs to the returned frame.
        val buffer = JavaI420Buffer.allocate(width, height)
        try {
            ArgbI420Converter.fill(
                pixels,
                width,
                height,
                buffer.dataY,
                buffer.strideY,
                buffer.dataU,
                buffer.strideU,
                buffer.dataV,
                buffer.strideV,
            )
            // Uses rotation 0 and a monotonic nanoTime timestamp.
            return VideoFrame(buffer, 0, System.nanoTime())
        } catch (error: Throwable) {
            buffer.release()
            throw error
        }
    }

    private fun getJson(url: String): JSONObject = requestJson("GET", url, null, userAgent)

    private fun postJson(url: String, body: JSONObject): JSONObject = requestJson("POST", url, body.toString(), userAgent)

    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(message: String) = Unit
        override fun onSetFailure(message: String) = Unit
    }

    companion object {
        private const val ANSWER_POLL_MS = 800L
        private const val ANSWER_TIMEOUT_MS = 35_000L
        private const val RESTART_DELAY_MS = 2_500L
        // Largura máxima do frame enviado (altura proporcional).
        private const val MAX_FRAME_WIDTH = 960f
        /**
         * Shared by all instances, so PeerConnectionFactory.initialize runs once per process.
         */
        private val initialized = AtomicBoolean(false)

        private fun initializeFactory(context: Context) {
            if (initialized.compareAndSet(false, true)) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions(),
                )
            }
        }
    }
}

/**
 * Blocking HTTP call used for all signaling. A 2xx body is parsed as JSON, with a blank body
 * treated as an empty object. Any other status throws an IllegalStateException carrying the body's
 * error field if it is non-blank JSON, or otherwise a message such as "HTTP 503".
 */
internal fun requestJson(method: String, url: String, body: String?, userAgent: String): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 10000
    connection.readTimeout = 15000
    connection.setRequestProperty("User-Agent", userAgent)
    connection.setRequestProperty("Cache-Control", "no-store")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    // For some failures the error stream is null, so the input stream is tried instead, and that
    // stream throws for error codes.
    val stream = if (connection.responseCode in 200..299) connection.inputStream else {
        connection.errorStream ?: connection.inputStream
    }
    val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    if (connection.responseCode !in 200..299) {
        val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "HTTP ${connection.responseCode}"
        throw IllegalStateException(error)
    }
    return JSONObject(text.ifBlank { "{}" })
}
