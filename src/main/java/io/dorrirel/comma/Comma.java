/*
 * Comma is a singleton client for audio and video calls that uses a SignalR hub for signaling and
 * WebRTC for media. The Builder creates the shared instance, fills in account and capture
 * settings, and `build()` starts the hub. When the hub starts, the client logs in with credentials
 * stored in DevicePrefs, or registers and stores the returned credentials, and then installs the
 * handlers for incoming calls, ICE candidates and call end. A caller goes through `requestCall`,
 * the CALL_ANSWERED handler and `createOffer`; a callee goes through `answerCall`, the
 * RECEIVED_SDP handler and an answer. Connection events go to ConnectionListeners and call events
 * go to the current CallListener, which `releaseResources` replaces when a call is torn down.
 */
package io.dorrirel.comma;

import signaling.InboundMessageType;
import signaling.OutboundMessageType;
import signaling.SdpObserverAdapter;
import signaling.storage.DevicePrefs;

import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;

import io.dorrirel.comma.api.requests.AnswerCallRequest;
import io.dorrirel.comma.api.requests.CallRequest;
import io.dorrirel.comma.api.requests.EmptyRequest;
import io.dorrirel.comma.api.requests.LoginRequest;
import io.dorrirel.comma.api.requests.RegisterRequest;
import io.dorrirel.comma.api.requests.SendIceCandidateRequest;
import io.dorrirel.comma.api.requests.SendSdpRequest;
import io.dorrirel.comma.api.responses.BaseResponse;
import io.dorrirel.comma.api.responses.CommaPush;
import io.dorrirel.comma.api.responses.LoginResponse;
import io.dorrirel.comma.api.responses.OnCallAnsweredResponse;
import io.dorrirel.comma.api.responses.OnIncomingCallResponse;
import io.dorrirel.comma.api.responses.OnReceiveIceCandidateResponse;
import io.dorrirel.comma.api.responses.OnReceiveSdpResponse;
import io.dorrirel.comma.api.responses.RegisterResponse;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.Nullable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Each method reads and mutates the per-call WebRTC fields below, so only one call's media can
 * exist at a time; a new call overwrites the previous call's references.
 */
public class Comma {

    /**
     * Set only by the public Builder constructor. `getInstance()` returns null until a Builder has
     * been created, and each new Builder replaces the previous instance.
     */
    private static Comma instance;

    /**
     * Used for DevicePrefs, WebRTC initialization, the renderers, camera enumeration and the audio
     * service.
     */
    private Context context;

    /**
     * Null until `build()` calls `connectHub`. All outbound invokes and inbound handlers go
     * through it, including those in the peer-connection observer callbacks.
     */
    private HubConnection hubConnection;

    /**
     * Width, height and frame rate are passed to `startCapture`. HD is used unless
     * `setCaptureConfig` replaces it before the call starts.
     */
    private CaptureConfig captureConfig = CaptureConfig.HD;

    /**
     * WebRTC general
     */
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Filled from a successful login response. `addConnectionListener` replays it once to the
     * listener being added and then clears it.
     */
    private LoginResponse.Data.PendingCall pendingCall = null;
    /**
     * Created in `initSignaling`, so it stays null until login or registration succeeds. The ICE
     * candidate send and receive paths both depend on it.
     */
    private Gson gson;

    /**
     * User general
     */
    private Integer organizationId = null;
    /**
     * These fields, together with `organizationId`, `accountType` and `accountName`, come from
     * `librarySideAuth` and are only sent in the RegisterRequest. `deviceName` is also sent with
     * the LoginRequest.
     */
    private String organizationName = null;
    private Integer platformId = null;
    private Integer accountType = null;
    private String accountName = null;
    private String deviceName = null;
    /**
     * Set by `auth`, which also writes the same values to DevicePrefs. `connectHub` reads the
     * credentials from DevicePrefs, not from these fields.
     */
    private String login = null;
    private String password = null;

    /**
     * Call events
     */
    private CallListener callListener = new CallListener();

    /**
     * WebRTC Core
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Created for each call by `createPeerConnection`. The candidate and SDP handlers, the
     * observer and the static accessors all read it.
     */
    private PeerConnection peerConnection;
    /**
     * Shared GL context for the codec factories, both renderers and the SurfaceTextureHelper. For
     * that reason `releaseResources` releases it last.
     */
    private EglBase eglBase;
    /**
     * Holds the local audio track and, for video calls that have a camera, the local video track.
     * The mute and video toggles iterate over it, so it must exist before they are called.
     */
    private MediaStream localMediaStream;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    /**
     * Both renderers are created only for video calls. The attach methods place them into the
     * application's views.
     */
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    private Comma() {
    }

    /**
     * Stores the context exactly as the Builder received it.
     */
    private Comma(Context context) {
        this.context = context;
    }

