package com.belrazo.isdk.network;

public class JniHttpConnectionMgrUtil extends JniUiThreadUtil {
    /**
     * Values reach native code by position; here msgID fills the thisObject slot.
     */
    private native void onUIPostMessage(long thisObject, long param1, long param2, long param3);
    
    /**
     * Forwards all four values unchanged and in order; no work happens in Java.
     */
    @Override
    void onPostMessage(long msgID, long thisObject, long param2, long param3) {
        onUIPostMessage(msgID, thisObject, param2, param3);//there is no implementation, the real implementation is in the native
    }
}
