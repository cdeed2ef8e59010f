package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/**
 * Uploads image bytes as the request body (content type set with setContentType) and delivers
 * the raw response.
 */
public class ImageUploadRequest extends RawBodyRequest<NetworkResponse> {

    public ImageUploadRequest(int method, String url, byte[] image,
                              Response.Listener<NetworkResponse> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, image, null, listener, errorListener, 0, 0);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, cacheEntry(response));
    }
}