    /**
     * Returns whichever instance the most recent Builder created.
     */
    public static Comma getInstance() {
        return instance;
    }

    /**
     * Get CallPush. Use this to assemble CallPush object from push payload
     *
     * @param push {@link Map} with push payload. Needs to include raw "WebRtcSdkPush" field
     * @return {@link CommaPush} object. May be null if no "WebRtcSdkPush" is present
     */
    @Nullable
    public static CommaPush getCallPush(final Map<String, String> push) {
        final CommaPush callPush;

        // Any exception, such as a null map or malformed JSON, yields null. A missing key passes
        // null to Gson's `fromJson`, which returns null without throwing.
        try {
            // Builds a local Gson because this method is static and the instance `gson` only
            // exists after signaling has started.
            final Gson gson = new GsonBuilder().create();
            callPush = gson.fromJson(push.get("WebRtcSdkPush"), CommaPush.class);
        } catch (Exception e) {
            return null;
        }

        return callPush;
    }

    private void requestCall(final Integer calleeId, final Integer callType) {
        // These notifications go to whatever CallListener `callAudio` or `callVideo` just
        // installed.
        callListener.onLog("Calling to ID = " + calleeId);
        callListener.onConnecting();

        final boolean isVideoCall;
        // Only callType 2 means video; any other value, such as 1 from `callAudio`, gives an
        // audio-only call. A null Integer would throw NullPointerException when unboxed here.
        if (callType == 2) {
            isVideoCall = true;
        } else {
            isVideoCall = false;
        }
        // Local media and the peer connection are built before the server is asked to ring the
        // callee, so an offer can be created as soon as CALL_ANSWERED arrives.
        initPeerConnectionFactory(isVideoCall);
        // There is no `observeOn` here, so unlike login, these callbacks are not moved to the main
        // thread before touching the listener.
        hubConnection.invoke(BaseResponse.class, OutboundMessageType.REQUEST_CALL.getValue(), new CallRequest(calleeId, callType))
                .subscribeOn(Schedulers.io())
                .subscribe(baseResponse -> {
                    callListener.onLog(OutboundMessageType.REQUEST_CALL.getValue() + " isSuccessful? = " + baseResponse.isSuccessful);
                    if (baseResponse.isSuccessful) {
                        // The answer handler is installed only after the server accepts the
                        // request, and `callType` is carried through so that the offer asks for
                        // video when the type is 2.
                        registerCallAnsweredHandler(callType);
                    } else {
                        callListener.onDisconnected();
                        callListener.onError(OutboundMessageType.REQUEST_CALL.getValue() + " error = " + baseResponse.error);
                        callListener.onLog(OutboundMessageType.REQUEST_CALL.getValue() + " error = " + baseResponse.error);
                        // A refused request tears down what `initPeerConnectionFactory` built and
                        // swaps in a fresh CallListener.
                        releaseResources();
                    }
                }, throwable -> {
                    callListener.onDisconnected();
                    callListener.onError(OutboundMessageType.REQUEST_CALL.getValue() + " error = " + throwable.getLocalizedMessage());
                    callListener.onLog(OutboundMessageType.REQUEST_CALL.getValue() + " error = " + throwable.getLocalizedMessage());
                    releaseResources();
                });
    }

