package com.belrazo.isdk.protocol;

import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonResponse contains json reponse infos from server.
 * 
 */
public class JsonResponse {

    // this is not valid json response, need check the response
    private static final String INVALID_RESP = "null\n";

    /**
     * Canned bodies used when the server string is empty or "null\n".
     */
    private static final String JSON_SUCCESS = "{\"code\": \"RESPONSE_SUCCESS\"}";
    private static final String JSON_PENDING = "{\"code\": \"RESPONSE_PENDING\"}";
    private static final String JSON_ERROR = "{\"code\": \"RESPONSE_ERROR\"}";

    private JSONObject mJsonResponse = null;
    public String responseStr = null;
    public String responseState = null;
    public String responseCode = null;
    private ResponseCodeType responseCodeType;

    /**
     * If the string is not valid JSON, mJsonResponse stays null, so the getters return null or 0
     * and the code type stays unset.
     */
    private void parseResponse() {
        try {
            mJsonResponse = new JSONObject(responseStr);
            if (mJsonResponse.has("code")) {
                responseCode = mJsonResponse.optString("code", null);
                setResponseCodeType();
            }
            if (mJsonResponse.has("state")) {
                responseState = mJsonResponse.optString("state", null);
                mJsonResponse.put("state", responseState);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parse the response code
     * @see {@link ResponseCodeType}
     */
    private void setResponseCodeType() {
        // RESPONSE_FAILED and RESPONSE_ERROR both map to ERROR; unknown codes map to NONE. With no
        // "code" key this is never called and the type stays null.
        switch (responseCode) {
            case "RESPONSE_SUCCESS":
                responseCodeType = ResponseCodeType.SUCCESS;
                break;
            case "RESPONSE_PENDING":
                responseCodeType = ResponseCodeType.PENDING;
                break;
            case "RESPONSE_FAILED":
            case "RESPONSE_ERROR":
                responseCodeType = ResponseCodeType.ERROR;
                break;
            default:
                responseCodeType = ResponseCodeType.NONE;
                break;
        }
    }
    /**
     * Get the data from the json response
     * @return The datas {@link JsonResponseData}
     */
    public JsonResponseData getDatas() {
        if (mJsonResponse == null) {
            return null;
        }
        JsonResponseData response = null;
        JSONObject data = mJsonResponse.optJSONObject("data");
        if (data != null) {
            response = new JsonResponseData(data);
        }
        return response;
    }
    /**
     * Get the error detail from the json response
     * @return The error detail {@link JsonResponseData}
     * @deprecated replaced by {@link #getErrorCode()}
     */
    @Deprecated
    public JsonResponseData getError() {
        if (mJsonResponse == null) {
            return null;
        }
        
        JsonResponseData response = null;
        JSONObject data = mJsonResponse.optJSONObject("error");
        if (data != null) {
        	response = new JsonResponseData(data);
        }
        return response;
    }
    /**
     * Get the error code from the json response
     * @return The error code
     */
    public int getErrorCode() {
    	// 0 means there is no error object or it has no detail_code.
    	if (mJsonResponse == null) {
    		return 0;
    	}
    	JSONObject data = mJsonResponse.optJSONObject("error");
    	if (data != null) {
    		return data.optInt("detail_code",0);
    	}
    	return 0;
    }
    public String getErrorDescription() {
    	if (mJsonResponse == null) {
    		return null;
    	}
    	JSONObject data = mJsonResponse.optJSONObject("error");
    	if (data != null) {
    		// Gives "" when the error object has no description; null only when there is no error
    		// object.
    		return data.optString("description");
    	}
    	return null;
    }
    /**
     * Get the list of string from json response
     * @param key the key of json response
     * @return A of list of string
     */
    public String[] stringArrayValueWithKey(String key) {
        // Call only on a response whose string parsed as JSON. A missing or empty array gives
        // null, not an empty array.
        JSONArray array = mJsonResponse.optJSONArray(key);
        if (array == null || array.length() <= 0) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i, null);
        }
        return values;
    }
    
    /**
     * A default response parses as RESPONSE_SUCCESS.
     */
    public JsonResponse() {
        this(JSON_SUCCESS);
    }
    
    /**
     * Construct a JsonResponse
     * @param code The response code
     * @param responseString response string 
     */
    public JsonResponse(int code, String responseString) {
        // if the response is null Or "null\n", need convert to JSON string based on the response code
        if (TextUtils.isEmpty(responseString) || responseString.equals(INVALID_RESP)) {
            // Example: code 10001 with a null string yields {"code": "RESPONSE_PENDING"}, so
            // isRequestPending() is true. Any code other than 10000 or 10001, including 0, yields
            // the error body.
            if (code == RESPONSE_CODE_PENDING) {
                responseString = JSON_PENDING;
            } else if (code == RESPONSE_CODE_SUCCESS) {
                responseString = JSON_SUCCESS;
            } else {
                responseString = JSON_ERROR;
            }
        }
        if (responseString.equals(INVALID_RESP)) {
            Log.e("JsonResponse", "JsonResponse response is INVALID_RESP, need check internal SDK!");
        }
        responseStr = responseString;
        parseResponse();
    }
    
    /**
     * Construct a JsonResponse from string
     * 
     * @param responseString
     *            String to parse as JSON
     */
    public JsonResponse(String responseString) {
        responseStr = responseString;

        // An empty or null string skips parsing, so the code type, state and all data getters stay
        // null.
        if (!TextUtils.isEmpty(responseStr)) {
            parseResponse();
        }
    }

    /** Get the response code type {@link ResponseCodeType}
     * @return The response code type
     */
    public ResponseCodeType getCodeType() {
        return responseCodeType;
    }

    /**
     * Get the state stored in this JsonResponse
     * 
     * @return The state in this response
     */
    public String getState() {
        return responseState;
    }

    /**
     * Tests if the request is done by checking the response code type.
     * 
     * @return True if the response code type is SUCCESS or ERROR
     */
    public boolean isRequestDone() {
        // PENDING, NONE and an unset type all count as not done.
        if (responseCodeType == ResponseCodeType.SUCCESS
                || responseCodeType == ResponseCodeType.ERROR) {
            return true;
        }
        return false;
    }

    public boolean isRequestPending() {
        if (responseCodeType == ResponseCodeType.PENDING) {
            return true;
        }
        return false;
    }
    
    public boolean isRequestSuccess() {
    	if (responseCodeType == ResponseCodeType.SUCCESS) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return responseStr;
    }
    /**
     * The response type{@link JsonResponse#isRequestDone()}
     * SUCCESS,if the request success,{@link JsonResponse#isRequestSuccess()}
     * ERROR,if the request is error
     * PENDING,if the request need a long time to process
     * NONE,the response code is invalid
     */
    public enum ResponseCodeType {
        SUCCESS,
        ERROR,
        PENDING,
        NONE;
    }

    /**
     * Numeric codes the two-argument constructor uses to choose a canned body.
     */
    public static final int RESPONSE_CODE_NONE = 0;
    public static final int RESPONSE_CODE_SUCCESS = 10000;
    public static final int RESPONSE_CODE_PENDING = 10001;
    public static final int RESPONSE_CODE_ERROR = 10002;

    public enum ResponseErrorCode {
    }
}
