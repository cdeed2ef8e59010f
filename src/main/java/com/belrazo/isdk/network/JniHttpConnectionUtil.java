package com.belrazo.isdk.network;

public class JniHttpConnectionUtil extends JniUiThreadUtil{

    private native void onUIPostMessage(long msgID, long param1, long param2, long param3);
    
    @Override
    void onPostMessage(long msgID, long param1, long param2, long param3) {
        onUIPostMessage(msgID, param1, param2, param3);//there is no implementation, the real implementation is in the native
    }
}