    private void connectHub() {
        // The hub URL can be overridden with the `comma.hubUrl` system property; otherwise the
        // built-in default is used.
        hubConnection = HubConnectionBuilder.create(System.getProperty("comma.hubUrl", "https://signaling.example/SignalingHub")).build();
        // `start()` completes asynchronously. Its success callback chooses between login and
        // registration depending on whether DevicePrefs reports the device as registered.
        hubConnection.start().subscribe(() -> {
            if (DevicePrefs.getInstance(context).isRegistered()) {
                //Login
                final String deviceId = DevicePrefs.getInstance(context).getDeviceId();
                final String deviceSecret = DevicePrefs.getInstance(context).getDeviceSecret();
                // Login sends the stored device id and secret along with the `deviceName` from the
                // Builder. Results are delivered on the main thread.
                hubConnection.invoke(LoginResponse.class, OutboundMessageType.LOGIN.getValue(), new LoginRequest(deviceId, deviceSecret, deviceName))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(loginResponse -> {
                            if (loginResponse.isSuccessful) {
                                notifyStarted();
                                if (loginResponse.data.pendingCall != null) {
                                    //There is pending call to Device. We need to keep its data in order to create notification to user later
                                    pendingCall = loginResponse.data.pendingCall;
                                    // Current listeners are told at once. The stored copy lets a
                                    // listener added later through `addConnectionListener` receive
                                    // the same pending call once. Type 2 maps to video, as
                                    // elsewhere.
                                    notifyIncomingCall(loginResponse.data.pendingCall.localCallerId, loginResponse.data.pendingCall.callerName, loginResponse.data.pendingCall.callType == 2);
                                }
                                log(OutboundMessageType.LOGIN.getValue() + " success with USER ID = " + loginResponse.data.localUserId);
                                // Inbound handlers and `gson` are set up only after authentication
                                // succeeds, so no call events are handled on a hub that failed
                                // login.
                                initSignaling();
                            } else {
                                //Handle error notification to client
                                hubConnection.stop().subscribe();
                                // On refusal or transport error, the hub is stopped, and listeners
                                // get stopped, then the error, then a log line, in that order.
                                notifyStopped();
                                notifyError(OutboundMessageType.LOGIN.getValue() + " error = " + loginResponse.error);
                                log(OutboundMessageType.LOGIN.getValue() + " error = " + loginResponse.error);
                            }
                        }, throwable -> {
                            //Handle error notification to client
                            hubConnection.stop().subscribe();
                            notifyStopped();
                            notifyError(OutboundMessageType.LOGIN.getValue() + " error = " + throwable.getLocalizedMessage());
                            log(OutboundMessageType.LOGIN.getValue() + " error = " + throwable.getLocalizedMessage());
                        });
            } else {
                //Register
                hubConnection.invoke(RegisterResponse.class, OutboundMessageType.REGISTER.getValue(), new RegisterRequest(accountType, accountName, organizationId, organizationName, 1, platformId, deviceName))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(registerResponse -> {
                            if (registerResponse.isSuccessful) {
                                notifyStarted();
                                log(OutboundMessageType.REGISTER.getValue() + " success with DEVICE ID = " + registerResponse.data.deviceId);
                                // The returned id and secret are written to the same DevicePrefs
                                // keys that the login branch reads.
                                DevicePrefs.getInstance(context).setDeviceId(registerResponse.data.deviceId);
                                DevicePrefs.getInstance(context).setDeviceSecret(registerResponse.data.deviceSecret);
                                initSignaling();
                            } else {
                                hubConnection.stop().subscribe();
                                notifyStopped();
                                notifyError(OutboundMessageType.REGISTER.getValue() + " error = " + registerResponse.error);
                                log(OutboundMessageType.REGISTER.getValue() + " error = " + registerResponse.error);
                            }
                        }, throwable -> {
                            hubConnection.stop().subscribe();
                            notifyStopped();
                            notifyError(OutboundMessageType.REGISTER.getValue() + " error = " + throwable.getLocalizedMessage());
                            log(OutboundMessageType.REGISTER.getValue() + " error = " + throwable.getLocalizedMessage());
                        });
            }
        }, throwable -> {
            // Failure to start the hub itself skips login and registration; listeners only get
            // stopped, the error and a log line.
            notifyStopped();
            notifyError("HubConnection start error = " + throwable.getLocalizedMessage());
            log("HubConnection start = " + throwable.getLocalizedMessage());
        });
    }

    /**
     * Only the handlers that live for the whole connection are installed here; CALL_ANSWERED and
     * RECEIVED_SDP handlers are added for each call by the caller and callee paths.
     */
    private void initSignaling() {
        gson = new GsonBuilder().create();
        registerIncomingCallHandler();
        registerCandidateHandler();
        registerCallEndedHandler();
    }

    /**
     * Runs at the start of every outgoing or answered call and builds the full WebRTC stack from
     * scratch. It chains into `createPeerConnection` and then `initLocalMedia`.
     */
    private void initPeerConnectionFactory(final boolean isVideoCall) {
        log("Init PeerConnectionFactory");

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions
                .builder(context)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions();
        // Global initialization is repeated for each call; the field trial enables H.264 High
        // Profile, matching the encoder factory flags below.
        PeerConnectionFactory.initialize(initializationOptions);

        // A new EGL context is created for each call and released in `releaseResources`.
        eglBase = EglBase.create();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Encryption stays enabled and the network monitor is turned off.
        options.disableEncryption = false;
        options.disableNetworkMonitor = true;

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setOptions(options)
                .createPeerConnectionFactory();

        createPeerConnection(isVideoCall);
    }

