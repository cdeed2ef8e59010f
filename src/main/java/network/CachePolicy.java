package network;

import java.util.concurrent.TimeUnit;

/**
 * Cache durations for the requests of one service, in milliseconds. A cached response is served
 * as is for softTtl and is then refreshed from the network; it is not served at all after ttl.
 * With softTtl 0 every request waits for the server's answer.
 */
public class CachePolicy {

    public long softTtl = 0;
    public long ttl = TimeUnit.DAYS.toMillis(1);

    public long getCacheTtl() {
        return ttl;
    }

    public void setCacheTtl(long ttl) {
        this.ttl = ttl;
    }

    public void setSoftTtl(long softTtl) {
        this.softTtl = softTtl;
    }
}
