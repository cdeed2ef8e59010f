package app.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP exchange as the event channel plans it: the URL, extra headers (null for none) and
 * how long it may take.
 */
public class HttpRequest {

    private final URL url;
    private final Map<String, String> headers;
    private int timeoutMs;

    public HttpRequest(String url, Map<String, String> headers, int timeoutMs) throws MalformedURLException {
        this.url = new URL(url);
        this.headers = headers;
        this.timeoutMs = timeoutMs;
    }

    public URL getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
