/*
 * Produces thumbnails for media files, decoding local ones on one two-thread pool and fetching
 * remote ones through the engine on another, and shows them in an ImageView. Both paths first tag
 * the view with a cache key and look that key up in one shared LRU cache bounded by bytes. On a
 * miss they hand the work to a background thread, which posts the finished bitmap back to the main
 * thread. There the bitmap is cached and set only if the view still carries the same tag, so a
 * rebound view never shows a stale picture. Remote loads also remember keys that gave no image and
 * peers whose fetch recently threw.
 */
package net.melladex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melladex.mobile.Engine;

final class Thumbs {

  private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private Thumbs() {}

  static boolean media(String name) {
    return image(name) || video(name);
  }

  static boolean image(String name) {
    name = name.toLowerCase(Locale.ROOT);
    return name.endsWith(".jpg")
        || name.endsWith(".jpeg")
        || name.endsWith(".png")
        || name.endsWith(".webp")
        || name.endsWith(".heic")
        || name.endsWith(".heif")
        || name.endsWith(".gif")
        || name.endsWith(".bmp");
  }

  private static boolean video(String name) {
    name = name.toLowerCase(Locale.ROOT);
    return name.endsWith(".mp4")
        || name.endsWith(".mov")
        || name.endsWith(".3gp")
        || name.endsWith(".mkv")
        || name.endsWith(".webm");
  }

  /**
   * The key includes px, so one file at two sizes gets two cache entries.
   */
  static void load(String path, ImageView view, int px) {
    String key = path + "@" + px;
    view.setTag(key);
    Bitmap hit = CACHE.get(key);
    if (hit != null) {
      view.setImageBitmap(hit);
      return;
    }
    // The tag is set before this return, so even an empty path cancels any earlier pending load
    // for this view.
    if (path.isEmpty()) return;
    WORK.execute(
        () -> {
          // The view may have been rebound while the job waited in the queue; returning here saves
          // the decode.
          if (!key.equals(view.getTag())) return;
          Bitmap bitmap = make(new File(path), px);
          if (bitmap == null) return;
          MAIN.post(
              () -> {
                // The bitmap is cached even when the view has moved on, so a later rebind to the
                // same key finds it at once.
                CACHE.put(key, bitmap);
                if (key.equals(view.getTag())) view.setImageBitmap(bitmap);
              });
        });
  }

  private static Bitmap make(File file, int px) {
    if (!file.isFile()) return null;
    // The video check uses the file name's extension only, not the file's content.
    boolean video = video(file.getName());
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Size size = new Size(px, px);
        return video
            ? ThumbnailUtils.createVideoThumbnail(file, size, null)
            : ThumbnailUtils.createImageThumbnail(file, size, null);
      }
      if (video)
        return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      // The sample doubles while halving again still leaves both sides at least px: a 4000x3000
      // image at px 200 stops at 8, decoding about 500x375.
      int sample = 1;
      while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) sample *= 2;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sample;
      return BitmapFactory.decodeFile(file.getPath(), options);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Each bitmap is counted by its byte size, so the 8 MiB limit bounds memory rather than the
   * number of entries.
   */
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };

  private static final ExecutorService NET = Executors.newFixedThreadPool(2);
  /**
   * Holds keys whose fetch returned no decodable image; nothing here removes them, so such a key
   * is never fetched again.
   */
  private static final Set<String> NONE =
      Collections.synchronizedSet(new HashSet<>());

  /**
   * Holds the time of each peer's last failed fetch; a peer is skipped for DOWN_BACKOFF_MS after
   * it and then tried again.
   */
  private static final Map<String, Long> DOWN =
      new ConcurrentHashMap<>();

  private static final long DOWN_BACKOFF_MS = 30_000;

  static boolean remoteImage(String name) {
    name = name.toLowerCase(Locale.ROOT);
    return name.endsWith(".jpg")
        || name.endsWith(".jpeg")
        || name.endsWith(".png")
        || name.endsWith(".gif");
  }

  static void loadRemote(
      String peer, String path, long size, long modified, ImageView view, int px) {
    // Size and modification time are part of the key, so a changed remote file misses both the
    // cache and the NONE set.
    String key = peer + "|" + path + "|" + size + "|" + modified;
    view.setTag(key);
    Bitmap hit = CACHE.get(key);
    if (hit != null) {
      view.setImageBitmap(hit);
      return;
    }
    Long downAt = DOWN.get(peer);
    if (NONE.contains(key) || (downAt != null && System.currentTimeMillis() - downAt < DOWN_BACKOFF_MS))
      return;
    NET.execute(
        () -> {
          if (!key.equals(view.getTag())) return;
          Engine engine = EngineService.engine();
          if (engine == null) return;
          byte[] bytes;
          try {
            bytes = engine.thumb(peer, path);
          } catch (Exception e) {
            // A thrown fetch marks the whole peer down, while an empty or undecodable reply below
            // marks only this one key.
            DOWN.put(peer, System.currentTimeMillis());
            Log.w("MELLADEX", "ui| thumb " + peer + ": " + e);
            return;
          }
          Bitmap bitmap =
              bytes == null || bytes.length == 0
                  ? null
                  : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bitmap == null) {
            NONE.add(key);
            return;
          }
          MAIN.post(
              () -> {
                CACHE.put(key, bitmap);
                if (key.equals(view.getTag())) view.setImageBitmap(bitmap);
              });
        });
  }
}
