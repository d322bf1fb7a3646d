/*
 * Shared host side of the tests, run inside the radio module's stand-in (stubs/dmr009) with
 * Robolectric as Android: resets the module's nodes, feeds the recorder PCM every 20 ms, installs
 * the client packages, creates and binds the service, and records what the listener is told.
 */
package com.syvezo.rfhelperbridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Each test runs under Robolectric with setUpHost before it and tearDownHost after it, so every
 * test gets a newly created service and a new binding.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * The module's node files live in this real directory, which persists across tests; tests
     * write it to set up what the service sees and read it to check what the service wrote.
     */
    static final Path DIR = Paths.get("/sys/devices/platform/dmr009");
    /**
     * OWNER and OTHER are installed with the example certificate, whose digest AllowedSigners
     * lists; STRANGER gets a three-byte certificate.
     */
    static final int OWNER = 10001;
    static final int OTHER = 10002;     // also allow-listed
    static final int STRANGER = 10003;  // signed with a certificate not on the list

    ServiceController<RfBridgeService> controller;
    IRfBridge bridge;
    final Events events = new Events();
    /** What each 20 ms read of the recorder returns. */
    volatile byte[] mic = new byte[320];

    /**
     * Node files, the recorder source, the packages and the calling uid are all set before the
     * service is created, so the service's first reads and the first binder call see them. "pwd
     * :0" and "ptt :1" are the idle values that status reports verbatim.
     */
    @Before public void setUpHost() throws Exception {
        Files.createDirectories(DIR);
        node("pwd", "pwd :0");
        node("ptt", "ptt :1");
        // Sleeping 20 ms paces reads like a device at 8000 Hz. Each read copies at most size bytes
        // of the current mic; an interrupt returns 0, which the capture loop skips rather than
        // treating as an end.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int off, int size, boolean block) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                byte[] pcm = mic;
                System.arraycopy(pcm, 0, buf, off, Math.min(size, pcm.length));
                return Math.min(size, pcm.length);
            }
        });
        byte[] cert = getClass().getResourceAsStream("/example-client.der").readAllBytes();
        install(OWNER, "com.example.client", cert);
        install(OTHER, "com.example.other", cert);
        install(STRANGER, "com.example.stranger", new byte[] {1, 2, 3});
        ShadowBinder.setCallingUid(OWNER);
        controller = Robolectric.buildService(RfBridgeService.class).create();
        // onBind returns the service's local stub, so asInterface hands back that same object and
        // calls run on the test thread under the uid set through ShadowBinder.
        bridge = IRfBridge.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After public void tearDownHost() {
        controller.destroy();
    }

    /**
     * Registers a package with a single signing certificate and maps the uid to it, so
     * package-manager lookups for that uid find this signature.
     */
    static void install(int uid, String pkg, byte[] cert) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.signingInfo = new SigningInfo();
        shadowOf(pi.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        ShadowPackageManager pm =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.setPackagesForUid(uid, pkg);
    }

    /**
     * Writes the value as ASCII with no trailing newline, which lets tests compare node contents
     * as exact strings.
     */
    static void node(String name, String value) throws Exception {
        Files.write(DIR.resolve(name), value.getBytes(StandardCharsets.US_ASCII));
    }

    static String node(String name) throws Exception {
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.US_ASCII);
    }

    /**
     * Polls up to 250 times at 20 ms (about 5 s), then asserts once more so that a timeout fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** A client's listener that keeps what it is told. */
    static final class Events extends IRfBridgeListener.Stub {
        /**
         * Callbacks can come from the capture thread and other threads while the test thread
         * reads, hence the copy-on-write lists.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        /**
         * All frames are joined in arrival order, so tests compare the concatenated bytes and not
         * per-frame boundaries.
         */
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final List<byte[]> audio = new CopyOnWriteArrayList<>();

        @Override public void onState(int code, String detail) { states.add(code); }

        @Override public void onFrame(byte[] frame) { frames.write(frame, 0, frame.length); }

        @Override public void onAudio(byte[] data, int len) {
            // Only the first len bytes are kept, because the array may be longer than the bytes
            // actually read into it.
            audio.add(Arrays.copyOf(data, len));
        }
    }
}
