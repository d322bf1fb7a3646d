/*
 * Session and serial jobs through the binder: who may start, exclusive use and resume, frames out
 * and back through the stand-in's loopback, baud, nodes, stop, client death, service destruction
 * and owner-only calls.
 */
package com.syvezo.rfhelperbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

/**
 * Each test opens sessions as OWNER unless it switches the calling uid, then checks the outcome
 * through return codes, counters, status text and the node files.
 */
public class SessionTest extends BridgeTestBase {
    /**
     * The status text holds open=true only while a session is live.
     */
    private boolean isOpen() throws Exception {
        return bridge.status().contains("open=true");
    }

    private long counter(int index) throws Exception {
        return bridge.counters()[index];
    }

    /**
     * A refused caller adds one to CNT_REJECTED and leaves no session open.
     */
    @Test public void startRefusesCallerNotAllowListed() throws Exception {
        ShadowBinder.setCallingUid(STRANGER);
        assertEquals(RfCodes.ERR_CALLER, bridge.startSession(events));
        assertEquals(1, counter(RfCodes.CNT_REJECTED));
        assertFalse(isOpen());
    }

    /**
     * A held PTT ("ptt :0") is refused first. A missing pwd node gives ERR_NOT_SUPPORTED and
     * dmr009=false. A directory named pwd passes the presence check but fails the power-up write,
     * giving ERR_POWER with an empty pwd in status. None of these sends a state to the listener.
     * The final delete lets the next test's setUpHost write pwd as a file again.
     */
    @Test public void startChecksTheModuleBeforeOpening() throws Exception {
        node("ptt", "ptt :0");
        assertEquals(RfCodes.ERR_PTT_HELD, bridge.startSession(events));
        node("ptt", "ptt :1");
        Files.delete(DIR.resolve("pwd"));
        assertEquals(RfCodes.ERR_NOT_SUPPORTED, bridge.startSession(events));
        assertTrue(bridge.status().startsWith("dmr009=false open=false"));
        Files.createDirectory(DIR.resolve("pwd")); // present but refuses the power-up write
        assertEquals(RfCodes.ERR_POWER, bridge.startSession(events));
        assertTrue(bridge.status().contains("open=false pwd= ptt=ptt :1 port=false"));
        Files.delete(DIR.resolve("pwd"));
        assertTrue(events.states.isEmpty());
    }

    /**
     * While OWNER holds the session, OTHER gets ERR_BUSY. OWNER starting again with a new listener
     * gets OK, STATE_OPEN reaches that listener, and the session stays open.
     */
    @Test public void startIsExclusiveAndResumesForTheOwner() throws Exception {
        assertEquals(RfCodes.OK,
                bridge.startSessionFlags(events, RfCodes.FLAG_STOP_VENDOR_APP));
        ShadowBinder.setCallingUid(OTHER);
        assertEquals(RfCodes.ERR_BUSY, bridge.startSession(new Events()));
        ShadowBinder.setCallingUid(OWNER);
        Events again = new Events();
        assertEquals(RfCodes.OK, bridge.startSession(again));
        assertTrue(again.states.contains(RfCodes.STATE_OPEN));
        assertTrue(isOpen());
    }

    @Test public void framesGoOutAndComeBack() throws Exception {
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        assertTrue(bridge.sendFrame(new byte[] {1, 2, 3}));
        assertTrue(bridge.sendFrame(new byte[] {4, 5}));
        // Received bytes may come back merged into fewer frames than were sent, so the test waits
        // for five bytes and checks only that CNT_FRAMES_IN is at least 1.
        await(() -> events.frames.size() >= 5);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, events.frames.toByteArray());
        long[] counters = bridge.counters();
        assertEquals(2, counters[RfCodes.CNT_FRAMES_OUT]);
        assertTrue(counters[RfCodes.CNT_FRAMES_IN] >= 1);

