package com.belrazo.isdk.network;

/**
 * Base of the Jni*Util classes: the native core posts a message (id and three values) that is
 * handed back to it on the UI thread through onPostMessage.
 */
public abstract class JniUiThreadUtil {

    abstract void onPostMessage(long msgID, long param1, long param2, long param3);
}
