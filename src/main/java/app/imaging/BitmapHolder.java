package app.imaging;

import android.os.Handler;
import android.os.Looper;

import b1.h_2;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import w0.a_2;

/**
 * Bundles the given caches and pools with a Handler on the main looper, so posted work runs on the
 * UI thread.
 */
public final class BitmapHolder {

    private final BitmapPool bitmapPool;
    private final a_2 resourcePool;
    private final h_2 memoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    public BitmapHolder(h_2 memoryCache, BitmapPool bitmapPool, a_2 resourcePool) {
        this.memoryCache = memoryCache;
        this.bitmapPool = bitmapPool;
        this.resourcePool = resourcePool;
    }
}
