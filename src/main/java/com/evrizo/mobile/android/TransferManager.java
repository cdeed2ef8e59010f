/*
 * Builds transfer URLs under the calls URL from ContactsUris and sends three transfer requests
 * through the application's shared Volley request queue: a GET that checks whether the server
 * offers transfers, a POST that starts a transfer and returns its id, and a DELETE on
 * transfer/<id>. Each public method first builds its URI. When no calls URL is available, it
 * reports onError(0, "") at once and queues nothing. Otherwise the result arrives later through
 * the matching callback interface, and HTTP failures report the status code, which is 0 when there
 * was no HTTP response.
 */
package com.evrizo.mobile.android;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest3;
import network.RequestQueueHolder;
import network.TextRequest;

public class TransferManager {
    /**
     * Created on the first getInstance call and reused afterwards. The class keeps no per-request
     * state, so each call stands on its own.
     */
    private static TransferManager instance = null;

    private String LOG_TAG = "HttpInitiatedTransferManager";

    private TransferManager() {

    }

    public static TransferManager getInstance() {
        if(instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    /**
     * Appends "transfer" and the id as path segments, which Uri.Builder percent-encodes; for a
     * calls URL ending in /calls and id abc the result ends in /calls/transfer/abc. Returns null
     * when ContactsUris has no calls URL, and callers turn that into onError(0, "").
     */
    private Uri buildTransferUri(String transferId) {
        Uri uri = ContactsUris.getCallsUrl();

        if(uri == null) {
            return null;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.appendPath("transfer");
        builder.appendPath(transferId);

        return builder.build();
    }

    /**
     * Same base path as buildTransferUri but without an id; checkTransferSupport sends its GET
     * here.
     */
    private Uri buildBaseTransferUri() {
        Uri uri = ContactsUris.getCallsUrl();

        if(uri == null) {
            return null;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.appendPath("transfer");
        return builder.build();
    }

    /**
     * Produces transfer?transferType=<TYPE>&destination=<destination>, and returns null when there
     * is no calls URL.
     */
    private Uri buildTransferUriWithType(String destination, AppSettings.TransferType transferType) {
        Uri uri = ContactsUris.getCallsUrl();

        if(uri == null) {
            return null;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.appendPath("transfer");

        String type;
        // ATTENDED_TRANSFER and BLIND_TRANSFER are sent by their enum name. Any other type is
        // replaced by the constant whose ordinal is the stored FeatureTransfer setting (default
        // 0), so a stored 1 selects values()[1]. The setting must hold a valid ordinal, or the
        // array access throws.
        switch(transferType) {
            case ATTENDED_TRANSFER:
            case BLIND_TRANSFER:
                type = transferType.name();
                break;

            default:
                type = AppSettings.TransferType.values()[AppSettings.getInstance().getInt(AppSettings.SettingKey.FeatureTransfer, 0)].name();
                break;
        }

        // appendQueryParameter encodes both values, so a destination containing '+' or spaces
        // reaches the server intact.
        builder.appendQueryParameter("transferType", type);
        builder.appendQueryParameter("destination", destination);

        return builder.build();
    }

    /**
     * Sends DELETE to transfer/<transferId>. The response body is ignored, and any successful
     * response reports onSuccess. Without a calls URL, onError is reported with code 0.
     */
    public void requestTransfer(final String transferId, final TransferRequestCallback callback) {
        Uri transferUri = buildTransferUri(transferId);
        if(transferUri == null) {
            callback.onError(0, "");
            return;
        }
        String uri = transferUri.toString();

        // TRANSFER
        TextRequest request = new TextRequest(
                com.android.volley.Request.Method.DELETE,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The code stays 0 when the failure carries no HTTP response, such as a
                    // timeout or lost connection, which callers can tell apart from server status
                    // codes.
                    int code = 0;
                        if (null != error && null != error.networkResponse) {
                            code = error.networkResponse.statusCode;
                        }

                        String message = RequestQueueHolder.parseErrorBody(error);
                        callback.onError(code, message);
                    }
                });

            // Queuing is the last step, so the listeners only run after this method has returned.
            EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    /**
     * A successful GET on transfer means transfers are supported, and a 404 means they are not.
     * Any other failure goes to onError, including one with no HTTP response (code 0).
     */
    public void checkTransferSupport(final TransferSupportCallback callback) {
        Uri baseUri = buildBaseTransferUri();
        if(baseUri == null) {
            callback.onError(0, "");
            return;
        }
        String uri = baseUri.toString();

        // Check transfer support
        TextRequest request = new TextRequest(
                com.android.volley.Request.Method.GET,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onResult(true);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int code = 0;
                        if (null != error && null != error.networkResponse) {
                            code = error.networkResponse.statusCode;
                        }
                        String message = RequestQueueHolder.parseErrorBody(error);
                        // Only a 404 counts as "not supported"; for example, a 500 or 403 is
                        // reported as an error rather than as false.
                        if(code == 404) {
                            callback.onResult(false);
                        } else {
                            callback.onError(code, message);
                        }
                    }
                });

        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    /**
     * Posts an empty JSON object to the typed transfer URL and passes the id from the response to
     * onIdReceived.
     */
    public void startTransfer(String destination, AppSettings.TransferType transferType, final TransferStartCallback callback) {
        Uri transferUri = buildTransferUriWithType(destination, transferType);
        if(transferUri == null) {
            callback.onError(0, "");
            return;
        }
        String uri = transferUri.toString();

        // Transfer Start
        JsonRequest3 request = new JsonRequest3(
                com.android.volley.Request.Method.POST,
                uri,
                new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Expects a response shaped like {"transferId":{"id":"..."}}; optString
                        // yields "" when id is absent.
                        JSONObject transferId = response.optJSONObject("transferId");
                        String id = transferId.optString("id");

                        callback.onIdReceived(id);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int code = 0;
                        if (null != error && null != error.networkResponse) {
                            code = error.networkResponse.statusCode;
                        }
                        // Unlike the other two methods, onError here gets a code taken from the
                        // error body instead of the body text. It is the "code" of the first entry
                        // in the body's "field" array, for example "X" for
                        // {"field":[{"code":"X"}]}. It stays "" when the body is not JSON, has no
                        // such array, or the entry has no code.
                        String errorCode = "";
                        String body = RequestQueueHolder.parseErrorBody(error);
                        try {
                            JSONObject bodyObject = new JSONObject(body);
                            JSONArray fieldCode = bodyObject.optJSONArray("field");

                            if(null != fieldCode && fieldCode.length() > 0) {

                                // The null fallback together with TextUtils.isEmpty keeps
                                // errorCode at "" for both a missing and an empty code.
                                String fieldErrorCode =  fieldCode.getJSONObject(0).optString("code", null);
                                if(!TextUtils.isEmpty(fieldErrorCode)) {
                                    errorCode = fieldErrorCode;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        callback.onError(code, errorCode);
                    }
                });


        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }



    /**
     * In all three interfaces, onError gets code 0 both when there is no calls URL and when the
     * request failed without an HTTP response.
     */
    public interface TransferSupportCallback {
        void onResult(boolean supported);
        void onError(int code, String message);
    }

    public interface TransferRequestCallback {
        void onSuccess();
        void onError(int code, String message);
    }

    public interface TransferStartCallback {
        void onIdReceived(String id);
        void onError(int code, String message);
    }
}
