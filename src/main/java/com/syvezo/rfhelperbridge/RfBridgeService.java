/*
 * Runs as a foreground bound service that gives one allow-listed client at a time exclusive use of
 * a serial-attached radio module under a sysfs directory, plus optional audio. startSessionFlags
 * checks the caller's signing certificate, then openSession checks hardware and PTT, opens the
 * port, powers the module and starts a daemon reader that forwards serial frames and received
 * audio to the client's listener. Later binder calls compare the calling UID with the owner
 * recorded at open. closeSession clears the shared volatile open flag first, joins the reader,
 * then un-keys, releases audio, closes the port and powers down.
 */
package com.syvezo.rfhelperbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLongArray;

/** The bridge: owns the serial port and the audio stack. */
public final class RfBridgeService extends Service {
    private static final String TAG = "SyvezoRfBridge";

    private static final String VENDOR_PKG = "com.pri.prizeinterphone";
    private static final String DMR_DIR = "/sys/devices/platform/dmr009";
    /**
     * openSession treats the exact trimmed text PWD_ON as already powered and otherwise writes "1"
     * to this node.
     */
    private static final String PWD = DMR_DIR + "/pwd";
    /**
     * A read of this node must equal PTT_RELEASED exactly, after trimming, both to open a session
     * and to cut power on close; any other text, including a failed read, counts as held.
     */
    private static final String PTT = DMR_DIR + "/ptt";
    private static final String PWD_ON = "pwd :1";
    private static final String PTT_RELEASED = "ptt :1";
    private static final String PORT = "/dev/ttyS0";
    private static final int BAUD = 57600;

    // Guards opening and closing of the session.
    private final Object lock = new Object();
    /**
     * Indexed by the RfCodes CNT_ constants and updated from binder threads and the reader without
     * a lock, so each slot is atomic but a counters() snapshot need not be consistent across
     * slots.
     */
    private final AtomicLongArray counters = new AtomicLongArray(RfCodes.CNT_LENGTH);

    /**
     * Read without the lock by the reader loop and binder calls; closeSession clears it first so
     * the reader loop exits.
     */
    private volatile boolean open = false;
    /**
     * Set from Binder.getCallingUid at open and compared by checkCaller and stopSession.
     */
    private volatile int sessionUid = -1;           // uid of the session owner
    private volatile IRfBridgeListener listener;
    /**
     * Only touched by watch and unwatch, which run under lock from openSession and closeSession.
     */
    private IBinder.DeathRecipient death;

    private final SerialPort serial = new SerialPort();
    /**
     * Started in openSession, then taken and joined in closeSession.
     */
    private Thread reader;
    /**
     * Null unless the current session initialised audio; frameSize, setPtt, writeAudio and
     * restartRxAudio return 0 or false without it.
     */
    private volatile TinyAudio audio;

    /**
     * Set by setTxSafety from a copy of the client's frame, and written to the port on close or by
     * the watchdog while transmit is open.
     */
    private volatile byte[] unkeyFrame;             // frame sent to un-key; null = none
    /**
     * Zero disables the transmit watchdog; setTxSafety clamps negatives to 0.
     */
    private volatile int maxSilentMs = 0;
    private volatile boolean txOpen = false;        // transmit audio stream open
    /**
     * Refreshed by setPtt(true) and by every writeAudio, failed writes included; txWatchdog
     * compares it with the wall clock.
     */
    private volatile long lastAudioMs = 0;          // last TX audio write

    @Override public void onCreate() {
        super.onCreate();
        // Foreground status is requested at creation; any failure is only logged.
        startAsForeground();
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        // Ends a live session so the radio is un-keyed and powered down before the service goes.
        closeSession("service destroyed");
        super.onDestroy();
    }

