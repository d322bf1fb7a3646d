/*
 * Wraps a native descriptor for a serial device. open closes any earlier descriptor before
 * opening, and read, write and setBaud take fd into a local once per call and fail when it is -1.
 * open and close synchronize on the instance, while writes serialize on a separate lock, so reads
 * are never blocked by writers.
 */
package com.syvezo.rfhelperbridge;

/**
 * Serial port accessed through JNI.
 */
final class SerialPort {
    static {
        System.loadLibrary("ulefonerfserial");
    }

    /**
     * -1 means closed; any non-negative value came from nativeOpen.
     */
    private volatile int fd = -1;
    private final Object writeLock = new Object();

    synchronized boolean open(String path, int baud) {
        // Closes any open descriptor first so reopening does not leave one open.
        close();
        fd = nativeOpen(path, baud);
        return fd >= 0;
    }

    boolean isOpen() {
        return fd >= 0;
    }

    boolean setBaud(int baud) {
        int f = fd;
        return f >= 0 && nativeSetBaud(f, baud) == 0;
    }

    boolean write(byte[] data) {
        int f = fd;
        if (f < 0) return false;
        synchronized (writeLock) {
            // True only when the native call reports the whole buffer written; a short write
            // counts as failure.
            return nativeWrite(f, data, data.length) == data.length;
        }
    }

    /** Returns bytes read, 0 when no data, negative on error or when closed. */
    int read(byte[] buf) {
        int f = fd;
        if (f < 0) return -1;
        return nativeRead(f, buf, buf.length);
    }

    synchronized void close() {
        int f = fd;
        fd = -1;
        if (f >= 0) nativeClose(f);
    }

    private static native int nativeOpen(String path, int baud);

    private static native int nativeSetBaud(int fd, int baud);

    private static native int nativeWrite(int fd, byte[] data, int len);

    private static native int nativeRead(int fd, byte[] buf, int len);

    private static native void nativeClose(int fd);
}
