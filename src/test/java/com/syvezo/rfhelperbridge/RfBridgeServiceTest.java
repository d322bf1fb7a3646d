/*
 * Jobs 1 to 3 and a session's open and close: the host starts and binds the service, a client
 * asks the interface's version and the module's status, then opens and closes a session.
 */
package com.syvezo.rfhelperbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * Checks what the service shows right after it is created and bound, before any session is open.
 */
public class RfBridgeServiceTest extends BridgeTestBase {
    @Test public void startPostsForegroundNotificationAndBinds() {
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("syvezo_rf_bridge", n.getChannelId());
        assertEquals("Syvezo RF Helper Bridge", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(bridge != null);
    }

    @Test public void apiVersion() throws Exception {
        assertEquals(RfCodes.API_VERSION, bridge.apiVersion());
    }

    /**
     * The node files' contents appear verbatim after pwd= and ptt=, exactly as setUpHost wrote
     * them.
     */
    @Test public void statusReadsTheModule() throws Exception {
        assertEquals("dmr009=true open=false pwd=pwd :0 ptt=ptt :1 port=false audio=true api=2",
                bridge.status());
    }

    /**
     * Opening a session writes "1" to the pwd node and sets port=true; closing writes "0", clears
     * port, and leaves STATE_CLOSED as the listener's last state.
     */
    @Test public void sessionOpensAndCloses() throws Exception {
        assertEquals(RfCodes.OK, bridge.startSession(events));
        assertTrue(events.states.contains(RfCodes.STATE_OPEN));
        assertEquals("1", node("pwd"));
        assertTrue(bridge.status().contains("open=true pwd=1 ptt=ptt :1 port=true"));

        bridge.stopSession();
        assertEquals(RfCodes.STATE_CLOSED, (int) events.states.get(events.states.size() - 1));
        assertEquals("0", node("pwd"));
        assertTrue(bridge.status().contains("open=false pwd=0 ptt=ptt :1 port=false"));
    }
}
