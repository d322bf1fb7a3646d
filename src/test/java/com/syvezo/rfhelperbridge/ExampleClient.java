/*
 * The start: a client app of the bridge, run by Robolectric standing in for Android, inside the
 * radio module's stand-in: stubs/dmr009 mvn -B test -Dtest=ExampleClient
 * It first does the host's part (creates and binds the service, installs the client's package
 * signed with the example certificate, sets the calling uid), then acts as the client app.
 */
package com.syvezo.rfhelperbridge;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ExampleClient {
    @Test public void run() throws Exception {
        // The host's part.
        ServiceController<RfBridgeService> host =
                Robolectric.buildService(RfBridgeService.class).create();
        IRfBridge bridge = IRfBridge.Stub.asInterface(host.get().onBind(new Intent()));
        byte[] cert = getClass().getResourceAsStream("/example-client.der").readAllBytes();
        BridgeTestBase.install(BridgeTestBase.OWNER, "com.example.client", cert);
        ShadowBinder.setCallingUid(BridgeTestBase.OWNER);

        // The client app's part.
        AtomicInteger echoed = new AtomicInteger();
        IRfBridgeListener listener = new IRfBridgeListener.Stub() {
            @Override public void onState(int code, String detail) {
                System.out.println("state " + code + ": " + detail);
            }

            @Override public void onFrame(byte[] frame) {
                System.out.println("frame in: " + new String(frame, StandardCharsets.US_ASCII));
                echoed.addAndGet(frame.length);
            }

            @Override public void onAudio(byte[] data, int len) { }
        };
        System.out.println("apiVersion: " + bridge.apiVersion());
        System.out.println("status: " + bridge.status());
        System.out.println("startSession: " + bridge.startSession(listener));
        System.out.println("sendFrame: " + bridge.sendFrame("HELLO".getBytes()));
        System.out.println("sendFrame: " + bridge.sendFrame("WORLD".getBytes()));
        for (int i = 0; i < 100 && echoed.get() < 10; i++) Thread.sleep(20);
        System.out.println("counters: " + Arrays.toString(bridge.counters()));
        bridge.stopSession();
        System.out.println("status: " + bridge.status());
        host.destroy();
    }
}
