/*
 * Wraps one WebRTC peer connection for an audio call or an audio-and-video call. Construction
 * initializes the process-wide factory once, builds a unified-plan connection with a single STUN
 * server and adds a microphone track, plus a camera track when video is on. Suspend functions turn
 * SdpObserver callbacks into coroutine results: an offerer calls createOffer then setRemoteAnswer,
 * and an answerer calls createAnswer. The WhatsApp variants also wait for ICE gathering to finish.
 * Remote candidates are queued under a lock until the remote description is set. ICE state changes
 * become short status strings, and remote video tracks are sent to the remote renderer.
 */
package com.midatec.app.service

import android.content.Context
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Holds one call: the factory, peer connection, audio track and optional camera track. close()
 * releases them all. Construction throws if video is requested without an EGL context, a local
 * renderer or a camera.
 * What it had made by then is released first.
 */
class WebRtcCallClient(
    context: Context,
    private val videoEnabled: Boolean,
    eglContext: EglBase.Context?,
    private val localRenderer: SurfaceViewRenderer?,
    private val remoteRenderer: SurfaceViewRenderer?,
    private val onLocalIceCandidate: (IceCandidate) -> Unit,
    private val onCallStatus: (String) -> Unit
) {
    private val appContext = context.applicationContext
    /**
     * Remote candidates that arrive before any remote description exists. This object's monitor
     * also guards remoteDescriptionSet, so the check and the drain cannot interleave.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    private val factory: PeerConnectionFactory
    private val peerConnection: PeerConnection
    private val audioSource: AudioSource
    private val audioTrack: AudioTrack
    /**
     * These four stay null for audio-only calls and are assigned together at the end of
     * startCamera.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Set to true once, inside the success callback of setRemoteDescription, and never reset.
     */
    private var remoteDescriptionSet = false
    /**
     * Makes close() idempotent, so the init failure path and a later caller can both call it.
     */
    private var closed = false

    init {
        // PeerConnectionFactory.initialize must run before any factory is built; the companion
        // does it once per process.
        initializeFactory(appContext)
        val factoryBuilder = PeerConnectionFactory.builder()
        // Only video calls get the codec factories tied to the EGL context; an audio-only call
        // builds with the defaults.
        if (videoEnabled) {
            val context = requireNotNull(eglContext) { "Video calls require an EGL context." }
            factoryBuilder
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(context, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(context))
        }
        factory = factoryBuilder.createPeerConnectionFactory()

        // Only STUN is configured, with no TURN relay. Unified plan means each addTrack creates
        // its own transceiver.
        val rtcConfiguration = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        // createPeerConnection returns null on failure, which checkNotNull turns into an
        // IllegalStateException.
        peerConnection = checkNotNull(
            factory.createPeerConnection(rtcConfiguration, createPeerObserver())
        ) { "Unable to create a WebRTC peer connection." }

        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("midatec-audio", audioSource).apply { setEnabled(true) }
        // Audio and camera tracks share one stream id, so the far end can group them.
        peerConnection.addTrack(audioTrack, listOf("midatec-stream"))

        if (videoEnabled) {
            val context = requireNotNull(eglContext) { "Video calls require an EGL context." }
            // A camera that can't start leaves no caller holding this client, so it is released here.
            try {
                startCamera(context)
            } catch (error: Exception) {
                close()
                throw error
            }
        }
    }

    /**
     * Creates the offer, applies it locally, then returns its SDP text. Local candidates then
     * trickle out through onLocalIceCandidate.
     */
    suspend fun createOffer(): String {
        val offer = createSessionDescription { observer ->
            peerConnection.createOffer(observer, MediaConstraints())
        }
        setLocalDescription(offer)
        return offer.description
    }

    /**
     * The remote offer must be applied before createAnswer can run. Applying it also flushes any
     * queued remote candidates.
     */
    suspend fun createAnswer(offerSdp: String): String {
        setRemoteDescription(SessionDescription.Type.OFFER, offerSdp)
        val answer = createSessionDescription { observer ->
            peerConnection.createAnswer(observer, MediaConstraints())
        }
        setLocalDescription(answer)
        return answer.description
    }

    /**
     * For signaling without trickle ICE. The code waits until gathering completes, then reads
     * localDescription instead of the freshly created offer, because the current local description
     * includes the gathered candidates. Gathering longer than 15 seconds throws
     * TimeoutCancellationException.
     */
    suspend fun createWhatsAppOffer(): String {
        createOffer()
        awaitIceGathering()
        return peerConnection.localDescription?.description
            ?: throw IllegalStateException("The WhatsApp call offer was not created.")
    }

    /**
     * The answering counterpart of createWhatsAppOffer, with the same wait and the same timeout.
     */
    suspend fun createWhatsAppAnswer(offerSdp: String): String {
        createAnswer(offerSdp)
        awaitIceGathering()
        return peerConnection.localDescription?.description
            ?: throw IllegalStateException("The WhatsApp call answer was not created.")
    }

    /**
     * Used by the offering side to finish the exchange; its success also drains queued candidates.
     */
    suspend fun setRemoteAnswer(answerSdp: String) {
        setRemoteDescription(SessionDescription.Type.ANSWER, answerSdp)
    }

    fun addRemoteIceCandidate(candidate: IceCandidate) {
        // Candidates arriving before the remote description are queued until it is set.
        // The lock is the one the queue is drained under, on WebRTC's signaling thread.
        synchronized(pendingIceCandidates) {
            // Example: two candidates that arrive before the answer go into the list. A third that
            // arrives after onSetSuccess goes straight to the peer connection.
            if (remoteDescriptionSet) peerConnection.addIceCandidate(candidate) else pendingIceCandidates += candidate
        }
    }

    fun setAudioEnabled(enabled: Boolean) {
        audioTrack.setEnabled(enabled)
    }

    /**
     * Does nothing on an audio-only call, where videoTrack is null.
     */
    fun setVideoEnabled(enabled: Boolean) {
        videoTrack?.setEnabled(enabled)
    }

    /**
     * Releases in dependency order: capture stops before its track and source go, the helper goes
     * after the source, the connection is closed before it is disposed, and the factory goes last
     * because everything else came from it.
     */
    fun close() {
        if (closed) return
        closed = true
        videoCapturer?.let {
            try {
                it.stopCapture()
            } catch (error: InterruptedException) {
                // stopCapture can block and be interrupted. Restoring the flag keeps the interrupt
                // visible to the caller, and disposal still continues.
                Thread.currentThread().interrupt()
                Log.w("WebRtcCallClient", "Interrupted while stopping camera capture", error)
            }
            it.dispose()
        }
        videoTrack?.dispose()
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()
        audioTrack.dispose()
        audioSource.dispose()
        peerConnection.close()
        peerConnection.dispose()
        factory.dispose()
    }

    private fun startCamera(eglContext: EglBase.Context) {
        // The preview renderer is checked before any camera is opened.
        val renderer = checkNotNull(localRenderer) { "The local video preview is not ready." }
        val enumerator = Camera2Enumerator(appContext)
        // The first front-facing camera wins. Otherwise the first camera of any kind is used, and
        // having no camera throws.
        val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("No camera is available for a video call.")
        val capturer = checkNotNull(enumerator.createCapturer(cameraName, null)) {
            "Unable to open the camera for a video call."
        }
        // The helper creates its own thread, under this name, with the shared EGL context, and
        // camera frames arrive there.
        val helper = checkNotNull(SurfaceTextureHelper.create("MidaTecCameraCapture", eglContext)) {
            "Unable to initialize the video camera."
        }
        val source = factory.createVideoSource(capturer.isScreencast)
        capturer.initialize(helper, appContext, source.capturerObserver)
        // Asks for 640x480 at 24 fps; the camera may choose a nearby supported format.
        capturer.startCapture(640, 480, 24)

        val track = factory.createVideoTrack("midatec-video", source).apply {
            setEnabled(true)
            addSink(renderer)
        }
        peerConnection.addTrack(track, listOf("midatec-stream"))
        // Fields are assigned only after every step has succeeded.
        videoCapturer = capturer
        videoSource = source
        videoTrack = track
        surfaceTextureHelper = helper
    }

    /**
     * Adapts the callback API to a coroutine, using only the create callbacks. The isActive checks
     * stop a second resume, or a resume after cancellation. Cancelling the coroutine does not stop
     * the native operation.
     */
    private suspend fun createSessionDescription(
        create: (SdpObserver) -> Unit
    ): SessionDescription = suspendCancellableCoroutine { continuation ->
        create(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                if (continuation.isActive) continuation.resume(description)
            }

            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }

            override fun onSetFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }
        })
    }

    /**
     * Completes when the local description has been applied, and fails with the native error text.
     */
    private suspend fun setLocalDescription(description: SessionDescription) = suspendCancellableCoroutine<Unit> { continuation ->
        peerConnection.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = Unit
            override fun onSetSuccess() {
                if (continuation.isActive) continuation.resume(Unit)
            }

            override fun onCreateFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }

            override fun onSetFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }
        }, description)
    }

    private suspend fun setRemoteDescription(type: SessionDescription.Type, sdp: String) = suspendCancellableCoroutine<Unit> { continuation ->
        peerConnection.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = Unit
            // The queue is drained before the coroutine resumes, so every queued candidate has
            // been added by the time the caller continues.
            override fun onSetSuccess() {
                // This is the same lock that addRemoteIceCandidate takes. Because of it, no
                // candidate can join the queue after the drain and be left there.
                synchronized(pendingIceCandidates) {
                    remoteDescriptionSet = true
                    pendingIceCandidates.forEach(peerConnection::addIceCandidate)
                    pendingIceCandidates.clear()
                }
                if (continuation.isActive) continuation.resume(Unit)
            }

            override fun onCreateFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }

            override fun onSetFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }
        }, SessionDescription(type, sdp))
    }

    /**
     * Polls every 50 ms for at most 15,000 ms, which is about 300 checks. A timeout throws
     * TimeoutCancellationException.
     */
    private suspend fun awaitIceGathering() {
        withTimeout(15_000) {
            while (peerConnection.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) {
                delay(50)
            }
        }
    }

    private fun createPeerObserver(): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onSignalingChange(signalingState: PeerConnection.SignalingState) = Unit
        // CONNECTED and COMPLETED map to "connected", DISCONNECTED to "reconnecting", FAILED to
        // "failed" and CLOSED to "ended". Every other state, such as NEW or CHECKING, maps to
        // "connecting". The callback runs on WebRTC's thread, not the main thread.
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            onCallStatus(
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> "connected"
                    PeerConnection.IceConnectionState.DISCONNECTED -> "reconnecting"
                    PeerConnection.IceConnectionState.FAILED -> "failed"
                    PeerConnection.IceConnectionState.CLOSED -> "ended"
                    else -> "connecting"
                }
            )
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        // Each local candidate goes to the caller's signaling. The WhatsApp methods return SDP
        // that already contains the candidates.
        override fun onIceCandidate(candidate: IceCandidate) = onLocalIceCandidate(candidate)
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        // Remote video is attached through whichever of the stream or track callbacks fires. Here
        // only the first video track of the stream gets the renderer.
        override fun onAddStream(stream: MediaStream) {
            val renderer = remoteRenderer ?: return
            stream.videoTracks.firstOrNull()?.addSink(renderer)
        }

        override fun onRemoveStream(stream: MediaStream) {
            val renderer = remoteRenderer ?: return
            stream.videoTracks.forEach { it.removeSink(renderer) }
        }

        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            val renderer = remoteRenderer ?: return
            (receiver.track() as? VideoTrack)?.addSink(renderer)
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val renderer = remoteRenderer ?: return
            (transceiver.receiver.track() as? VideoTrack)?.addSink(renderer)
        }
    }

    /**
     * A volatile flag with double-checked locking keeps initialization to once per process,
     * however many clients are built. It is never reset.
     */
    private companion object {
        @Volatile private var factoryInitialized = false

        fun initializeFactory(context: Context) {
            if (factoryInitialized) return
            synchronized(this) {
                if (!factoryInitialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions()
                    )
                    factoryInitialized = true
                }
            }
        }
    }
}
