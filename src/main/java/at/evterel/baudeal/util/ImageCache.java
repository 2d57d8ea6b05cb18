/*
 * A lazily made singleton. getImage answers from the LruCache when it holds a live bitmap;
 * otherwise a pool of three threads downloads and decodes the image, caches it and posts the
 * result. Both paths go through deliver, which posts to a Handler on the main looper, so callbacks
 * run later on the UI thread and never inside getImage.
 */
package at.evterel.baudeal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * Loads images over HTTP off the UI thread and keeps them in a memory cache of an eighth of the
 * heap. The callback runs on the UI thread with the url as its viewTag, and with a null bitmap
 * when the image could not be loaded.
 */
public class ImageCache {

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String viewTag);
	}

	private static ImageCache instance;
	private final ExecutorService loader = Executors.newFixedThreadPool(3);
	/**
	 * Capacity is in bytes, the same unit sizeOf counts in, so a 64 MB heap gives 8,388,608 bytes.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// A 400 by 300 ARGB_8888 bitmap has 1600 row bytes, so it counts as 480,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	public void getImage(final String url, final ImageCallback callback) {
		final Handler ui = new Handler(Looper.getMainLooper());
		// A null url skips the lookup; load then fails on it, and the callback gets null.
		Bitmap cached = url == null ? null : cache.get(url);
		// a view may have recycled the bitmap it showed: load it again then. A cached one is posted
		// too, so that a view still being built (a fragment's onCreateView) gets it once shown.
		if (cached != null && !cached.isRecycled()) {
			deliver(ui, callback, cached, url);
			return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url);
				// Failures are not cached, so a later call for the same url tries again.
				if (bitmap != null)
					cache.put(url, bitmap);
				deliver(ui, callback, bitmap, url);
			}
		});
	}

	private void deliver(Handler ui, final ImageCallback callback, final Bitmap bitmap, final String url) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				callback.imageLoaded(bitmap, url);
			}
		});
	}

	private Bitmap load(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			InputStream in = con.getInputStream();
			// The whole body is read into memory before decoding; each of the two timeouts is 15
			// seconds.
			byte[] data = IOUtils.toByteArray(in);
			in.close();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null)
				DebugLog.logE("ImageCache", "not an image: " + url);
			return bitmap;
		} catch (Exception e) {
			DebugLog.logE("ImageCache", "loading " + url + " failed: " + e);
			return null;
		} finally {
			// Disconnects on success and on failure alike.
			if (con != null)
				con.disconnect();
		}
	}

	public void clearCache() {
		cache.evictAll();
	}
}
