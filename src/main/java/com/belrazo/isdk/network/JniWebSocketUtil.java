package com.belrazo.isdk.network;

public class JniWebSocketUtil extends JniUiThreadUtil {
    private native void onUIPostMessage(long thisObject, long wsConnection, long param1, long param2);
    
    /**
     * Declared public, so callers outside the package can post; arguments pass through unchanged.
     */
    @Override
    public void onPostMessage(long thisObject, long wsConnection, long param1, long param2) {
        onUIPostMessage(thisObject, wsConnection, param1, param2);//there is no implementation, the real implementation is in the native
    }
}
