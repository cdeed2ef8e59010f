/*
 * Keeps a Glide memory cache, bitmap pool and decode format, supplied once at construction,
 * together with a Handler tied to the main looper.
 */
package app.imaging;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemoryCache;

public final class BitmapHolder {

    private final BitmapPool bitmapPool;
    private final DecodeFormat decodeFormat;
    private final MemoryCache memoryCache;
    /**
     * The Handler is bound to the main looper, so any work posted through it runs on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    public BitmapHolder(MemoryCache memoryCache, BitmapPool bitmapPool, DecodeFormat decodeFormat) {
        this.memoryCache = memoryCache;
        this.bitmapPool = bitmapPool;
        this.decodeFormat = decodeFormat;
    }
}
