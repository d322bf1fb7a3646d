/*
 * The start: a client app of the bridge, run by Robolectric standing in for Android, inside the
 * radio module's stand-in: stubs/dmr009 mvn -B test -Dtest=ExampleClient
 * It first does the host's part (creates and binds the service, installs the client's package
 * signed with the example certificate, sets the calling uid), then acts as the client app.
 */
package com.syvezo.rfhelperbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExampleClient {
    @Test public void run() throws Exception {
        // The host's part.
        ServiceController<RfBridgeService> host =
                Robolectric.buildService(RfBridgeService.class).create();
        IRfBridge bridge = IRfBridge.Stub.asInterface(host.get().onBind(new Intent()));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.client";
        app.signingInfo = new SigningInfo();
        byte[] cert = getClass().getResourceAsStream("/example-client.der").readAllBytes();
        shadowOf(app.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        ShadowPackageManager pm =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(app);
        pm.setPackagesForUid(10001, app.packageName);
        ShadowBinder.setCallingUid(10001);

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
