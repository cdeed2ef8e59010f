/*
 * Builds a JSON document of source-to-destination mappings for a web page to read through a
 * WebView JavaScript bridge. Callers add entries with add(), and get() returns the whole document
 * as text, shaped like {"maps":[{"src":..,"dst":..,"params":{..}}],"debug":"true"}. The debug flag
 * is set only when the boolean constructor receives true.
 */
package com.belrazo.core.webapp;

import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterfaceMap {
    private JSONObject root = new JSONObject();
    /**
     * root keeps a reference to this array, so entries appended by add() after construction still
     * appear in get().
     */
    private JSONArray maps = new JSONArray();

    {
        root.put("maps", maps);
    }

    public final String getObjectName() {
        return "IPC_MAP";
    }

    public void add(String src, String dst, Map<String, String> params) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("src", src);
        jsonObject.put("dst", dst);
        // A null params map leaves the "params" key out of that entry; it is not written as null.
        if (params != null) {
            JSONObject jsonParams = new JSONObject(params);
            jsonObject.put("params", jsonParams);
        }
        maps.put(jsonObject);
    }

    public JavaScriptInterfaceMap() throws JSONException {
    }

    public JavaScriptInterfaceMap(boolean isDebug) throws JSONException {
        if (isDebug) {
            root.put("debug", "true");
        }
    }

    @JavascriptInterface
    public String get() {
        return root.toString();
    }
}