    private void createPeerConnection(final boolean isVideoCall) {
        log("Init PeerConnection");

        // The TURN server is offered over both UDP and TCP on two ports each, so relaying can
        // still work on networks that block one transport or port.
        PeerConnection.IceServer turn = PeerConnection.IceServer.builder(
                Arrays.asList(
                        "turn:turn.example:443?transport=udp",
                        "turn:turn.example:80?transport=udp",
                        "turn:turn.example:443?transport=tcp",
                        "turn:turn.example:80?transport=tcp")
        ).setUsername("client").setPassword("TURN_PASSWORD").createIceServer();

        // Public STUN servers let each side discover its public address for direct connectivity.
        PeerConnection.IceServer stun = PeerConnection.IceServer.builder(
                Arrays.asList(
                        "stun:stun.l.google.com:19302",
                        "stun:stun1.l.google.com:19302",
                        "stun:stun2.l.google.com:19302",
                        "stun:stun3.l.google.com:19302",
                        "stun:stun4.l.google.com:19302")
        ).createIceServer();

        // TURN is listed before STUN; both entries are handed to the peer connection together.
        List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
        iceServerList.add(turn);
        iceServerList.add(stun);

        // Most callbacks only log; `onIceCandidate` and `onAddStream` are the ones that act.
        PeerConnection.Observer pco = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                log("PeerConnection.Observer onSignalingChange state =" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                log("PeerConnection.Observer onIceConnectionChange state =" + iceConnectionState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                log("PeerConnection.Observer onIceConnectionReceivingChange state =" + receiving);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                log("PeerConnection.Observer onIceGatheringChange state =" + iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                log("PeerConnection.Observer onIceCandidate " + iceCandidate.sdp);
                // Each local candidate is serialized to JSON and sent as soon as it is gathered
                // (trickle ICE). A failed send is only logged and does not end the call.
                hubConnection.invoke(Object.class, OutboundMessageType.SEND_CANDIDATE.getValue(), new SendIceCandidateRequest(gson.toJson(iceCandidate)))
                        .subscribeOn(Schedulers.io())
                        .subscribe(o -> {
                            log(OutboundMessageType.SEND_CANDIDATE.getValue() + " success");
                        }, throwable -> {
                            log(OutboundMessageType.SEND_CANDIDATE.getValue() + " error = " + throwable.getLocalizedMessage());
                        });
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                log("PeerConnection.Observer onIceCandidatesRemoved");
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                log("PeerConnection.Observer onAddStream");

                // Video wins when the stream has a video track and a remote renderer exists. For
                // example, an audio call has no renderer, so even a stream with video falls
                // through to the audio branch and reports `onConnected(false)`. A stream with no
                // tracks reports nothing.
                if (!mediaStream.videoTracks.isEmpty() && remoteRenderer != null) {
                    VideoTrack videoTrack = mediaStream.videoTracks.get(0);
                    videoTrack.addSink(remoteRenderer);
                    callListener.onConnected(true);
                } else if (!mediaStream.audioTracks.isEmpty()) {
                    AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                    audioTrack.setEnabled(true);
                    callListener.onConnected(false);
                }
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                log("PeerConnection.Observer onRemoveStream");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                log("PeerConnection.Observer onDataChannel");
            }

            @Override
            public void onRenegotiationNeeded() {
                log("PeerConnection.Observer onRenegotiationNeeded");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                log("PeerConnection.Observer onAddTrack");

            }
        };

        // The peer connection is created with the ICE server list and the observer above.
        peerConnection = peerConnectionFactory.createPeerConnection(iceServerList, pco);

        // Local media is attached before any offer or answer is created, so the SDP includes the
        // local tracks.
        initLocalMedia(isVideoCall);
    }

    private void initLocalMedia(final boolean isVideoCall) {
        log("Init LocalMediaSources");

        // A single local stream carries both tracks and is added to the peer connection as one
        // unit.
        localMediaStream = peerConnectionFactory.createLocalMediaStream("SRTClocal");
        if (isVideoCall) {
            // Both renderers are mirrored, use hardware scaling, and are kept out of the overlay
            // and top Z-orders.
            localRenderer = new SurfaceViewRenderer(context);
            localRenderer.init(eglBase.getEglBaseContext(), null);
            localRenderer.setMirror(true);
            localRenderer.setEnableHardwareScaler(true);
            localRenderer.setZOrderMediaOverlay(false);
            localRenderer.setZOrderOnTop(false);

            remoteRenderer = new SurfaceViewRenderer(context);
            remoteRenderer.init(eglBase.getEglBaseContext(), null);
            remoteRenderer.setMirror(true);
            remoteRenderer.setEnableHardwareScaler(true);
            remoteRenderer.setZOrderMediaOverlay(false);
            remoteRenderer.setZOrderOnTop(false);

            // Returns null when no camera can be opened. The video call then proceeds with audio
            // only and no local video track.
            videoCapturer = createCameraCapturer();

            if (videoCapturer != null) {
                videoSource = peerConnectionFactory.createVideoSource(false);
                // The texture helper's thread is named after the current thread and shares the EGL
                // context with the renderers.
                surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());

                // The capturer must be initialized with the helper and the source's observer
                // before `startCapture`, or it has nowhere to deliver frames.
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

                videoCapturer.startCapture(captureConfig.getWidth(), captureConfig.getHeight(), captureConfig.getFrameRate());

                videoTrack = peerConnectionFactory.createVideoTrack("SRTClocalV", videoSource);
                // The local preview is fed from the same track that is sent to the peer.
                videoTrack.addSink(localRenderer);

                localMediaStream.addTrack(videoTrack);
            }
        }

        // An audio track is created for every call, whether it is a video or an audio call.
        AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        audioTrack = peerConnectionFactory.createAudioTrack("SRTClocalA", audioSource);

        localMediaStream.addTrack(audioTrack);

        // The whole stream is added through the stream-based `addStream` API.
        peerConnection.addStream(localMediaStream);
    }