        // Both the empty frame and the 4097-byte frame are refused without adding to
        // CNT_FRAMES_OUT.
        assertFalse(bridge.sendFrame(new byte[0]));
        assertFalse(bridge.sendFrame(new byte[4097]));
        assertEquals(2, counter(RfCodes.CNT_FRAMES_OUT));
    }

    @Test public void setBaudTakesKnownSpeedsOnly() throws Exception {
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        assertTrue(bridge.setBaud(115200));
        assertFalse(bridge.setBaud(12345));
    }

    /**
     * readNode works before any session. A name with path parts returns an empty string.
     */
    @Test public void nodesByPlainNameOnly() throws Exception {
        assertEquals("ptt :1", bridge.readNode("ptt"));
        assertEquals("", bridge.readNode("../dmr009/ptt"));
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        assertTrue(bridge.writeNode("ptt", "ptt :0"));
        assertEquals("ptt :0", node("ptt"));
        // Writing an unknown name fails and creates no file, and a 65-character value is refused
        // and leaves the node unchanged.
        assertFalse(bridge.writeNode("missing", "1"));
        assertFalse(Files.exists(DIR.resolve("missing")));
        assertFalse(bridge.writeNode("ptt", "x".repeat(65)));
        assertEquals("ptt :0", node("ptt"));
    }

    /**
     * A stop from a non-owner is ignored and is not counted as rejected. The owner's stop closes
     * the session and writes "0" to pwd while ptt reads "ptt :1"; with "ptt :0" power is left at
     * "1".
     */
    @Test public void stopByOwnerClosesAndCutsPowerWhenPttReleased() throws Exception {
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        ShadowBinder.setCallingUid(OTHER);
        bridge.stopSession();
        assertTrue(isOpen());
        assertEquals(0, counter(RfCodes.CNT_REJECTED));

        ShadowBinder.setCallingUid(OWNER);
        bridge.stopSession();
        assertEquals(RfCodes.STATE_CLOSED, (int) events.states.get(events.states.size() - 1));
        assertTrue(bridge.status().contains("open=false pwd=0 ptt=ptt :1 port=false"));

        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        node("ptt", "ptt :0");
        bridge.stopSession();
        assertTrue(bridge.status().contains("open=false pwd=1 ptt=ptt :0 port=false"));
    }

    /**
     * Replacing the listener makes the first listener's death harmless; only the current
     * listener's death closes the session and reports STATE_CLOSED to it.
     */
    @Test public void clientDeathClosesOnlyForTheCurrentListener() throws Exception {
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        IBinder.DeathRecipient first = shadowOf(events).getDeathRecipients().get(0);
        Events again = new Events();
        bridge.startSessionFlags(again, RfCodes.FLAG_NO_AUDIO);
        first.binderDied();
        assertTrue(isOpen());
        shadowOf(again).getDeathRecipients().get(0).binderDied();
        assertFalse(isOpen());
        assertTrue(again.states.contains(RfCodes.STATE_CLOSED));
    }

    /**
     * Destroying the service with a session open reports STATE_CLOSED and writes "0" to pwd.
     */
    @Test public void destroyClosesLiveSession() throws Exception {
        bridge.startSession(events);
        controller.get().onDestroy();
        assertTrue(events.states.contains(RfCodes.STATE_CLOSED));
        assertEquals("0", node("pwd"));
    }

    /**
     * Each of the four owner-only calls from OTHER returns false and adds one to CNT_REJECTED,
     * hence 4. No frame is counted as sent and the ptt node is unchanged.
     */
    @Test public void ownerOnlyCallsRefuseOthers() throws Exception {
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        ShadowBinder.setCallingUid(OTHER);
        assertFalse(bridge.sendFrame(new byte[] {1}));
        assertFalse(bridge.setBaud(115200));
        assertFalse(bridge.writeNode("ptt", "ptt :0"));
        assertFalse(bridge.setTxSafety(new byte[] {1}, 100));
        assertEquals(4, counter(RfCodes.CNT_REJECTED));
        assertEquals(0, counter(RfCodes.CNT_FRAMES_OUT));
        assertEquals("ptt :1", node("ptt"));
    }
}
