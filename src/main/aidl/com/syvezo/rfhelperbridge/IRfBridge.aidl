// The bridge's binder interface; result, state, flag and counter codes are in RfCodes.
package com.syvezo.rfhelperbridge;

import com.syvezo.rfhelperbridge.IRfBridgeListener;

interface IRfBridge {
    int apiVersion();
    String status();
    int frameSize();
    int startSession(IRfBridgeListener l);
    int startSessionFlags(IRfBridgeListener l, int flags);
    void stopSession();
    boolean sendFrame(in byte[] frame);
    boolean setPtt(boolean transmit);
    boolean writeAudio(in byte[] pcm);
    long[] counters();
    boolean restartRxAudio();
    String readNode(String name);
    boolean writeNode(String name, String value);
    boolean setBaud(int baud);
    boolean setTxSafety(in byte[] frameOnIdle, int maxSilentMs);
}
