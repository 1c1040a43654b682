// Stand-in for the org.webrtc SDK (its native libraries cannot load here): just the members that
// WebRtcPreviewPublisher calls. Offers are SDP text made from the added track, ICE gathering
// completes on setLocalDescription, an answer connects, close() reports CLOSED.
package org.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class DataChannel
class IceCandidate
class MediaStream
class RtpReceiver
class MediaConstraints
class SoftwareVideoEncoderFactory
class SoftwareVideoDecoderFactory

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(message: String)
    fun onSetFailure(message: String)
}

class JavaI420Buffer private constructor(val width: Int, val height: Int) {
    val strideY = width
    val strideU = (width + 1) / 2
    val strideV = strideU
    val dataY: ByteBuffer = ByteBuffer.allocateDirect(strideY * height)
    val dataU: ByteBuffer = ByteBuffer.allocateDirect(strideU * ((height + 1) / 2))
    val dataV: ByteBuffer = ByteBuffer.allocateDirect(strideV * ((height + 1) / 2))

    /**
     * Frees nothing; the org.webrtc buffer is reference-counted and releases its memory when the
     * count reaches zero.
     */
    fun release() = Unit

    companion object {
        @JvmStatic fun allocate(width: Int, height: Int) = JavaI420Buffer(width, height)
    }
}

class VideoFrame(val buffer: JavaI420Buffer, val rotation: Int, val timestampNs: Long) {
    fun release() = buffer.release()
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoSource {
    private var started = false
    val capturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { started = success }
        override fun onCapturerStopped() { started = false }
        override fun onFrameCaptured(frame: VideoFrame) { if (started) framesCaptured.incrementAndGet() }
    }

    fun dispose() = Unit

    companion object {
        /** Frames given to every video source of this process. */
        val framesCaptured = AtomicInteger()
    }
}

class VideoTrack(val id: String) {
    fun dispose() = Unit
}

class PeerConnection(private val observer: Observer) {
    enum class BundlePolicy { BALANCED, MAXBUNDLE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    private val tracks = mutableListOf<String>()
    private var gathering = IceGatheringState.NEW
    var localDescription: SessionDescription? = null
        private set

    fun addTrack(track: VideoTrack, streamIds: List<String>) {
        tracks += streamIds.joinToString(" ") { "a=msid:$it ${track.id}\r\n" }
    }

    /**
     * Calls the observer at once on the caller's thread, where org.webrtc answers later on its
     * signaling thread.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (tracks.isEmpty()) return sdpObserver.onCreateFailure("Sem faixas")
        val media = tracks.joinToString("") { "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n$it" }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 0 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n$media"))
    }

    /**
     * Makes no onSignalingChange or onIceCandidate calls, and gathering ends before this returns;
     * org.webrtc reports HAVE_LOCAL_OFFER and each candidate as gathering goes on.
     */
    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        localDescription = description
        sdpObserver.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        localDescription = SessionDescription(description.type, description.description + "a=candidate:1 1 UDP 1 127.0.0.1 9 typ host\r\n")
        gathering = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(gathering)
    }

    /**
     * Reports CONNECTED at once, with no CHECKING state and no signaling change; org.webrtc checks
     * ICE first and signals STABLE.
     */
    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        if (!description.description.startsWith("v=0")) return sdpObserver.onSetFailure("SDP inválido")
        sdpObserver.onSetSuccess()
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    fun iceGatheringState() = gathering

    /**
     * Only the ICE state is reported; the close of org.webrtc also reports signaling CLOSED.
     */
    fun close() = observer.onIceConnectionChange(IceConnectionState.CLOSED)

    fun dispose() = Unit
}

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: SoftwareVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: SoftwareVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    /**
     * Never returns null and ignores the configuration; org.webrtc returns null when the
     * connection cannot be created.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun dispose() = Unit

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
