/*
 * Keeps one Volley request queue and image loader per application context, created lazily by the
 * synchronized getInstance. Bitmaps fetched through the loader are held in an in-memory LRU cache
 * keyed by URL. When getInstance is called for a different application context, the old queue is
 * stopped and a fresh instance replaces it.
 */
package com.obvefen.core.mmc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the application's one Volley image loader, with its images cached in memory.
 * @hide
 */
public class MessageUtil {

    /**
     * With LruCache's default sizeOf this counts bitmaps, not bytes: the 21st put evicts the least
     * recently used one.
     */
    private static final int CACHED_IMAGES = 20;

    private static MessageUtil instance;

    private final Context applicationContext;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private MessageUtil(Context applicationContext) {
        this.applicationContext = applicationContext;
        requestQueue = Volley.newRequestQueue(applicationContext);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHED_IMAGES);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized MessageUtil getInstance(Context context) {
        // Compared by identity with the application context, so any activity of the same app
        // reuses the instance.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            if (instance != null) {
                // another application (a new test's): its queue's threads end
                instance.requestQueue.stop();
            }
            // The application context is kept rather than the one passed, so no activity is held
            // by the singleton.
            instance = new MessageUtil(context.getApplicationContext());
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
