// Stand-in for the org.webrtc Android library (no served build runs here): the members the app
// calls, with no media engine. It writes SDP text from the tracks that were added, answers an offer
// with matching m-lines, gathers one host candidate, and reports the ICE states once both the
// local and the remote description are set.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.AttributeSet
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicLong

interface VideoSink

interface CapturerObserver

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

open class MediaSource {
    fun dispose() = Unit
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

abstract class MediaStreamTrack(private val trackKind: String) {
    private var enabled = true

    fun kind(): String = trackKind
    /**
     * Always returns true, unlike the real track, which returns the native call's result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() = Unit
}

class AudioTrack(id: String) : MediaStreamTrack("audio")

class VideoTrack(id: String) : MediaStreamTrack("video") {
    private val sinks = mutableListOf<VideoSink>()
    /**
     * Sinks are only kept in a list and never receive frames, unlike the real track, which feeds
     * each added sink.
     */
    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

class MediaStream {
    val videoTracks = mutableListOf<VideoTrack>()
}

class RtpReceiver(private val receivedTrack: MediaStreamTrack) {
    fun track(): MediaStreamTrack = receivedTrack
}

class RtpTransceiver(val receiver: RtpReceiver)

class DataChannel

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
            override fun release() = Unit
        }
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    /**
     * These do nothing, while the real renderer sets up EGL drawing on its surface.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) = Unit
    fun setMirror(mirror: Boolean) = Unit
    fun release() = Unit
}

interface CameraVideoCapturer {
    val isScreencast: Boolean
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

/** Lists the device's cameras through Android's CameraManager; capture itself is a no-op. */
class Camera2Enumerator(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String>
        get() = manager.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(deviceName: String, eventsHandler: Any?): CameraVideoCapturer? =
        if (deviceName in deviceNames) object : CameraVideoCapturer {
            override val isScreencast = false
            override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) = Unit
            override fun startCapture(width: Int, height: Int, framerate: Int) = Unit
            override fun stopCapture() = Unit
            override fun dispose() = Unit
        } else null
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration and its ICE servers are ignored, unlike the real factory, which uses them.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    class IceServer private constructor() {
        class Builder internal constructor() {
            fun createIceServer() = IceServer()
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder()
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(signalingState: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    private val localTracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var gathering = IceGatheringState.NEW
    private var connection = IceConnectionState.NEW
    private var closed = false

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): Boolean {
        localTracks += track
        return true
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (localTracks.isEmpty()) return observer.onCreateFailure("No tracks were added to the connection.")
        // Observer callbacks run synchronously on the caller's thread, unlike the real library,
        // which reports from its signaling thread.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(localTracks.map { it.kind() })))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            return observer.onCreateFailure("An answer needs a remote offer.")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(offer.description))))
    }

    /**
     * Any description is accepted without parsing, and onSignalingChange is never sent. The real
     * connection validates the SDP and reports signaling states.
     */
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("The connection is closed.")
        localDescription = description
        observer.onSetSuccess()
        gather()
        connectWhenReady()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("The connection is closed.")
        val kinds = mediaKinds(description.description)
        if (kinds.isEmpty()) return observer.onSetFailure("The remote description has no media section.")
        val local = localDescription
        if (description.type != SessionDescription.Type.OFFER && local != null && mediaKinds(local.description) != kinds) {
            return observer.onSetFailure("The answer's media sections do not match the offer.")
        }
        remoteDescription = description
        observer.onSetSuccess()
        kinds.forEachIndexed { index, kind ->
            val track: MediaStreamTrack = if (kind == "video") VideoTrack("remote-video-$index") else AudioTrack("remote-audio-$index")
            this.observer.onTrack(RtpTransceiver(RtpReceiver(track)))
        }
        connectWhenReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) return false
        remoteCandidates += candidate
        return true
    }

    fun iceGatheringState(): IceGatheringState = gathering

    fun close() {
        if (closed) return
        closed = true
        changeConnection(IceConnectionState.CLOSED)
    }

    fun dispose() = Unit

    private fun gather() {
        if (gathering != IceGatheringState.NEW) return
        gathering = IceGatheringState.GATHERING
        observer.onIceGatheringChange(gathering)
        // Produces one loopback host candidate at once, while the real connection gathers
        // asynchronously from network interfaces.
        val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + sessionIds.incrementAndGet() % 1000} typ host")
        localDescription = localDescription?.let { SessionDescription(it.type, it.description + "a=" + candidate.sdp + "\r\n") }
        observer.onIceCandidate(candidate)
        gathering = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(gathering)
    }

    private fun connectWhenReady() {
        // Connects as soon as both descriptions exist, with no remote candidate or connectivity
        // check, unlike real ICE.
        if (localDescription == null || remoteDescription == null || connection != IceConnectionState.NEW) return
        changeConnection(IceConnectionState.CHECKING)
        changeConnection(IceConnectionState.CONNECTED)
    }

    private fun changeConnection(state: IceConnectionState) {
        connection = state
        observer.onIceConnectionChange(state)
    }

    private companion object {
        val sessionIds = AtomicLong(1000)

        fun mediaKinds(sdp: String): List<String> =
            sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }

        fun sdp(kinds: List<String>): String = buildString {
            append("v=0\r\no=- ${sessionIds.incrementAndGet()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
            kinds.forEachIndexed { index, kind ->
                val codec = if (kind == "video") "96 VP8/90000" else "111 opus/48000/2"
                append("m=$kind 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\n")
                append("c=IN IP4 0.0.0.0\r\na=mid:$index\r\na=sendrecv\r\na=rtpmap:$codec\r\n")
            }
        }
    }
}
