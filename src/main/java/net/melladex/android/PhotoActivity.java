/*
 * Loads photos off the main thread and shows them in a pager with one page per name. The batch
 * comes in through the static pending field. want() queues the page on screen and its neighbours
 * on a single worker thread. make() turns each position into a bitmap, either straight from a
 * content uri or from a file fetched into the cache. It then posts the result back to the main
 * thread, which records it in pics or failed and rebinds that page. The worker reads current and
 * gone, which the main thread writes; making, failed and pics change only on the main thread.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melladex.mobile.Engine;

// Swipe through a set of photos full-screen: the phone's own by uri, or a
// peer's by path. A peer's photos arrive into one cache directory, named for
// their position, and files far from the one on screen are deleted before the
// next is fetched.
public class PhotoActivity extends Activity {
    private static final String TAG = "MELLADEX";

    /**
     * This is handed over through a static field instead of the intent: onCreate takes it and
     * clears it, so only the first onCreate after open() gets the batch. A screen recreated for a
     * configuration change keeps its own batch; one recreated after the process died finds null
     * and finishes.
     */
    private static Batch pending;

    /**
     * Every result from the worker comes back through this handler, so the sets below and the
     * adapter are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With the default entry size of one, this holds at most five bitmaps. A page whose bitmap was
     * evicted is queued again when it is next bound.
     */
    private final LruCache<Integer, Bitmap> pics = new LruCache<>(5);
    /**
     * Positions queued or being decoded. A duplicate add returns false, so one position is never
     * queued twice. An entry is removed when make ends, on either path.
     */
    private final Set<Integer> making = new HashSet<>();
    /**
     * Positions whose load threw or decoded to null. They are never queued again while this
     * instance lives, and their page shows the failure note.
     */
    private final Set<Integer> failed = new HashSet<>();
    // decodes one photo at a time
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    private Batch batch;
    private ViewPager2 pager;
    private LinearLayout bar;
    private TextView title;
    private TextView count;
    /**
     * Written by the page callback on the main thread and read on the worker by make and fetch.
     */
    private volatile int current;
    /**
     * Set in onDestroy. make checks it both before loading and before storing the result.
     */
    private volatile boolean gone;

    // the phone's own photos, opened by content uri: nothing to download.
    static void openLocal(Activity a, List<String> names, List<Uri> uris, int start) {
        // names and uris must line up by index, and start must be a valid index into names, since
        // onCreate and paintBar use it as is.
        Batch b = new Batch();
        b.device = "local";
        b.names.addAll(names);
        b.uris.addAll(uris);
        b.start = start;
        open(a, b);
    }

    /**
     * names and paths line up by index. device is handed unchanged to the engine's fetch.
     */
    static void openRemote(Activity a, String device, List<String> names, List<String> paths, int start) {
        Batch b = new Batch();
        b.device = device;
        b.names.addAll(names);
        b.paths.addAll(paths);
        b.start = start;
        open(a, b);
    }

    /**
     * pending is set before startActivity so that the new screen's onCreate finds it.
     */
    private static void open(Activity a, Batch b) {
        pending = b;
        a.startActivity(new Intent(a, PhotoActivity.class));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A fresh start takes pending. A recreated screen takes the batch returned by
        // onRetainNonConfigurationInstance, which is null after the process died.
        batch = saved == null ? pending : (Batch) getLastNonConfigurationInstance();
        pending = null;
        // Finishing on an empty batch means every later names.get(current) has an entry to read.
        if (batch == null || batch.names.isEmpty()) { finish(); return; }
        // After recreation the page last shown comes back from "at", written in
        // onSaveInstanceState.
        current = saved != null ? saved.getInt("at", batch.start) : batch.start;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager2(this);
        pager.setAdapter(new Pages());
        // one page either way of the one on screen
        pager.setOffscreenPageLimit(1);
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(bar(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        // The listener is registered only after this jump, so the first page's bar and loading are
        // started by the explicit calls below.
        pager.setCurrentItem(current, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                current = position;
                paintBar();
                want(position);
            }
        });
        paintBar();
        want(current);
    }

    /**
     * Hands the batch to the next instance across a configuration change.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        return batch;
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("at", current);
    }

    // a translucent top bar over the photo: the way back, the name and
    // position, and open-with.
    private View bar() {
        // Kept in a field because a tap on any page toggles its visibility.
        bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        int p = Ui.dp(this, 8);
        bar.setPadding(p, Ui.dp(this, 2), p, Ui.dp(this, 2));

        int side = Ui.dp(this, 48);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Color.WHITE);
        back.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        LinearLayout words = Ui.column(this);
        words.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        title = Ui.body(this, "");
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        count = Ui.muted(this, "");
        count.setTextColor(0xb3ffffff);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        words.addView(title);
        words.addView(count);
        bar.addView(words, Ui.grow());

        // hands the photo on screen to another app
        ImageButton out = new ImageButton(this);
        out.setImageResource(R.drawable.ic_act_share);
        out.setBackground(null);
        out.setColorFilter(Color.WHITE);
        out.setContentDescription(Ui.text("phone.photo.open_with"));
        out.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        out.setOnClickListener(v -> openWith());
        bar.addView(out);
        return bar;
    }

    /**
     * The count is one-based: current 0 in a batch of 12 shows "1 / 12".
     */
    private void paintBar() {
        title.setText(batch.names.get(current));
        count.setText((current + 1) + " / " + batch.names.size());
    }

    // the page on screen and its two neighbours, no more.
    private void want(int pos) {
        // The executor runs tasks in order, so the page on screen is decoded first, then the next,
        // then the previous. For pos 0 of 3 photos, 0 and 1 are queued and -1 is skipped.
        int[] near = { pos, pos + 1, pos - 1 };
        for (int p : near) {
            if (p < 0 || p >= batch.names.size()) continue;
            if (pics.get(p) != null || failed.contains(p)) continue;
            // Already queued or decoding.
            if (!making.add(p)) continue;
            work.execute(() -> make(p));
        }
    }

    private void make(int pos) {
        // By the time this runs, the user may have swiped away. Then the position is released
        // without loading, so a later want can queue it again. For example, with 5, 6 and 4 queued
        // and the user jumping to 9, all three skip.
        if (gone || Math.abs(pos - current) > 1) { main.post(() -> making.remove(pos)); return; }
        Bitmap b = null;
        try {
            // A peer's photo is fetched to a file first and then decoded through its file uri.
            Uri uri = "local".equals(batch.device) ? batch.uris.get(pos) : Uri.fromFile(fetch(pos));
            b = decode(uri);
        } catch (Throwable t) {
            Log.w(TAG, "ui| photo " + batch.names.get(pos) + ": " + t);
        }
        final Bitmap out = b;
        main.post(() -> {
            making.remove(pos);
            if (gone) return;
            if (out == null) failed.add(pos); else pics.put(pos, out);
            // Rebinding the page swaps its spinner for the bitmap or the failure note.
            RecyclerView.Adapter<?> pages = pager.getAdapter();
            if (pages != null) pages.notifyItemChanged(pos);
        });
    }

    private File photos() {
        return new File(getCacheDir(), "photos");
    }

    // the cache file name for a position: "<position>_<name>", with the name
    // reduced to its last path component so it stays in the photos directory
    private String cacheName(int pos) {
        // For example, position 3 named "DCIM/a.jpg" gives "3_a.jpg". The prefix keeps same-named
        // photos apart and is what fetch parses back.
        return pos + "_" + new File(batch.names.get(pos)).getName();
    }

    // a peer's photo, fetched into the cache as "<position>_<name>" unless it
    // is already there
    private File fetch(int pos) throws Exception {
        File dir = photos();
        String name = cacheName(pos);
        File kept = new File(dir, name);
        // Swiping back to a page still within two positions finds its file here and skips the
        // download.
        if (kept.isFile()) return kept;
        // drop cached files more than two pages away before asking for more
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) {
            // The position is the text before the first '_'. With current at 7, "4_x.jpg" is
            // deleted because it is three away, and "5_y.jpg" is kept. Names without a numeric
            // prefix are left alone.
            int under = f.getName().indexOf('_');
            if (under <= 0) continue;
            try {
                int at = Integer.parseInt(f.getName().substring(0, under));
                if (Math.abs(at - current) > 2) f.delete();
            } catch (NumberFormatException e) { /* not one of ours */ }
        }
        Engine engine = EngineService.engine();
        if (engine == null) throw new IllegalStateException("no engine");
        // The photo is written into the cache directory under the given name, and the returned
        // path is the file that gets decoded.
        String got = engine.fetch(batch.device, batch.paths.get(pos), dir.getAbsolutePath(), name, null);
        return new File(got);
    }

    // downsampled to what the screen can show.
    private Bitmap decode(Uri uri) throws Exception {
        // The longer side of the display bounds both sides of the image, so a photo fits in either
        // orientation.
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        // From P on, ImageDecoder decodes straight to the target size. The EXIF rotation step
        // below is reached only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri),
                    (dec, info, src) -> {
                        int w = info.getSize().getWidth();
                        int h = info.getSize().getHeight();
                        // A 4000x3000 photo on a 2400 screen gives shrink 0.6 and a 2400x1800
                        // bitmap. A photo smaller than the screen has shrink of at least 1 and
                        // keeps its size.
                        float shrink = (float) screen / Math.max(w, h);
                        if (shrink < 1f)
                            dec.setTargetSize(Math.max(1, Math.round(w * shrink)),
                                    Math.max(1, Math.round(h * shrink)));
                    });
        }
        // The first pass reads only the dimensions, without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > screen) scale *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        Bitmap b;
        // Each pass opens a new stream because the previous decode has consumed its own.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            b = BitmapFactory.decodeStream(in, null, opt);
        }
        // orientation is read separately: a camera shot is stored turned and
        // the EXIF tag says how to set it right side up.
        if (b == null) return null;
        int rotate = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
        } catch (Exception e) { /* no tag */ }
        if (rotate == 0) return b;
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(rotate);
        // A turned copy is made with filtering. Its width and height swap for 90 and 270.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Only the page on screen is handed on.
     */
    private void openWith() {
        Uri out;
        if ("local".equals(batch.device)) {
            out = batch.uris.get(current);
        } else {
            // only a peer's photo that is already in the cache can be handed on
            File f = new File(photos(), cacheName(current));
            if (!f.isFile()) return;
            try {
                // The authority must match a FileProvider declared for this package. A file
                // outside its configured paths raises IllegalArgumentException.
                out = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "ui| no uri for " + f + ": " + e);
                return;
            }
        }
        // The type comes from the name's extension, and the read grant lets the receiving app open
        // the uri.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(out, Ui.mimeOf(new File(batch.names.get(current))))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, Ui.text("phone.files.no_viewer"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This also runs when the screen is recreated for a configuration change, so a peer's cache is
     * emptied then too and the new instance fetches again.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        gone = true;
        // Queued loads are dropped and the running one is interrupted.
        work.shutdownNow();
        // a peer's cached photos do not outlive the screen, and a fetch still
        // running is cancelled
        if (batch != null && !"local".equals(batch.device)) {
            Engine engine = EngineService.engine();
            if (engine != null) engine.cancelFetch();
            File[] old = photos().listFiles();
            if (old != null) for (File f : old) f.delete();
        }
    }

    /**
     * One page per name. The content of each page comes only from pics and failed.
     */
    private final class Pages extends RecyclerView.Adapter<Pages.Page> {
        @NonNull @Override public Page onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // a page: the photo, a spinner while it loads, and a failure note
            FrameLayout page = new FrameLayout(PhotoActivity.this);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView pic = new ImageView(PhotoActivity.this);
            pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(pic, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ProgressBar wait = new ProgressBar(PhotoActivity.this);
            page.addView(wait, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            TextView why = Ui.muted(PhotoActivity.this, "");
            why.setTextColor(0xb3ffffff);
            page.addView(why, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // a tap toggles the bar
            page.setOnClickListener(v -> bar.setVisibility(
                    bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            return new Page(page);
        }

        /**
         * A page in neither set shows the spinner.
         */
        @Override public void onBindViewHolder(@NonNull Page page, int pos) {
            Bitmap b = pics.get(pos);
            boolean hasFailed = failed.contains(pos);
            page.pic.setImageBitmap(b);
            page.wait.setVisibility(b == null && !hasFailed ? View.VISIBLE : View.GONE);
            page.why.setVisibility(hasFailed ? View.VISIBLE : View.GONE);
            page.why.setText(Ui.text("phone.photo.failed"));
            // Re-queues a position whose bitmap was evicted from pics, or one dropped by make's
            // distance check.
            if (b == null && !hasFailed) want(pos);
        }

        @Override public int getItemCount() {
            return batch.names.size();
        }

        /**
         * The children are read by index, so they must stay in the order onCreateViewHolder adds
         * them: photo, spinner, note.
         */
        final class Page extends RecyclerView.ViewHolder {
            final ImageView pic;
            final ProgressBar wait;
            final TextView why;
            Page(FrameLayout root) {
                super(root);
                pic = (ImageView) root.getChildAt(0);
                wait = (ProgressBar) root.getChildAt(1);
                why = (TextView) root.getChildAt(2);
            }
        }
    }

    /**
     * names lines up by index with uris when device is "local", and with paths otherwise. The
     * other list stays empty.
     */
    private static final class Batch {
        String device;
        final List<String> names = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        int start;
    }
}
