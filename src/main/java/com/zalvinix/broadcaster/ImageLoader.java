package com.zalvinix.broadcaster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny fail-soft image loader: a 60-entry in-memory LRU, a 3-thread pool and an empty view while loading
 * (nothing until the real image lands). Keyed by kind (`p|user` = picture, `a|user` = avatar) or by a
 * caller-supplied key for images fetched by path.
 */
final class ImageLoader {

    /**
     * No sizeOf override, so 60 counts bitmaps, not bytes; putting a 61st evicts the least
     * recently used entry.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(60);
    /**
     * At most three downloads run at once; further loads queue behind them.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    /** Profile picture (or avatar) of a username: set it on [view] when cached, otherwise fetch + set on success. */
    static void load(ImageView view, String host, String username, boolean avatar) {
        if (host == null || host.isEmpty() || username == null || username.isEmpty()) return;
        // Lower-cased with ROOT so "Alice" and "alice" share one entry; forget() normalises the
        // same way to find it.
        String key = (avatar ? "a|" : "p|") + username.toLowerCase(Locale.ROOT);
        // Tagged before the cache check, so a fetch still in flight for the view's previous key
        // sees a different tag and won't paint over this one.
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Clears the old picture so a reused view doesn't show someone else while this fetch runs.
        view.setImageDrawable(null);
        POOL.execute(() -> {
            Bitmap b = fetch(host, username, avatar);
            // Failures are never cached, so the next load retries.
            if (b == null) return;
            CACHE.put(key, b);
            MAIN.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(b); });
        });
    }

    /** An image the server serves at a path, cached under the given key. */
    static void loadPath(ImageView view, String host, String path, String key) {
        if (host == null || host.isEmpty() || path == null || !path.startsWith("/")) return;
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageDrawable(null);
        POOL.execute(() -> {
            Bitmap b = fetchUrl(Api.base(host) + path);
            if (b == null) return;
            CACHE.put(key, b);
            MAIN.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(b); });
        });
    }

    /** Drop a username's cached pictures so the next open re-fetches the fresh version. */
    static void forget(String username) {
        String u = username == null ? "" : username.toLowerCase(Locale.ROOT);
        CACHE.remove("a|" + u);
        CACHE.remove("p|" + u);
    }

    private static Bitmap fetch(String host, String username, boolean avatar) {
        try {
            // The query keeps the username's original case; only the cache key is lower-cased.
            String url = Api.base(host) + (avatar ? "/api/profiles/avatar?u=" : "/api/profiles/picture?u=")
                    + URLEncoder.encode(username, "UTF-8");
            return fetchUrl(url);
        } catch (UnsupportedEncodingException e) {
            return null; // UTF-8 is guaranteed on Android
        }
    }

    private static Bitmap fetchUrl(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000); c.setReadTimeout(8000);
            // Error bodies are never decoded; decodeStream itself yields null for undecodable
            // data.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) { return null; }
        finally {
            if (c != null) c.disconnect();
        }
    }
}
