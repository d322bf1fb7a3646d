// Session events from the bridge, called from its reader and capture threads.
package com.syvezo.rfhelperbridge;

oneway interface IRfBridgeListener {
    void onState(int code, String detail);
    void onFrame(in byte[] frame);
    void onAudio(in byte[] data, int len);
}
