/*
 * A lazily created singleton builds a Volley request queue on the application context and an
 * ImageLoader over it. The loader caches bitmaps in memory by URL and evicts the least recently
 * used ones first.
 */
package co.tortevo.gooutz.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One image loader for the whole app, with an in-memory bitmap cache.
 */
public class VolleyManager {

    private static VolleyManager instance;

    private final ImageLoader imageLoader;

    private VolleyManager(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // sizeOf measures the limit in bitmap bytes, so the cache holds 8 MiB in total. For
            // example, a 1000×1000 ARGB_8888 bitmap takes 4,000,000 bytes, so about two of them
            // fit.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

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

    /**
     * Only the first caller's context is used; later calls return the same instance.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