    private void startAsForeground() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                // When the manager is unavailable the channel is not created, yet the notification
                // below still uses the same channel id.
                nm.createNotificationChannel(new NotificationChannel(
                        "syvezo_rf_bridge", "Radio bridge",
                        NotificationManager.IMPORTANCE_MIN));
            }
            Notification n = new Notification.Builder(this, "syvezo_rf_bridge")
                    .setContentTitle("Syvezo RF Helper Bridge")
                    .setContentText("Ready")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            // Any failure here is only logged, and the service carries on without foreground
            // status.
            startForeground(1, n);
        } catch (Throwable t) {
            Log.w(TAG, "foreground: " + t);
        }
    }

    // ---- sysfs / validation helpers ----

    private static boolean isDmr009() { return new File(PWD).exists(); }

    /**
     * Trims surrounding whitespace so a trailing newline does not break exact comparisons such as
     * PTT_RELEASED; any error yields an empty string.
     */
    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()),
                    StandardCharsets.US_ASCII).trim();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Writes the value with no newline; try-with-resources closes the stream whether or not the
     * write succeeds.
     */
    private static boolean writeFile(String path, String value) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "write " + path + ": " + t);
            return false;
        }
    }

    /** Maps a plain node name into the dmr009 directory. Reject anything with traversal. */
    private static String nodePath(String name) {
        if (name == null || name.isEmpty() || name.length() > 32) return null;
        // Only letters, digits and underscore pass, so '/' and '.' can never appear and the path
        // stays directly inside DMR_DIR; e.g. "ptt" maps to DMR_DIR + "/ptt" while "../x" returns
        // null.
        if (!name.matches("[A-Za-z0-9_]+")) return null;
        return DMR_DIR + "/" + name;
    }

    // ---- caller authentication: framework-provided UID, then a signature allow-list ----

    /**
     * Accept the caller only if one of its packages is signed with a certificate whose
     * SHA-256 digest is in the allow-list.
     */
    private boolean callerAllowed() {
        // Captured before clearing identity, since afterwards getCallingUid returns this process's
        // own UID.
        final int uid = Binder.getCallingUid();
        final long token = Binder.clearCallingIdentity();
        try {
            // A UID can map to several packages; one package with a matching certificate is enough
            // to accept the caller.
            String[] pkgs = getPackageManager().getPackagesForUid(uid);
            if (pkgs == null) return false;
            for (String pkg : pkgs) {
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(
                            pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                    if (pi.signingInfo == null) continue;
                    // With several signers the current APK signers are checked; with one signer
                    // the whole rotation history is, so a certificate from before a key rotation
                    // also matches.
                    Signature[] sigs = pi.signingInfo.hasMultipleSigners()
                            ? pi.signingInfo.getApkContentsSigners()
                            : pi.signingInfo.getSigningCertificateHistory();
                    if (sigs == null) continue;
                    for (Signature sig : sigs) {
                        // toHex yields lowercase hex, and the comparison ignores case, so
                        // allow-list entries may use either case.
                        String digest = toHex(MessageDigest.getInstance("SHA-256")
                                .digest(sig.toByteArray()));
                        for (String allowed : AllowedSigners.SHA256) {
                            if (allowed.equalsIgnoreCase(digest)) return true;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } finally {
            // Restored on every path, including the early return when the UID has no packages.
            Binder.restoreCallingIdentity(token);
        }
        Log.w(TAG, "caller not allowed: uid " + uid);
        return false;
    }

    private static String toHex(byte[] b) {
        // Two hex digits per byte, high nibble first; the & 0xF after the shift drops sign
        // extension, so byte 0xF0 (-16) gives "f0" rather than a negative digit.
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 0xF, 16))
                    .append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString();
    }

    // ---- session helpers ----

    private void stopVendorApp() {
        // Runs with this service's identity and calls forceStopPackage by reflection; any failure
        // is only logged and the session still opens.
        final long token = Binder.clearCallingIdentity();
        try {
            Object am = getSystemService("activity");
            am.getClass().getMethod("forceStopPackage", String.class)
                    .invoke(am, VENDOR_PKG);
        } catch (Throwable t) {
            Log.w(TAG, "stopVendorApp: " + t);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    private void emitState(int code, String detail) {
        // Read once into a local so a concurrent close that nulls the field cannot cause a null
        // dereference; remote failures are ignored.
        IRfBridgeListener l = listener;
        if (l != null) {
            try { l.onState(code, detail); } catch (RemoteException ignored) { }
        }
    }

    private void watch(final IRfBridgeListener l) {
        // Unlinks the previous listener first, so at most one death recipient is active.
        unwatch();
        if (l == null) return;
        final IBinder binder = l.asBinder();
        // Closes only if the dead binder is still the current listener's, so a listener already
        // replaced by a resumed open cannot tear down the session.
        final IBinder.DeathRecipient recipient = () -> {
            Log.w(TAG, "client died");
            IRfBridgeListener current = listener;
            if (current != null && current.asBinder() == binder) {
                closeSession("client died");
            }
        };
        try {
            // Linking fails if the client is already dead; no recipient is then kept and that
            // client's death closes nothing.
            binder.linkToDeath(recipient, 0);
            death = recipient;
        } catch (RemoteException e) {
            death = null;
        }
    }

    private void unwatch() {
        // Uses the listener field as the binder to unlink, so callers must unwatch before
        // assigning a new listener.
        IRfBridgeListener previous = listener;
        IBinder.DeathRecipient recipient = death;
        death = null;
        if (previous != null && recipient != null) {
            try { previous.asBinder().unlinkToDeath(recipient, 0); } catch (Throwable ignored) { }
        }
    }

    // ---- session lifecycle ----

    private int openSession(IRfBridgeListener l, int flags) {
        // Taken before identity is cleared below, and kept as the session owner.
        final int uid = Binder.getCallingUid();
        synchronized (lock) {
            if (open) {
                if (sessionUid != uid) return RfCodes.ERR_BUSY;
                // Same owner re-opening: replace the listener and report where we are.
                watch(l);
                listener = l;
                emitState(RfCodes.STATE_OPEN, "open (resumed)");
                return RfCodes.OK;
            }
            // These checks come before any side effect, so a missing dmr009 node or a held PTT
            // returns with nothing opened.
            if (!isDmr009()) return RfCodes.ERR_NOT_SUPPORTED;
            if (!PTT_RELEASED.equals(readFile(PTT))) return RfCodes.ERR_PTT_HELD;

            // Privileged work runs with our own identity, not the calling app's.
            final long token = Binder.clearCallingIdentity();
            try {
                if ((flags & RfCodes.FLAG_STOP_VENDOR_APP) != 0) stopVendorApp();
                if (!serial.open(PORT, BAUD)) return RfCodes.ERR_PORT;
                // Power is written only when the node does not already read PWD_ON; if that write
                // fails the port just opened is closed again.
                if (!PWD_ON.equals(readFile(PWD)) && !writeFile(PWD, "1")) {
                    serial.close();
                    return RfCodes.ERR_POWER;
                }
                boolean hasAudio = false;
                // Audio is optional: if skipped by flag, unavailable or init fails, audio stays
                // null; if init succeeds but startRx fails, audio stays set and hasAudio is false,
                // and the session opens either way.
                if ((flags & RfCodes.FLAG_NO_AUDIO) == 0 && TinyAudio.isAvailable()) {
                    TinyAudio a = new TinyAudio();
                    if (a.init()) {
                        audio = a;
                        hasAudio = a.startRx((data, len) -> onRxAudio(data, len));
                    }
                }
                // Only publish the session once everything openable is open.
                watch(l);
                listener = l;
                // sessionUid is written before open becomes true, so a call that sees open also
                // sees the owner's UID.
                sessionUid = uid;
                open = true;
                // Transmit safety settings from an earlier session are dropped, so a client must
                // call setTxSafety again after each open.
                unkeyFrame = null;
                maxSilentMs = 0;
                txOpen = false;
                reader = new Thread(this::readerLoop, "syvezo-rf-reader");
                // A daemon thread does not keep the VM from exiting.
                reader.setDaemon(true);
                reader.start();
                // The reader may emit STATE_RX before or after this STATE_OPEN.
                emitState(RfCodes.STATE_OPEN, hasAudio ? "open" : "open (no audio)");
                return RfCodes.OK;
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
    }

    private void closeSession(String reason) {
        Thread r;
        synchronized (lock) {
            // A second call returns here; the flag is cleared under lock before anything is
            // released.
            if (!open) return;
            open = false;
            r = reader;
            reader = null;
        }
        // Join the reader outside the lock; it exits once it sees `open` cleared.
        if (r != null && r != Thread.currentThread()) {
            try { r.join(1500); } catch (InterruptedException ignored) { }
        }
        synchronized (lock) {
            // Never leave the radio transmitting.
            if (txOpen) {
                // The un-key frame is sent only when transmit is open and a frame was set; txOpen
                // is cleared either way.
                byte[] frame = unkeyFrame;
                if (frame != null) serial.write(frame);
                txOpen = false;
            }
            TinyAudio a = audio;
            // Detached before release so later binder calls find no audio.
            audio = null;
            if (a != null) {
                try { a.release(); } catch (Throwable ignored) { }
            }
            // Closed after the un-key write, since writes fail once fd is -1.
            serial.close();
            // If PTT is held or unreadable the module is left powered.
            if (PTT_RELEASED.equals(readFile(PTT))) {
                writeFile(PWD, "0"); // only if PTT is already up
            }
            // The closed state reaches the listener before it is unlinked and cleared.
            emitState(RfCodes.STATE_CLOSED, reason);
            unwatch();
            listener = null;
            sessionUid = -1;
        }
    }

    private void onRxAudio(byte[] data, int len) {
        // Counted even when no listener is set; runs on whichever thread TinyAudio delivers
        // capture on.
        counters.incrementAndGet(RfCodes.CNT_AUDIO_IN);
        IRfBridgeListener l = listener;
        if (l != null) {
            try { l.onAudio(data, len); } catch (RemoteException ignored) { }
        }
    }

    /** Watchdog tick from the reader loop: auto-unkey if TX audio went silent too long. */
    private void txWatchdog() {
        // Checked once per reader iteration, so timing depends on how long serial.read takes; e.g.
        // with maxSilentMs 500 and last audio at time t, un-key comes on the first tick after t +
        // 500 ms.
        int max = maxSilentMs;
        if (txOpen && max > 0 && System.currentTimeMillis() - lastAudioMs > max) {
            Log.w(TAG, "transmit watchdog: no audio for " + max + " ms, un-keying");
            byte[] frame = unkeyFrame;
            if (frame != null) serial.write(frame);
            txOpen = false;
            TinyAudio a = audio;
            // Also closes the audio write stream, as setPtt(false) does, then reports STATE_ERROR
            // without closing the session.
            if (a != null) a.closeWrite();
            emitState(RfCodes.STATE_ERROR, "transmit stopped: no audio for " + max + " ms");
        }
    }

    // ---- worker thread ----

    private void readerLoop() {
        // Each non-empty read becomes one frame, so a frame is whatever a single read returned, up
        // to 1024 bytes, not a parsed message.
        byte[] buf = new byte[1024];
        emitState(RfCodes.STATE_RX, "receiving");
        while (open) {
            // Runs before every read, including after errors and empty reads.
            txWatchdog();
            int n = serial.read(buf);
            // A closed port returns -1; if close cleared open, the loop exits without reporting an
            // error.
            if (n < 0) {
                if (open) {
                    emitState(RfCodes.STATE_ERROR, "serial read error " + n);
                    // Avoid a hot loop if the port is gone.
                    try { Thread.sleep(50); } catch (InterruptedException ignored) { }
                }
                continue;
            }
            if (n == 0) continue; // no data yet
            // Copied out because buf is reused by the next read.
            byte[] frame = new byte[n];
            System.arraycopy(buf, 0, frame, 0, n);
            counters.incrementAndGet(RfCodes.CNT_FRAMES_IN);
            IRfBridgeListener l = listener;
            if (l != null) {
                try { l.onFrame(frame); } catch (RemoteException ignored) { }
            }
        }
    }

    // ---- the interface ----

    private final IRfBridge.Stub binder = new IRfBridge.Stub() {
        @Override public int apiVersion() { return RfCodes.API_VERSION; }

        // Needs no session or caller check; pwd and ptt are the trimmed node contents.
        @Override public String status() {
            return "dmr009=" + isDmr009()
                    + " open=" + open
                    + " pwd=" + readFile(PWD)
                    + " ptt=" + readFile(PTT)
                    + " port=" + serial.isOpen()
                    + " audio=" + TinyAudio.isAvailable()
                    + " api=" + RfCodes.API_VERSION;
        }

        @Override public int frameSize() {
            TinyAudio a = audio;
            // 0 when no audio stack is open.
            return a != null ? a.frameSize() : 0;
        }

        @Override public int startSession(IRfBridgeListener l) {
            return startSessionFlags(l, 0);
        }

        @Override public int startSessionFlags(IRfBridgeListener l, int flags) {
            // The only signature check; later calls rely on the UID that openSession records.
            if (!callerAllowed()) {
                counters.incrementAndGet(RfCodes.CNT_REJECTED);
                return RfCodes.ERR_CALLER;
            }
            return openSession(l, flags);
        }

        @Override public void stopSession() {
            // Ignored unless the caller owns an open session; unlike checkCaller, it leaves
            // CNT_REJECTED unchanged.
            if (!open || Binder.getCallingUid() != sessionUid) return;
            final long token = Binder.clearCallingIdentity();
            try {
                closeSession("app closed the session");
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override public boolean sendFrame(byte[] frame) {
            // Accepts frames of 1 to 4096 bytes; counted only when the whole frame was written.
            if (!checkCaller() || frame == null || frame.length == 0 || frame.length > 4096) {
                return false;
            }
            boolean ok = serial.write(frame);
            if (ok) counters.incrementAndGet(RfCodes.CNT_FRAMES_OUT);
            return ok;
        }

        @Override public boolean setPtt(boolean transmit) {
            if (!checkCaller()) return false;
            TinyAudio a = audio;
            if (a == null) return false;
            final long token = Binder.clearCallingIdentity();
            try {
                // Keying here opens the audio write stream and arms the watchdog timer; nothing is
                // written to the serial port.
                if (transmit) {
                    boolean ok = a.openWrite();
                    if (ok) {
                        // The timestamp is set before txOpen, so the watchdog never sees transmit
                        // open with a stale time.
                        lastAudioMs = System.currentTimeMillis();
                        txOpen = true;
                    }
                    return ok;
                }
                // Release never writes unkeyFrame, and clearing txOpen also stops the watchdog and
                // closeSession from sending it.
                txOpen = false;
                a.closeWrite();
                return true;
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override public boolean writeAudio(byte[] pcm) {
            if (!checkCaller() || pcm == null || pcm.length == 0) return false;
            TinyAudio a = audio;
            if (a == null) return false;
            final long token = Binder.clearCallingIdentity();
            try {
                // Refreshed before the write, so even a failed write holds off the watchdog;
                // txOpen is not required.
                lastAudioMs = System.currentTimeMillis();
                boolean ok = a.writeFrame(pcm);
                if (ok) counters.incrementAndGet(RfCodes.CNT_AUDIO_OUT);
                return ok;
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override public long[] counters() {
            long[] out = new long[RfCodes.CNT_LENGTH];
            // No caller check; slots are read one by one.
            for (int i = 0; i < RfCodes.CNT_LENGTH; i++) out[i] = counters.get(i);
            return out;
        }

        @Override public boolean restartRxAudio() {
            if (!checkCaller()) return false;
            TinyAudio a = audio;
            if (a == null) return false;
            final long token = Binder.clearCallingIdentity();
            try {
                // Restarts capture on the existing audio stack with the same callback openSession
                // uses.
                return a.startRx((data, len) -> onRxAudio(data, len));
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override public String readNode(String name) {
            String path = nodePath(name);
            // A name nodePath rejects, or an unreadable node, yields an empty string.
            return path == null ? "" : readFile(path);
        }

        @Override public boolean writeNode(String name, String value) {
            if (!checkCaller()) return false;
            // Values up to 64 characters; the node must already exist, so only existing files
            // directly inside DMR_DIR can be written.
            if (value == null || value.length() > 64) return false;
            String path = nodePath(name);
            if (path == null || !new File(path).exists()) return false;
            final long token = Binder.clearCallingIdentity();
            try {
                return writeFile(path, value);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override public boolean setBaud(int baud) {
            if (!checkCaller()) return false;
            // Changes the live port only; the next session opens at BAUD again.
            return serial.setBaud(baud);
        }

        @Override public boolean setTxSafety(byte[] frameOnIdle, int maxSilentMs) {
            if (!checkCaller()) return false;
            // A null frame clears the un-key frame; an empty or over-4096-byte frame rejects the
            // whole call and changes neither setting.
            if (frameOnIdle != null && (frameOnIdle.length == 0 || frameOnIdle.length > 4096)) {
                return false;
            }
            unkeyFrame = frameOnIdle == null ? null : frameOnIdle.clone();
            // Negative timeouts become 0, which disables the watchdog.
            RfBridgeService.this.maxSilentMs = Math.max(0, maxSilentMs);
            return true;
        }
    };

    /** Caller must own the current session. */
    private boolean checkCaller() {
        // Must run before clearCallingIdentity, since afterwards getCallingUid returns this
        // process's UID; each failure counts toward CNT_REJECTED.
        if (!open || Binder.getCallingUid() != sessionUid) {
            counters.incrementAndGet(RfCodes.CNT_REJECTED);
            return false;
        }
        return true;
    }
}
