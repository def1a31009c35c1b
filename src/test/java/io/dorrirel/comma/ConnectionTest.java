/*
 * Covers a device's connection life cycle against a fresh hub: registering and storing
 * credentials, logging in with them, receiving calls both live and left pending while offline,
 * deleting the device and stopping. It also checks the errors for an empty account name, a wrong
 * secret and an address where nothing listens, and that each failed start ends with onStopped.
 */
package io.dorrirel.comma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import signaling.storage.DevicePrefs;

public class ConnectionTest extends HubTest {

    @Test
    public void registersANewDevice() {
        Events device = register("alice");

        // The logged id must be the one stored, showing the registration reply was saved.
        String deviceId = DevicePrefs.getInstance(context).getDeviceId();
        assertTrue(device.has("onLog RegisterAsync success with DEVICE ID = " + deviceId));
        assertTrue(DevicePrefs.getInstance(context).isRegistered());
    }

    @Test
    public void logsInWithSavedCredentialsAndGetsTheCallMadeWhileOffline() {
        register("alice");
        Comma alice = Comma.getInstance();
        register("bob");
        // Read after bob's registration, so these are his credentials; both devices share one
        // preferences file.
        String deviceId = DevicePrefs.getInstance(context).getDeviceId();
        String deviceSecret = DevicePrefs.getInstance(context).getDeviceSecret();
        // Bob goes offline, while alice's instance stays usable for the call below.
        Comma.getInstance().terminate();
        Events call = new Events();
        alice.callAudio(2, call.call);
        // Waits until the hub accepts the call, so it is pending before bob logs in.
        call.await("onLog RequestCallAsync isSuccessful? = true");

        // Logs in with the saved id and secret instead of registering again.
        Events bob = connect(new Comma.Builder(context).auth(deviceId, deviceSecret, "bob's phone"));

        // The pending call arrives as an incoming call right after login.
        bob.await("onIncomingCall 1 alice false");
        assertTrue(bob.has("onStarted"));
        Events later = new Events();
        // Checked with has, not await: a listener added after start gets the pending call at once,
        // on being added.
        Comma.getInstance().addConnectionListener(later.connection);
        assertTrue(later.has("onIncomingCall 1 alice false"));
    }

    @Test
    public void getsAnIncomingCallWhileConnected() {
        register("alice");
        Comma alice = Comma.getInstance();
        Events bob = register("bob");

        // A do-nothing listener is enough because only bob's side is checked.
        alice.callVideo(2, new CallListener());

        bob.await("onIncomingCall 1 alice true");
    }

    @Test
    public void deletesTheDevice() {
        Events device = register("alice");

        Comma.getInstance().deleteDevice();

        // Deleting the device stops the connection and clears the stored credentials.
        device.await("onStopped");
        assertFalse(DevicePrefs.getInstance(context).isRegistered());
    }

    @Test
    public void terminateStops() {
        Events device = register("alice");

        Comma.getInstance().terminate();

        // Checked without waiting, so terminate reports onStopped before it returns.
        assertTrue(device.has("onStopped"));
    }

    @Test
    public void refusesARegistrationWithoutAccountName() {
        Events device = connect(librarySideAuth(""));

        device.await("onError RegisterAsync error = Account name is empty");
        assertTrue(device.has("onStopped"));
    }

    @Test
    public void refusesALoginWithAWrongSecret() {
        register("alice");
        String deviceId = DevicePrefs.getInstance(context).getDeviceId();

        Events device = connect(new Comma.Builder(context).auth(deviceId, "wrong", "alice's phone"));

        device.await("onError LoginAsync error = Wrong device id or secret");
        assertTrue(device.has("onStopped"));
    }

    @Test
    public void reportsAHubAddressWhereNothingListens() throws Exception {
        // Binding to port 0 yields a free port; closing the socket leaves nothing listening there.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Overrides the URL set in startHub; the next test's startHub sets it again, so the change
        // does not carry over.
        System.setProperty("comma.hubUrl", "http://127.0.0.1:" + port + "/SignalingHub");

        Events device = connect(librarySideAuth("alice"));

        device.await("onError HubConnection start error");
        assertTrue(device.has("onStopped"));
    }
}
