/*
 * Checks that Comma.getCallPush reads the incoming call from a push's "WebRtcSdkPush" entry, and
 * gives null rather than throwing when that entry is not valid JSON.
 */
package io.dorrirel.comma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.dorrirel.comma.api.responses.CommaPush;

import java.util.Collections;

import org.junit.Test;

public class CallPushTest {

    @Test
    public void parsesTheIncomingCallOfAPush() {
        // The map mirrors a push's data: one key whose value is the call written as JSON.
        CommaPush push = Comma.getCallPush(Collections.singletonMap("WebRtcSdkPush",
                "{\"localCallerId\":7,\"callerName\":\"alice\",\"callType\":2}"));

        assertEquals(Integer.valueOf(7), push.localCallerId);
        assertEquals("alice", push.callerName);
        assertEquals(Integer.valueOf(2), push.callType);
    }

    @Test
    public void givesNullForAPayloadThatIsNotJson() {
        assertNull(Comma.getCallPush(Collections.singletonMap("WebRtcSdkPush", "{not json")));
    }
}
