// Stand-in for Google's WebRTC Android library, a native media engine that cannot load here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public final List<IceServer> iceServers;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public SessionDescription localDescription;
    public SessionDescription remoteDescription;
    public boolean closed;
    private final Observer observer;
    private MediaStream localStream;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The description is built at once on the calling thread from a fixed template, while
        // WebRTC reports it asynchronously.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, createSdp(constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, createSdp(constraints)));
    }

    /**
     * An audio section, and a video section when video is sent or asked for
     */
    private String createSdp(MediaConstraints constraints) {
        boolean video = localStream != null && !localStream.videoTracks.isEmpty();
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            video |= pair.getKey().equals("OfferToReceiveVideo") && pair.getValue().equals("true");
        }
        String sdp = "v=0\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n";
        return video ? sdp + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n" : sdp;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        String[] sections = sdp.description.split("\r\nm=");
        for (int index = 1; index < sections.length; index++) {
            // One loopback host candidate per media section is reported at once, where WebRTC
            // gathers candidates asynchronously and also reports gathering state changes.
            observer.onIceCandidate(new IceCandidate(String.valueOf(index - 1), index - 1,
                    "candidate:" + index + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        MediaStream remoteStream = new MediaStream();
        remoteStream.addTrack(new AudioTrack());
        if (sdp.description.contains("\r\nm=video")) {
            remoteStream.addTrack(new VideoTrack());
        }
        observer.onAddStream(remoteStream);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are only stored, so this never returns false, while WebRTC refuses a
        // candidate that comes before a remote description.
        return remoteCandidates.add(candidate);
    }

    public boolean addStream(MediaStream stream) {
        localStream = stream;
        return true;
    }

    public void close() {
        // Closing only sets the flag, with no observer callback, unlike WebRTC.
        closed = true;
    }
}
