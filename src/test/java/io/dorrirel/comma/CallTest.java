/*
 * Drives whole calls between two Comma instances on one hub: setup connects both, connectCall has
 * alice call bob and waits until both sides connect, and each test then inspects the stubbed
 * WebRTC objects through reflection on Comma's private fields. Tests cover audio and video calls,
 * rejection, hang-up with and without a reachable hub, in-call controls and a call to an unknown
 * user. Listener events are compared as text lines, and every wait goes through HubTest's await,
 * which idles the main looper so Comma's callbacks can run.
 */
package io.dorrirel.comma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.CameraCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

import signaling.storage.DevicePrefs;

/** Calls between two devices, alice (user id 1) and bob (user id 2), on the hub stand-in */
public class CallTest extends HubTest {

    /**
     * Built in turn in one process; Comma.getInstance() gives the latest one, so each is captured
     * right after it is built.
     */
    private Comma alice;
    private Comma bob;
    /**
     * Bob's connection listener, where his incoming calls appear.
     */
    private Events bobConnection;
    /**
     * Call listeners passed when calling and answering; JUnit makes a new test instance per test,
     * so they start empty each time.
     */
    private final Events aliceCall = new Events();
    private final Events bobCall = new Events();

    @Before
    public void connectBoth() {
        // Two cameras, back "0" and front "1": video calls are expected to open the front one, and
        // changeCamera to move to the back.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Alice connects without register because she needs the HD capture config, so the stale
        // credentials are cleared here instead.
        DevicePrefs.getInstance(context).clear();
        connect(librarySideAuth("alice").setCaptureConfig(CaptureConfig.HD)).await("onStarted");
        alice = Comma.getInstance();
        bobConnection = register("bob");
        // register cleared the shared preferences again, so bob registers as a new device rather
        // than logging in with alice's credentials.
        bob = Comma.getInstance();
    }

    /**
     * Adds a camera to the shadow CameraManager so camera enumeration finds it with the given lens
     * facing.
     */
    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** Alice calls bob, bob answers, and both wait until connected */
    private void connectCall(boolean video) {
        if (video) {
            alice.callVideo(2, aliceCall.call);
        } else {
            alice.callAudio(2, aliceCall.call);
        }
        // Bob's side reports alice's user id 1, her name and whether video was asked, e.g.
        // "onIncomingCall 1 alice true" for a video call.
        bobConnection.await("onIncomingCall 1 alice " + video);
        bob.answerCall(video, bobCall.call);
        // Both sides are awaited because each reports its own connection.
        aliceCall.await("onConnected");
        bobCall.await("onConnected");
    }

    /**
     * Keeps only state changes, in order, e.g. "onConnecting, onConnected false"; every onLog line
     * is dropped.
     */
    private static String calls(Events events) {
        return events.lines.stream().filter(line -> !line.startsWith("onLog")).collect(Collectors.joining(", "));
    }

    @SuppressWarnings("unchecked")
    private static <T> T state(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field inherited from a
        // superclass is not found and throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return (T) field.get(owner);
    }

    @Test
    public void audioCall() {
        connectCall(false);
        // Waits until each side has logged a received candidate for media line "0", so bob's
        // candidate has reached alice before it is counted.
        aliceCall.await("onLog ReceiveCandidateAsync value = {\"sdpMid\":\"0\"");
        bobCall.await("onLog ReceiveCandidateAsync value = {\"sdpMid\":\"0\"");

        assertEquals("onConnecting, onConnected false", calls(aliceCall));
        assertEquals("onConnecting, onConnected false", calls(bobCall));
        assertEquals(1, Comma.getPeerConnection(alice).remoteCandidates.size()); // bob's, none of her own
        // Alice made the offer, so her remote description is bob's answer; each side's remote text
        // must equal the other's local text, showing the SDPs crossed unchanged.
        assertEquals(SessionDescription.Type.ANSWER, Comma.getPeerConnection(alice).remoteDescription.type);
        assertEquals(Comma.getPeerConnection(bob).localDescription.description, Comma.getPeerConnection(alice).remoteDescription.description);
        assertEquals(Comma.getPeerConnection(alice).localDescription.description, Comma.getPeerConnection(bob).remoteDescription.description);
        // An audio call's offer carries no video media section.
        assertFalse(Comma.getPeerConnection(alice).remoteDescription.description.contains("m=video"));
        // Caller and callee word their local-description logs differently; both must log a
        // successful remote description.
        assertTrue(aliceCall.has("onLog SimpleSdpObserver local Sdp set success"));
        assertTrue(aliceCall.has("onLog Set Remote Description: success"));
        assertTrue(bobCall.has("onLog Set Local Description: success"));
        assertTrue(bobCall.has("onLog Set Remote Description: success"));
    }