    /**
     * The caller side waits for the callee's decision. The handler removes itself on the first
     * event, so each call reacts once and the next call's registration does not stack on top of
     * it.
     */
    private void registerCallAnsweredHandler(final Integer callType) {
        hubConnection.on(
                InboundMessageType.CALL_ANSWERED.getValue(),
                (OnCallAnsweredResponse callAnsweredResponse) -> {
                    callListener.onLog(InboundMessageType.CALL_ANSWERED.getValue() + " event");
                    hubConnection.remove(InboundMessageType.CALL_ANSWERED.getValue());
                    // A null `isAccepted` counts as a rejection and tears the call down.
                    if (callAnsweredResponse.isAccepted != null && callAnsweredResponse.isAccepted) {
                        createOffer(callType);
                    } else {
                        callListener.onDisconnected();
                        releaseResources();
                    }
                }, OnCallAnsweredResponse.class);
    }

    /**
     * Only notifies listeners; no media is created until the application calls `answerCall`. Type
     * 2 maps to the video flag.
     */
    private void registerIncomingCallHandler() {
        hubConnection.on(
                InboundMessageType.RECEIVED_INCOMING_CALL.getValue(),
                (OnIncomingCallResponse incomingCallResponse) -> {
                    log(InboundMessageType.RECEIVED_INCOMING_CALL.getValue() + " from ID = " + incomingCallResponse.incomingCall.localCallerId + " with callType = " + incomingCallResponse.incomingCall.callType);
                    notifyIncomingCall(incomingCallResponse.incomingCall.localCallerId, incomingCallResponse.incomingCall.callerName, incomingCallResponse.incomingCall.callType == 2);
                }, OnIncomingCallResponse.class);
    }

    /**
     * Serves both caller and callee. Each remote candidate arrives as JSON, is parsed with the
     * shared `gson` and is added to the current peer connection.
     */
    private void registerCandidateHandler() {
        hubConnection.on(
                InboundMessageType.RECEIVED_CANDIDATE.getValue(),
                (OnReceiveIceCandidateResponse candidateResponse) -> {
                    callListener.onLog(InboundMessageType.RECEIVED_CANDIDATE.getValue() + " value = " + candidateResponse.iceCandidate);
                    IceCandidate iceCandidate = gson.fromJson(candidateResponse.iceCandidate, IceCandidate.class);
                    peerConnection.addIceCandidate(iceCandidate);
                }, OnReceiveIceCandidateResponse.class);
    }

    /**
     * The remote end or the server ended the call. The listener is told before `releaseResources`
     * replaces it, so this is its last event.
     */
    private void registerCallEndedHandler() {
        hubConnection.on(
                InboundMessageType.CALL_ENDED.getValue(),
                (BaseResponse baseResponse) -> {
                    callListener.onDisconnected();
                    callListener.onLog(InboundMessageType.CALL_ENDED.getValue() + " event");
                    releaseResources();
                }, BaseResponse.class);
    }

    /**
     * Audio reception is always requested; video reception is added only for callType 2.
     * OfferObserver receives this instance so it can reach the package-level accessors below.
     */
    private void createOffer(final Integer callType) {
        callListener.onLog("Create Offer Sdp");

        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        if (callType == 2) {
            mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        peerConnection.createOffer(new OfferObserver(this), mc);
    }

    /**
     * Callee side: the incoming SDP is always treated as an OFFER. The handler is removed only
     * after the remote description is set successfully; if setting fails, it stays registered.
     */
    private void registerSdpHandler(final Integer callType) {
        hubConnection.on(
                InboundMessageType.RECEIVED_SDP.getValue(),
                (OnReceiveSdpResponse sdpResponse) -> {
                    callListener.onLog(InboundMessageType.RECEIVED_SDP.getValue() + " remote Sdp = " + sdpResponse.sdp);
                    SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.OFFER, sdpResponse.sdp);
                    peerConnection.setRemoteDescription(new SdpObserverAdapter() {
                        @Override
                        public void onSetSuccess() {
                            super.onSetSuccess();
                            callListener.onLog("Set Remote Description: success");
                            hubConnection.remove(InboundMessageType.RECEIVED_SDP.getValue());
                        }

                        @Override
                        public void onSetFailure(String error) {
                            callListener.onLog("Set Remote Description: failure " + error);
                        }
                    }, remoteSdp);

                    // The answer constraints mirror `createOffer`: audio always, and video when
                    // callType is 2.
                    callListener.onLog("Create answer Sdp");

                    MediaConstraints mc = new MediaConstraints();
                    mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

                    if (callType == 2) {
                        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    }

                    peerConnection.createAnswer(new AnswerObserver(this), mc);
                }, OnReceiveSdpResponse.class);
    }

