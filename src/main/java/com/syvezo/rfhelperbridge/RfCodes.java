/*
 * Integer constants shared by the bridge service and its clients: negative result codes from
 * session start, state codes passed to the listener's onState, bit flags for startSessionFlags,
 * and slot indices into the counters array.
 */
package com.syvezo.rfhelperbridge;

/** Status and error codes of the bridge interface. */
public final class RfCodes {
    /**
     * Holds constants only and is never instantiated.
     */
    private RfCodes() {}

    // Interface revision.
    public static final int API_VERSION = 2;

    // Result codes (errors are negative)
    public static final int OK = 0;
    public static final int ERR_CALLER = -1;        // caller not allow-listed
    public static final int ERR_NOT_SUPPORTED = -2; // /sys/devices/platform/dmr009 absent
    public static final int ERR_PTT_HELD = -3;      // PTT is not released
    public static final int ERR_POWER = -4;         // modem pwd node refused to power up
    public static final int ERR_PORT = -5;          // /dev/ttyS0 open failed
    public static final int ERR_BUSY = -6;          // a different caller owns the session

    // Session states delivered through IRfBridgeListener.onState
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;
    public static final int STATE_RX = 3;           // reader loop is running
    /**
     * Sent for serial read errors and for the transmit watchdog, without closing the session.
     */
    public static final int STATE_ERROR = 9;

    // Session flags for startSessionFlags
    public static final int FLAG_STOP_VENDOR_APP = 1; // force-stop the vendor app first
    public static final int FLAG_NO_AUDIO = 2;        // skip the audio stack

    // Indices of IRfBridge.counters()
    public static final int CNT_FRAMES_IN = 0;
    public static final int CNT_FRAMES_OUT = 1;
    public static final int CNT_AUDIO_IN = 2;
    public static final int CNT_AUDIO_OUT = 3;
    public static final int CNT_REJECTED = 4;
    /**
     * One past the last index; sizes the service's counter array.
     */
    public static final int CNT_LENGTH = 5;
}
