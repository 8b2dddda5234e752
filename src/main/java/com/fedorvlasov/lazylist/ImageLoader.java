package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews. The download and decoding run on a small thread pool, the
 * bitmap is set on the UI thread, and decoded bitmaps are kept in a MemoryCache.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * The URL each view waits for. A view reused for another URL before its download ends does
     * not get the older bitmap.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler;

    public ImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Must be called on the UI thread. A cached bitmap is shown at once; otherwise the download
     * starts and the view keeps what it shows until the bitmap arrives. On failure it stays as it
     * is.
     */
    public void DisplayImage(String url, ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            executorService.submit(new PhotoLoader(url, imageView));
        }
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Can't load " + url + ": " + ex);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean imageViewReused(String url, ImageView imageView) {
        String wanted = imageViews.get(imageView);
        return wanted == null || !wanted.equals(url);
    }

    private class PhotoLoader implements Runnable {
        private final String url;
        private final ImageView imageView;

        PhotoLoader(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (imageViewReused(url, imageView))
                return;
            final Bitmap bitmap = download(url);
            if (bitmap == null)
                return;
            // MemoryCache keeps its byte count outside its synchronized map, so the pool's
            // threads put one at a time.
            synchronized (memoryCache) {
                memoryCache.put(url, bitmap);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!imageViewReused(url, imageView))
                        imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