    /**
     * Only the description text is sent, not the SDP type. A refusal or transport error ends the
     * call and releases resources.
     */
    private void sendSdp(final SessionDescription localSdp) {
        callListener.onLog(OutboundMessageType.SEND_SDP.getValue());
        hubConnection.invoke(BaseResponse.class, OutboundMessageType.SEND_SDP.getValue(), new SendSdpRequest(localSdp.description))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.isSuccessful) {
                        callListener.onLog(OutboundMessageType.SEND_SDP.getValue() + " success");
                    } else {
                        callListener.onDisconnected();
                        callListener.onError(OutboundMessageType.SEND_SDP.getValue() + " error = " + baseResponse.error);
                        callListener.onLog(OutboundMessageType.SEND_SDP.getValue() + " error = " + baseResponse.error);
                        releaseResources();
                    }
                }, throwable -> {
                    callListener.onDisconnected();
                    callListener.onError(OutboundMessageType.SEND_SDP.getValue() + " error = " + throwable.getLocalizedMessage());
                    callListener.onLog(OutboundMessageType.SEND_SDP.getValue() + " error = " + throwable.getLocalizedMessage());
                    releaseResources();
                });
    }

    /**
     * These package-private static accessors give other classes in this package access to the
     * instance's call listener, peer connection, SDP sending and hub.
     */
    static CallListener getCallListener(Comma comma) {
        return comma.callListener;
    }

    static PeerConnection getPeerConnection(Comma comma) {
        return comma.peerConnection;
    }

    static void sendSdp(Comma comma, SessionDescription localSdp) {
        comma.sendSdp(localSdp);
    }

    static HubConnection getHubConnection(Comma comma) {
        return comma.hubConnection;
    }

    /**
     * Camera2 is used when the device supports it, otherwise Camera1 with texture capture. A
     * front-facing camera is preferred, then any camera that opens. Returns null if there are no
     * cameras or none opens.
     */
    private VideoCapturer createCameraCapturer() {
        CameraEnumerator enumerator;
        final boolean isCamera2Supported = isCamera2Supported();

        if (isCamera2Supported) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator(true);
        }
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

            if (videoCapturer != null) {
                return videoCapturer;
            }
        }

        return null;
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context);
    }

    /**
     * Teardown order matters: renderers and the peer connection go first, then capture stops, then
     * the texture helper and factory are disposed, and the EGL context is released last because
     * the others were built on it.
     */
    private void releaseResources() {
        if (localRenderer != null) {
            localRenderer.release();
        }

        if (remoteRenderer != null) {
            remoteRenderer.release();
        }

        if (peerConnection != null) {
            peerConnection.close();
        }

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                log("VideoCapturer stopCapture error = " + e.getLocalizedMessage());
            }
            videoCapturer = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        // From here on, later callbacks go to a new default listener rather than the application's
        // one, until the next call installs another.
        callListener = new CallListener();
    }

    private void notifyStarted() {
        for (ConnectionListener cl : connectionListeners) {
            // `onStarted` is always passed null here.
            cl.onStarted(null);
        }
    }

    private void notifyStopped() {
        for (ConnectionListener cl : connectionListeners) {
            cl.onStopped();
        }
    }

    private void notifyError(final String message) {
        for (ConnectionListener cl : connectionListeners) {
            cl.onError(message);
        }
    }

    private void notifyIncomingCall(final Integer remoteUserId, final String remoteUserName, final Boolean isVideoCall) {
        for (ConnectionListener cl : connectionListeners) {
            // Each listener receives its own IncomingCall object.
            cl.onIncomingCall(new IncomingCall(remoteUserId, remoteUserName, isVideoCall));
        }
    }

    /**
     * Log lines go to the connection listeners, not to the CallListener, which has its own
     * `onLog`.
     */
    private void log(final String msg) {
        for (ConnectionListener cl : connectionListeners) {
            cl.onLog(msg);
        }
    }

    /**
     * Public API
     */

    public static class Builder {

        private Builder() {
        }

        /**
         * Creates the Comma instance, sets application context
         *
         * @param context application context
         */

        public Builder(Context context) {
            // Each Builder replaces the static instance. All Builder methods write straight into
            // that instance rather than into builder-owned state.
            instance = new Comma(context);
        }

        /**
         * Proceed when using API with library-side authorization, sets user's authorization parameters
         *
         * @param organizationId    representative ID of an organization
         * @param organizationName  representative name of an organization
         * @param platformId        ID of Identity service organization item
         * @param accountType       account type
         * @param accountName       account name
         * @param deviceDescription device description
         * @return Comma.Builder
         */

        public Builder librarySideAuth(Integer organizationId, String organizationName, Integer platformId, Integer accountType, String accountName, String deviceDescription) {
            instance.organizationId = organizationId;
            instance.organizationName = organizationName;
            instance.platformId = platformId;
            instance.accountType = accountType;
            instance.accountName = accountName;
            // The device description becomes `deviceName`, which is sent with both registration
            // and login.
            instance.deviceName = deviceDescription;
            return this;
        }

        /**
         * Proceed when using API with internal authorization, sets device's authorization parameters
         *
         * @param deviceOrLogin device login stored in internal storage
         * @param deviceSecret  device secret stored in internal storage
         * @param deviceName    device descr
         * @return Comma.Builder
         */

        public Builder auth(String deviceOrLogin, String deviceSecret, String deviceName) {
            instance.login = deviceOrLogin;
            instance.password = deviceSecret;
            instance.deviceName = deviceName;

            // Writes the credentials into DevicePrefs, the place where `connectHub` reads its
            // login credentials.
            DevicePrefs.getInstance(instance.context).setDeviceId(deviceOrLogin);
            DevicePrefs.getInstance(instance.context).setDeviceSecret(deviceSecret);
            return this;
        }

        /**
         * Use this method to explicitly set local capture config, will use default HD config if ignored
         *
         * @param captureConfig {@link CaptureConfig}
         * @return Comma.Builder
         */

        public Builder setCaptureConfig(CaptureConfig captureConfig) {
            // Takes effect from the next `startCapture`; a capture already running keeps its
            // settings.
            instance.captureConfig = captureConfig;
            return this;
        }

        public Builder addConnectionListener(ConnectionListener connectionListener) {
            // Listeners added here are registered before `build()`, so they see the start result
            // and any pending call from login.
            instance.connectionListeners.add(connectionListener);
            return this;
        }

        /**
         * Use it when all parameters are set, connects with the signaling service
         */

        public void build() {
            // Connecting is asynchronous; success or failure arrives later through the listeners.
            instance.connectHub();
        }
    }

    public void terminate() {
        // Stops only the hub connection and notifies listeners; any call's media is left as it is.
        if (hubConnection != null) {
            hubConnection.stop().subscribe();
        }
        notifyStopped();
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
        // The pending call from login is replayed once, to all registered listeners including the
        // new one, and then cleared.
        if (pendingCall != null) {
            notifyIncomingCall(pendingCall.localCallerId, pendingCall.callerName, pendingCall.callType == 2);
            pendingCall = null;
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    /**
     * Attach local VideoTrack to viewgroup from application UI
     *
     * @param viewGroup layout containing localView
     */

    public <V extends ViewGroup> void attachLocalSourceToContainer(V viewGroup) {
        // `localRenderer` exists only after a video call has been set up, so call this after
        // `callVideo` or a video `answerCall`.
        viewGroup.addView(localRenderer);
    }

    public <V extends ViewGroup> void attachRemoteSourceToContainer(V viewGroup) {
        // Same precondition as the local view: the remote renderer exists only for video calls.
        viewGroup.addView(remoteRenderer);
    }

    public void callAudio(Integer calleeId, CallListener callListener) {
        // The listener must be set before `requestCall`, which reports to it immediately.
        this.callListener = callListener;
        requestCall(calleeId, 1);
    }

    public void callVideo(Integer calleeId, CallListener callListener) {
        this.callListener = callListener;
        requestCall(calleeId, 2);
    }

    /**
     * Media is built before ANSWER_CALL is sent. The SDP handler is registered only after the
     * invoke succeeds. For example, with `isVideoCall` true, `registerSdpHandler(2)` runs and the
     * answer requests video.
     */
    public void answerCall(final boolean isVideoCall, CallListener callListener) {
        this.callListener = callListener;
        callListener.onLog("Answer call");
        initPeerConnectionFactory(isVideoCall);

        hubConnection.invoke(Object.class, OutboundMessageType.ANSWER_CALL.getValue(), new AnswerCallRequest(true))
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    this.callListener.onConnecting();
                    this.callListener.onLog(OutboundMessageType.ANSWER_CALL.getValue() + " answer success");
                    registerSdpHandler(isVideoCall ? 2 : 1);
                }, throwable -> {
                    this.callListener.onDisconnected();
                    this.callListener.onError(OutboundMessageType.ANSWER_CALL.getValue() + " answer error = " + throwable.getLocalizedMessage());
                    this.callListener.onLog(OutboundMessageType.ANSWER_CALL.getValue() + " answer error = " + throwable.getLocalizedMessage());
                    releaseResources();
                });
    }

    /**
     * No WebRTC objects exist for a rejected call, so nothing is released. A server refusal is
     * only logged, while a transport error also notifies listeners.
     */
    public void rejectCall() {
        log("Reject call");

        hubConnection.invoke(BaseResponse.class, OutboundMessageType.ANSWER_CALL.getValue(), new AnswerCallRequest(false))
                .subscribeOn(Schedulers.io())
                .subscribe(baseResponse -> {
                    if (baseResponse.isSuccessful) {
                        log(OutboundMessageType.ANSWER_CALL.getValue() + " reject success");
                    } else {
                        log(OutboundMessageType.ANSWER_CALL.getValue() + " reject error = " + baseResponse.error);
                    }
                }, throwable -> {
                    notifyError(OutboundMessageType.ANSWER_CALL.getValue() + " reject error = " + throwable.getLocalizedMessage());
                    log(OutboundMessageType.ANSWER_CALL.getValue() + " reject error = " + throwable.getLocalizedMessage());
                });
    }

    /**
     * Resources are released on both outcomes. `onDisconnected` runs first, on the application's
     * listener, before `releaseResources` replaces it.
     */
    public void hangUp() {
        callListener.onLog("Hang up");
        hubConnection.invoke(BaseResponse.class, OutboundMessageType.END_CALL.getValue(), new EmptyRequest()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    callListener.onDisconnected();
                    releaseResources();
                    if (baseResponse.isSuccessful) {
                        callListener.onLog(OutboundMessageType.END_CALL.getValue() + " success");
                    } else {
                        callListener.onError(OutboundMessageType.END_CALL.getValue() + " error = " + baseResponse.error);
                    }
                }, throwable -> {
                    callListener.onDisconnected();
                    callListener.onError(OutboundMessageType.END_CALL.getValue() + " error = " + throwable.getLocalizedMessage());
                    callListener.onLog(OutboundMessageType.END_CALL.getValue() + " error = " + throwable.getLocalizedMessage());
                    releaseResources();
                });
    }

    /**
     * A response that is not successful reports an error. Only the error callback clears
     * DevicePrefs and terminates the connection.
     */
    public void deleteDevice() {
        log(OutboundMessageType.DELETE_DEVICE.getValue());
        hubConnection.invoke(BaseResponse.class, OutboundMessageType.DELETE_DEVICE.getValue(), new EmptyRequest()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (!baseResponse.isSuccessful) {
                        notifyError(OutboundMessageType.DELETE_DEVICE.getValue() + " error = " + baseResponse.error);
                        log(OutboundMessageType.DELETE_DEVICE.getValue() + " error = " + baseResponse.error);
                    }
                }, throwable -> {
                    DevicePrefs.getInstance(context).clear();
                    terminate();
                    notifyStopped();
                    log(OutboundMessageType.DELETE_DEVICE.getValue() + " success = " + throwable.getLocalizedMessage());
                });
    }

    /**
     * Disabling a track leaves it in the stream and on the peer connection; `unmute` re-enables
     * the same tracks.
     */
    public void mute() {
        callListener.onLog("Muting Microphone...");
        if (!localMediaStream.audioTracks.isEmpty()) {
            for (AudioTrack track : localMediaStream.audioTracks) {
                track.setEnabled(false);
            }
        }
    }

    public void unmute() {
        callListener.onLog("Unmuting Microphone...");
        if (!localMediaStream.audioTracks.isEmpty()) {
            for (AudioTrack track : localMediaStream.audioTracks) {
                track.setEnabled(true);
            }
        }
    }

    /**
     * Switches the device-wide speakerphone through the system AudioManager rather than through
     * WebRTC.
     */
    public void setSpeakerEnabled(boolean enabled) {
        callListener.onLog("Set speaker enabled? = " + enabled);
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * Re-enables the local video tracks; for a call without a camera, the stream has no video
     * tracks and nothing changes.
     */
    public void playVideo() {
        callListener.onLog("Playing VideoTrack...");
        if (!localMediaStream.videoTracks.isEmpty()) {
            for (VideoTrack track : localMediaStream.videoTracks) {
                track.setEnabled(true);
            }
        }
    }

    /**
     * Pausing only disables the local video tracks; the camera capturer keeps running.
     */
    public void pauseVideo() {
        callListener.onLog("Pausing VideoTrack...");
        if (!localMediaStream.videoTracks.isEmpty()) {
            for (VideoTrack track : localMediaStream.videoTracks) {
                track.setEnabled(false);
            }
        }
    }

    /**
     * Capturers from the Camera1 and Camera2 enumerators are CameraVideoCapturer instances, so the
     * cast holds. The switch result is not observed because the handler is null.
     */
    public void changeCamera() {
        callListener.onLog("Changing camera...");
        if (videoCapturer != null) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }
}