    @Test
    public void videoCallShowsBothRenderers() throws Exception {
        connectCall(true);

        assertEquals("onConnecting, onConnected true", calls(aliceCall));
        assertEquals("onConnecting, onConnected true", calls(bobCall));
        // The stub capturer records the camera and format it was started with: front camera "1" at
        // HD's 1280 by 720, 30 frames per second.
        CameraCapturer camera = state(alice, "videoCapturer");
        assertEquals("1", camera.cameraName);
        assertEquals(CaptureConfig.HD.getWidth(), camera.width);
        assertEquals(CaptureConfig.HD.getHeight(), camera.height);
        assertEquals(CaptureConfig.HD.getFrameRate(), camera.framerate);
        FrameLayout local = new FrameLayout(context);
        FrameLayout remote = new FrameLayout(context);
        // Each attach puts the renderer in as the container's first child; the local video track
        // must also feed the local renderer, so the preview shows.
        alice.attachLocalSourceToContainer(local);
        alice.attachRemoteSourceToContainer(remote);
        assertSame(state(alice, "localRenderer"), local.getChildAt(0));
        assertSame(state(alice, "remoteRenderer"), remote.getChildAt(0));
        assertTrue(((MediaStream) state(alice, "localMediaStream")).videoTracks.get(0).sinks.contains(local.getChildAt(0)));
    }

    @Test
    public void rejectedCallDisconnectsTheCaller() {
        // Bob rejects instead of answering, so no connection is set up.
        alice.callAudio(2, aliceCall.call);
        bobConnection.await("onIncomingCall 1 alice false");

        bob.rejectCall();

        aliceCall.await("onDisconnected");
        assertFalse(aliceCall.has("onConnected"));
        await(() -> Comma.getPeerConnection(alice).closed, () -> "alice's peer connection is open"); // released on the hub's thread
    }

    @Test
    public void hangUpDisconnectsAndReleasesBoth() throws Exception {
        connectCall(true);
        // References are taken before hangUp so the checks below look at the objects used during
        // the call, whatever the fields hold afterwards: index 0 is the capturer, 1 the texture
        // helper, 2 the factory, 3 the EGL base.
        Map<Comma, Object[]> media = new HashMap<>();
        for (Comma device : new Comma[] {alice, bob}) {
            media.put(device, new Object[] {state(device, "videoCapturer"), state(device, "surfaceTextureHelper"),
                    state(device, "peerConnectionFactory"), state(device, "eglBase")});
        }

        // Only alice hangs up; bob learns of it through the hub.
        alice.hangUp();

        aliceCall.await("onDisconnected");
        bobCall.await("onDisconnected");
        await(() -> Comma.getPeerConnection(bob).closed, () -> "bob's peer connection is open"); // released on the hub's thread
        for (Comma device : new Comma[] {alice, bob}) {
            // Alice's connection is not awaited, so her own hangUp must have closed it by the time
            // her onDisconnected is recorded; renderers lose their EGL context, the camera stops,
            // and the helper, factory and EGL base are disposed or released.
            assertTrue(Comma.getPeerConnection(device).closed);
            assertNull(((SurfaceViewRenderer) state(device, "localRenderer")).eglContext);
            assertNull(((SurfaceViewRenderer) state(device, "remoteRenderer")).eglContext);
            assertFalse(((CameraCapturer) media.get(device)[0]).capturing);
            assertTrue(((SurfaceTextureHelper) media.get(device)[1]).disposed);
            assertTrue(((PeerConnectionFactory) media.get(device)[2]).disposed);
            assertTrue(((EglBase) media.get(device)[3]).released);
        }
    }

    @Test
    public void hangUpOnADroppedConnectionStillReleases() throws Exception {
        connectCall(false);

        synchronized (hub) { // the hub answers nothing while its connections drop
            alice.hangUp();
            // The list is copied first because dropping sessions may change the hub's list during
            // the loop; dropping them all keeps the end-call request from reaching bob.
            for (WebSocketAdapter connection : new ArrayList<>(CallTest.<List<WebSocketAdapter>>state(hub, "connections"))) {
                connection.getSession().disconnect();
            }
            // Awaited inside the lock so the hub cannot answer; await still idles the main looper,
            // so Comma's error callback runs.
            aliceCall.await("onError EndCallAsync error = ");
        }
        // Even though the end-call request failed, alice's peer connection ends up closed.
        assertTrue(Comma.getPeerConnection(alice).closed);
    }

    @Test
    public void inCallControls() throws Exception {
        connectCall(true);
        // Fetched once; the controls below change these same objects.
        MediaStream local = state(bob, "localMediaStream");
        CameraCapturer camera = state(bob, "videoCapturer");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // mute and pauseVideo only disable the tracks, which stay in the stream; unmute and
        // playVideo enable them again.
        bob.mute();
        bob.pauseVideo();
        assertFalse(local.audioTracks.get(0).enabled());
        assertFalse(local.videoTracks.get(0).enabled());
        bob.unmute();
        bob.playVideo();
        assertTrue(local.audioTracks.get(0).enabled());
        assertTrue(local.videoTracks.get(0).enabled());

        // The stub moves to the next name in enumerator order, wrapping round: from "1" at index
        // 1, (1 + 1) % 2 = 0 gives the back camera "0".
        bob.changeCamera();
        assertEquals("0", camera.cameraName);

        // Speaker state is read back from the shadow AudioManager.
        bob.setSpeakerEnabled(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        bob.setSpeakerEnabled(false);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void callingAnUnknownUserFails() {
        // Only users 1 and 2 exist on this hub, so user 99 is refused.
        alice.callAudio(99, aliceCall.call);

        aliceCall.await("onError RequestCallAsync error = ");
        // Checked with has right after the error, so onDisconnected must already be recorded by
        // then.
        assertTrue(aliceCall.has("onDisconnected"));
    }
}
