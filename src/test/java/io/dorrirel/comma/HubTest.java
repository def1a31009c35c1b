/*
 * Base for the Robolectric tests: each test gets a new hub on its own port and stops it
 * afterwards. Helpers build a Comma with a recording listener, register a device, and turn every
 * listener callback into a text line that tests match by prefix. Waiting means running the main
 * looper in a loop until a line appears or ten seconds pass, since Comma's callbacks are posted
 * there.
 */
package io.dorrirel.comma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaling.storage.DevicePrefs;
import signalinghub.SignalingHub;

/** Runs each test against its own signaling hub stand-in, with Comma pointed at it */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTest {

    /**
     * One application context for the whole test, so every Comma and DevicePrefs uses the same
     * preferences file.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    protected SignalingHub hub;

    @Before
    public void startHub() throws Exception {
        // Built with 0 and read back through getPort, so the URL uses whatever port the hub
        // reports.
        hub = new SignalingHub(0);
        hub.start();
        // Set before any Comma of the test is built; Comma finds the hub through this property.
        System.setProperty("comma.hubUrl", "http://127.0.0.1:" + hub.getPort() + "/SignalingHub");
    }

    @After
    public void stopHub() throws Exception {
        hub.stop();
    }

    protected Comma.Builder librarySideAuth(String accountName) {
        // Only the account name varies; the device name derives from it, e.g. "alice" gives
        // "alice's phone".
        return new Comma.Builder(context).librarySideAuth(1, "Dorrirel", 1, 1, accountName, accountName + "'s phone");
    }

    protected Events connect(Comma.Builder builder) {
        Events events = new Events();
        // The listener is added before build so it is in place for every callback that start-up
        // triggers.
        builder.addConnectionListener(events.connection).build();
        return events;
    }

    /** Registers a new device for the account; Comma.getInstance() is that device after */
    protected Events register(String accountName) {
        // Cleared so the device registers anew instead of logging in with credentials left by an
        // earlier device.
        DevicePrefs.getInstance(context).clear();
        Events events = connect(librarySideAuth(accountName));
        // The device counts as registered only once onStarted arrives.
        events.await("onStarted");
        return events;
    }

    /** What a connection or call listener was told, as lines such as "onIncomingCall 1 alice false" */
    protected static class Events {
        /**
         * CopyOnWriteArrayList because callbacks can add lines from other threads while the test
         * thread streams over the list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        /**
         * Each callback becomes one line; onConnected appends the video flag, as in "onConnected
         * true".
         */
        final CallListener call = new CallListener() {
            @Override
            public void onConnecting() {
                lines.add("onConnecting");
            }

            @Override
            public void onConnected(boolean isVideoCall) {
                lines.add("onConnected " + isVideoCall);
            }

            @Override
            public void onDisconnected() {
                lines.add("onDisconnected");
            }

            @Override
            public void onError(String message) {
                lines.add("onError " + message);
            }

            @Override
            public void onLog(String message) {
                lines.add("onLog " + message);
            }
        };

        final ConnectionListener connection = new ConnectionListener() {
            @Override
            public void onStarted(IncomingCall callInfo) {
                lines.add("onStarted");
            }

            @Override
            public void onStopped() {
                lines.add("onStopped");
            }

            // Connection errors and logs go through the call listener, so they land as the same
            // "onError" and "onLog" lines.
            @Override
            public void onError(String message) {
                call.onError(message);
            }

            @Override
            public void onLog(String message) {
                call.onLog(message);
            }

            @Override
            public void onIncomingCall(IncomingCall call) {
                // Companion id, name and video flag, e.g. "onIncomingCall 1 alice false".
                lines.add("onIncomingCall " + call.getCompanionId() + " " + call.getCompanionName() + " " + call.isVideoRequested());
            }
        };

        /**
         * Prefix match lets tests name only the start of long lines such as "onError RegisterAsync
         * error = ".
         */
        boolean has(String prefix) {
            return lines.stream().anyMatch(line -> line.startsWith(prefix));
        }

        /**
         * A timeout fails with every line recorded so far, to show what did arrive.
         */
        void await(String prefix) {
            HubTest.await(() -> has(prefix), () -> "No \"" + prefix + "\" in " + lines);
        }
    }

    /** Idles the main looper, where Comma observes the hub, until the condition holds */
    static void await(BooleanSupplier condition, Supplier<String> failure) {
        // Ten seconds from now; the condition is checked before each pass, so a condition that
        // already holds returns at once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail(failure.get());
            }
            // Runs tasks posted to the main looper, where Comma delivers its callbacks; without
            // this, lines posted there would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the hub's threads move on between checks; an interrupt fails
            // the test as an AssertionError.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
