package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.melladex.mobile.Engine;
import net.melladex.mobile.RdListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote-desktop viewer: the remote screen is decoded into a TextureView and
 * shown as a zoomable, pannable picture; touches and the soft keyboard go back
 * as input events. Portrait puts a head bar above the stage and an input row
 * below it; landscape uses a 64dp side rail.
 *
 * Positions on the remote picture run 0..SPAN on each axis. A view is a
 * triple (x, y, side):
 *   canvas  vt  the part of the picture painted on screen
 *   view    vs  the part the currently shown frame was encoded for
 * The difference between the two is painted with TextureView.setTransform.
 */
public class RemoteDesktopActivity extends Activity {
    static final String EXTRA_DEVICE = "device";
    static final String EXTRA_DEVICE_NAME = "device_name";
    private static final String TAG = "MELLADEX";

    private static final int SPAN = 65536;             // picture/view/canvas line span
    private static final int SIDE_DP = 64;             // landscape rail width
    private static final int STAGE_BG = 0xFF181818;
    private static final int KBPS = 4000;
    private static final int FPS = 30;
    // how much larger than the canvas a pan asks for, and how far ahead of the finger
    private static final double PAN_OVER = 1.6, PAN_LEAD_MS = 150;
    private static final double PAN_PAD = 0.15;        // margin that must stay decoded before a re-request
    private static final long VIEW_MS = 100;           // view request cooldown
    private static final int ZOOM_OVER = 4;            // canvas may zoom this far past the smallest view
    private static final double FLING_TAU = 300, FLING_MIN = 0.05;  // decay time in ms; stop speed, px/ms
    private static final long SCROLL_MS = 100;         // a scroll after this long a pause starts fresh
    private static final SparseArray<String> softCodes = new SparseArray<>();
    static {
        softCodes.put(KeyEvent.KEYCODE_DEL, "Backspace");
        softCodes.put(KeyEvent.KEYCODE_FORWARD_DEL, "Delete");
        softCodes.put(KeyEvent.KEYCODE_ENTER, "Enter");
        softCodes.put(KeyEvent.KEYCODE_NUMPAD_ENTER, "Enter");
        softCodes.put(KeyEvent.KEYCODE_TAB, "Tab");
        softCodes.put(KeyEvent.KEYCODE_ESCAPE, "Escape");
        softCodes.put(KeyEvent.KEYCODE_DPAD_LEFT, "ArrowLeft");
        softCodes.put(KeyEvent.KEYCODE_DPAD_RIGHT, "ArrowRight");
        softCodes.put(KeyEvent.KEYCODE_DPAD_UP, "ArrowUp");
        softCodes.put(KeyEvent.KEYCODE_DPAD_DOWN, "ArrowDown");
        softCodes.put(KeyEvent.KEYCODE_MOVE_HOME, "Home");
        softCodes.put(KeyEvent.KEYCODE_MOVE_END, "End");
        softCodes.put(KeyEvent.KEYCODE_PAGE_UP, "PageUp");
        softCodes.put(KeyEvent.KEYCODE_PAGE_DOWN, "PageDown");
    }

    private String dev, devName;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService lane = Executors.newSingleThreadExecutor();

    private LinearLayout root;
    private FrameLayout stage;
    private TextureView view;
    private View note;
    private TextView msg, sub;
    private Decoder dec;
    private boolean front, ended, painted;
    private boolean grab;
    private boolean pressed;
    private int lastX, lastY;
    private boolean sized, keepVt;            // rd.size arrived yet; keep the canvas across the next one
    private int rw, rh, ow, oh;               // sizes reported by rd.size
    private int bw, bh;                       // stage box the stream was opened for
    private int picW, picH;                   // decoded picture size
    private int[] vt = { 0, 0, SPAN };        // canvas
    private int[] vs = { 0, 0, SPAN };        // view of the shown frame
    private int sentGen;                      // generation of the last view sent
    private int vsGen;                        // generation of the view shown
    private int showGen = -1;
    private volatile int gotGen = -1;         // generation decoded; rides the output PTS
    private final LinkedHashMap<Integer, int[]> vmap = new LinkedHashMap<>();   // views sent, by generation
    private long scrollAt;
    private long viewSentAt;
    private double velX, velY;                // recent canvas velocity, canvas units/ms
    private boolean gesturing;                // finger down OR fling running
    private boolean pinched;                  // pinch happened -> no fling until the next touch
    private double flingX, flingY, flingK;
    private long flingAt;
    private ImageView grabBtn;
    private ImageView soundBtn;
    private TypeSink sink;
    // latest grab move not yet sent; moves are coalesced on the lane
    private final AtomicReference<int[]> moveOwed = new AtomicReference<>();
    private float upSx, upSy;                 // screen point of the last left button-up
    private int[] upAtRemote;                 // remote point of the last left button-up
    private long upAt;

    private final RdListener listener = new RdListener() {
        @Override public void frame(String device, long seq, boolean key, long gen, byte[] au) {
            Decoder d = dec;
            // Frames for another device, or with no surface yet, are dropped.
            if (!device.equals(dev) || d == null) return;
            d.frame(au, key, (int) gen);
        }
        @Override public void push(String device, String type, String body) {
            if (!device.equals(dev)) return;
            if ("rd.size".equals(type)) try {
                JSONObject o = new JSONObject(body);
                int w = o.getInt("w"), h = o.getInt("h"), sentW = o.getInt("ow"), sentH = o.getInt("oh");
                ui.post(() -> resize(w, h, sentW, sentH));
            } catch (Exception e) { Log.w(TAG, "ui| rd size: " + e); }
        }
        @Override public void end(String device, String reason, String detail) {
            if (!device.equals(dev)) return;
            ui.post(() -> endedWith(reason, detail));
        }
    };

    private final TextureView.SurfaceTextureListener surfaces = new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
            dec = new Decoder(new Surface(st));
            // A new decoder needs a key frame to start.
            askKey();                        // a new decoder starts on a key frame: ask for one
        }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            if (dec != null) { dec.close(); dec = null; }
            // true: the TextureView releases the SurfaceTexture; the Surface itself is released by
            // close() on the decoder thread.
            return true;
        }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
            int g = gotGen;
            // The texture updates on every frame; shown() runs only when the decoded generation
            // changes.
            if (g >= 0 && g != showGen) { showGen = g; shown(g); }
        }
    };

    private final Runnable viewLater = this::sendView;   // a field so removeCallbacks finds it
    private final Runnable flingStep = new Runnable() {
        @Override public void run() {
            if (flingK == 0) return;                      // flingStop ended it
            int[] t = new int[3];
            long now = SystemClock.uptimeMillis();
            // For example, 16ms frames move flingX*16 units each step; a 200ms stall moves only
            // 50ms worth.
            long dt = Math.min(now - flingAt, 50);        // a hitch must not leap the content
            flingAt = now;
            t[0] = (int) Math.round(vt[0] + flingX * dt); t[1] = (int) Math.round(vt[1] + flingY * dt); t[2] = vt[2];
            t = clampT(t);
            // Comparing against the old vt after clampT shows which axis hit an edge.
            if (t[0] == vt[0]) flingX = 0; if (t[1] == vt[1]) flingY = 0;  // hit a wall: that axis stops
            // Kept as velX/velY so viewDuring leads the request in the fling's direction.
            velX = flingX; velY = flingY;
            vt = t;
            // exp(-dt/300): one 16ms step keeps about 95% of the speed, and after 300ms about 37%
            // is left.
            double decay = Math.exp(-dt / FLING_TAU);
            flingX *= decay; flingY *= decay;
            apply();
            // Speed in canvas units/ms times flingK (px per unit) is px/ms on screen, compared
            // with FLING_MIN.
            if (Math.hypot(flingX, flingY) * flingK < FLING_MIN) { flingStop(); gesturing = false; ui.removeCallbacks(viewLater); ui.postDelayed(viewLater, VIEW_MS); }
            else { viewDuring(); view.postOnAnimation(this); }
        }
    };
    private final Runnable viewDuringLater = () -> { if (gesturing) viewDuring(); };

    private final GestureDetector.SimpleOnGestureListener gestures = new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onDown(MotionEvent e) { return true; }
        // onSingleTapUp fires on the first tap at once and onDoubleTap on the second, so a double
        // tap sends two clicks that snap() joins into one spot.
        @Override public boolean onSingleTapUp(MotionEvent e) { if (grab) return true; click(e.getX(), e.getY(), 0); return true; }
        @Override public boolean onDoubleTap(MotionEvent e) {
            // grab already pressed the button for this touch: a second press-release
            // here would turn every grab touch into a double click
            if (!grab) click(e.getX(), e.getY(), 0);
            return true;
        }
        @Override public void onLongPress(MotionEvent e) { if (grab) return; click(e.getX(), e.getY(), 2); }

        @Override
        public boolean onScroll(MotionEvent from, MotionEvent e, float dx, float dy) {
            // grab owns the finger: the button is armed, panning would drag
            if (grab && e.getPointerCount() < 2) return true;
            // At full view there is nothing to pan, so scrolls are swallowed.
            float[] box = fitBox(); if (box == null || !sized || vt[2] >= maxS()) return true;
            gesturing = true;
            int[] t = new int[3];
            double pa = aspect();
            int[] old = vt;
            // Screen px to canvas units. For example, a 1000px box with side 10000 turns a 50px
            // scroll into 500 units. dx is positive when the finger moves left, so the content
            // follows the finger.
            t[0] = Math.round(vt[0] + dx / box[2] * vt[2]);
            t[1] = (int) Math.round(vt[1] + dy / box[3] * vt[2] * pa);
            t[2] = vt[2];
            vt = clampT(t);
            long now = SystemClock.uptimeMillis();
            long dt = Math.max(1, now - scrollAt);
            boolean fresh = dt >= SCROLL_MS;
            scrollAt = now;
            // Within SCROLL_MS of the last scroll, half the old velocity is kept and half the new
            // step added, which smooths out uneven event times.
            if (!fresh) { velX = velX * 0.5 + (vt[0] - old[0]) * 0.5 / dt; velY = velY * 0.5 + (vt[1] - old[1]) * 0.5 / dt; }
            else { double win = Math.max(1, e.getEventTime() - (from == null ? e.getEventTime() - 16 : from.getEventTime())); velX = (vt[0] - old[0]) / win; velY = (vt[1] - old[1]) / win; }
            apply();
            if (fresh) viewSentAt = 0;    // a pan after a pause may ask for a view at once
            viewSoon();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
            float[] box = fitBox();
            // After a pinch, or with one grab finger, no fling starts; at full view there is
            // nothing to coast over.
            if (grab && b.getPointerCount() < 2 || pinched || box == null || !sized || vt[2] >= maxS()) return false;
            // For example, a 1000px box over canvas side 10000 gives k=0.1.
            double k = box[2] / vt[2];               // screen px per canvas unit
            if (Math.hypot(vx, vy) / 1000.0 < FLING_MIN) return false;
            // Negative because the canvas moves against the finger. For example, vx=2000px/s with
            // k=0.1 gives -20 units/ms.
            flingX = -vx / 1000.0 / k;               // screen px/ms -> canvas units/ms
            flingY = -vy / 1000.0 / k;
            flingK = k; flingAt = SystemClock.uptimeMillis();
            gesturing = true;
            ui.removeCallbacks(viewLater);
            view.postOnAnimation(flingStep);
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scales = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector d) {
            float[] box = fitBox(); if (box == null || !sized) return true;
            gesturing = true; pinched = true; velX = velY = 0;     // zoom is not a fling: a later scroll must not coast
            int[] t = new int[3];
            double pa = aspect();
            // keep the picture point under the focus fixed while the side changes
            double rx = (d.getFocusX() - box[0]) / box[2], ry = (d.getFocusY() - box[1]) / box[3];
            double sx = vt[0] + vt[2] * rx, sy = vt[1] + vt[2] * ry * pa;
            // For example, scale factor 2 halves the side, clamped to minT..maxS.
            t[2] = Math.min(Math.max(Math.round(vt[2] / d.getScaleFactor()), minT()), maxS());
            t[0] = (int) Math.round(sx - rx * t[2]); t[1] = (int) Math.round(sy - ry * t[2] * pa);
            vt = clampT(t);
            apply();
            viewSoon();
            return true;
        }
    };

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        Intent it = getIntent();
        dev = it.getStringExtra(EXTRA_DEVICE);
        if (dev == null) { finish(); return; }
        devName = it.getStringExtra(EXTRA_DEVICE_NAME);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        root = new LinearLayout(this);
        root.setBackgroundColor(STAGE_BG);

        stage = new FrameLayout(this);
        stage.setBackgroundColor(STAGE_BG);
        view = new TextureView(this);
        view.setSurfaceTextureListener(surfaces);
        stage.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // the state note: "connecting…", errors, ended — over the stage
        LinearLayout noteBox = Ui.column(this);
        noteBox.setGravity(Gravity.CENTER);
        int pad = Ui.dp(this, 24);
        noteBox.setPadding(pad, pad, pad, pad);
        msg = Ui.body(this, "");
        msg.setGravity(Gravity.CENTER);
        noteBox.addView(msg, Ui.wrap());
        sub = Ui.muted(this, "");
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(this, 8), 0, 0);
        noteBox.addView(sub, Ui.wrap());
        note = noteBox;
        stage.addView(noteBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        GestureDetector detector = new GestureDetector(this, gestures);
        ScaleGestureDetector scaler = new ScaleGestureDetector(this, scales);
        stage.setOnTouchListener((v, e) -> {
            // The event still goes to the detectors below, so two fingers can pinch while grab is
            // on.
            if (grab) grabTouch(e);                 // the finger IS the remote mouse
            int action = e.getActionMasked();
            // Stops a running fling and re-allows one for this touch.
            if (action == MotionEvent.ACTION_DOWN) { flingStop(); pinched = false; }  // a fresh touch owns the canvas
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gesturing) {
                // A view for where the canvas came to rest is asked for VIEW_MS after the finger
                // lifts.
                gesturing = false; ui.removeCallbacks(viewLater); ui.postDelayed(viewLater, VIEW_MS);
            }
            scaler.onTouchEvent(e);
            detector.onTouchEvent(e);
            return true;
        });

        sink = new TypeSink();
        stage.addView(sink, new FrameLayout.LayoutParams(1, 1));  // 1px keyboard sink
        // react only to size changes: an orientation flip re-boxes the stream,
        // anything else keeps the on-screen scale
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l == or - ol && b - t == ob - ot) return;
            // Only a landscape/portrait flip of the stage against the box the stream was opened
            // for re-boxes the stream; r-l > 0 and b-t > 0 skip a collapsed layout.
            if (bw > 0 && r - l > 0 && b - t > 0 && (r - l > b - t) != (bw > bh)) rebox(r - l, b - t);
            else keepScale(or - ol, ob - ot, r - l, b - t);
        });
        root.addView(stage);
        setContentView(root);
        arrange(wide(getResources().getConfiguration()));
        say("phone.rd.open", "");
    }

    @Override protected void onResume() {
        super.onResume();
        front = true;
        Engine e = EngineService.engine();
        if (e == null) { say("phone.status.starting", ""); return; }   // service still booting
        e.rdListen(listener);
        RdSound.it.onChange(this::soundLook);
        soundLook();
        open(e);
    }

    @Override protected void onPause() {
        super.onPause();
        // free the capture and stop the device streaming into a player that
        // is not there (finish()/home/recents/lock all come through here)
        front = false;
        Engine e = EngineService.engine();
        RdSound.it.onChange(null);
        if (e != null) {
            e.rdListen(null);
            // rdClose is queued behind every input and view already on the lane.
            lane.execute(() -> e.rdClose(dev));      // engine I/O stays off main
        }
        Decoder d = dec;
        // reset is posted to the decoder thread; the next frame must be a key frame.
        if (d != null) d.reset();                    // stale frames must not flash on return
        painted = false;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued run; nothing new is accepted.
        lane.shutdown();
        if (dec != null) { dec.close(); dec = null; }
    }

    private void open(Engine e) {
        ended = false;
        say("phone.rd.open", "");
        // Before the first layout the stage is 0x0, so open retries after layout, and only if
        // still in front.
        if (stage.getWidth() == 0 || stage.getHeight() == 0) { stage.post(() -> { if (front) open(e); }); return; }  // first layout not done yet
        bw = stage.getWidth(); bh = stage.getHeight();
        // The canvas is reset before rdOpen, so no rd.size of this session is mapped with an old
        // canvas.
        resetViews(false);                                 // fresh session: a fresh canvas
        int w = bw, h = bh;
        lane.execute(() -> {
            try {
                e.rdOpen(dev, FPS, KBPS, w, h);
                // Only if no frame has painted and the session has not ended; either would have
                // changed the note already.
                ui.post(() -> { if (front && !ended && !painted) say("phone.rd.up", ""); });
            } catch (Exception ex) {
                Log.i(TAG, "ui| rd open " + dev + ": " + ex);
                ui.post(() -> { ended = true; sayText(Ui.text("phone.rd.error"), ex.getMessage()); });
            }
        });
    }

    private void say(String key, String detail) { sayText(Ui.text(key), detail); }
    private void sayText(String t, String detail) {
        msg.setText(t);
        sub.setText(detail == null ? "" : detail);
        sub.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        note.setVisibility(View.VISIBLE);
    }

    private void endedWith(String reason, String detail) {
        ended = true;
        switch (reason) {
            case "busy": say("phone.rd.busy", Ui.text("phone.rd.busy_sub")); break;
            case "capture": say("phone.rd.capture", Ui.text("phone.rd.capture_sub")); break;
            case "nocodec": say("phone.rd.nocodec", detail); break;
            case "lost": say("phone.rd.lost", Ui.text("phone.rd.lost_sub")); break;
            default: say("phone.rd.error", detail); break;
        }
    }

    // a frame of generation gen reached the screen: its view is now the shown one,
    // and every older view can go
    private void shown(int gen) {
        // A gen missing from vmap (evicted, or left over from before resetViews) is ignored. vs
        // then keeps the last view it knew.
        if (gen == vsGen || !vmap.containsKey(gen)) return; vsGen = gen; vs = vmap.get(gen);
        Iterator<Integer> it = vmap.keySet().iterator();
        while (it.hasNext() && it.next() != gen) it.remove();
        apply();
    }

    private void askKey() {
        Engine e = EngineService.engine();
        if (e != null) e.rdKeyframe(dev);
    }

    private void picture(int w, int h) {
        if (w == picW && h == picH) return;
        picW = w; picH = h; apply();
    }

    private void paintedFirst() {
        if (painted || ended) return;
        painted = true;
        note.setVisibility(View.GONE);
    }

    // sized=false FIRST: nothing is mapped with an old session's sizes.
    private void resetViews(boolean keep) { sized = false; keepVt = keep; sentGen = 0; vsGen = 0; showGen = -1; gotGen = -1; vmap.clear(); vmap.put(0, new int[] { 0, 0, SPAN }); vs = vmap.get(0); if (!keep) vt = new int[] { 0, 0, SPAN }; apply(); }

    // the first rd.size of a session sets the initial view and canvas
    private void resize(int screenW, int screenH, int sentW, int sentH) {
        rw = screenW; rh = screenH; ow = sentW; oh = sentH; sized = true;
        // Only the first rd.size after resetViews sets the view and canvas; later ones only update
        // the sizes.
        if (sentGen == 0 && vsGen == 0) {
            int[] c = cover();
            vmap.put(0, c);
            vs = c;
            // After rebox (keepVt) the old canvas is kept but clamped to the new sizes; otherwise
            // the whole picture is shown.
            vt = keepVt ? clampT(vt) : full(); keepVt = false; apply();
            sendView();
        }
    }

    /**
     * A view of side s covers s on x and s*pa on y, in SPAN units. For example, ow=oh=1000,
     * rw=2000, rh=1000 gives pa=2. It stays 1 until rd.size arrives or while any size is not
     * positive, so nothing divides by zero.
     */
    private double aspect() { return !sized || rw <= 0 || rh <= 0 || ow <= 0 || oh <= 0 ? 1 : (double) oh * rw / ((double) ow * rh); }

    // position of a segment of length s on 0..SPAN: clamped inside, or centred when it is longer
    private static int axis(double c, double s) { return (int) (s >= SPAN ? Math.round((SPAN - s) / 2) : Math.round(Math.min(Math.max(c, 0), SPAN - s))); }

    /**
     * When pa < 1 the side must grow until s*pa reaches SPAN. For example, pa=0.5 gives 131072.
     * For pa >= 1 it is SPAN.
     */
    private int maxS() { return (int) Math.ceil(SPAN * Math.max(1.0, 1.0 / aspect())); }      // the whole picture in view
    /**
     * For example, ow=1280 and rw=2560 give 32768. It is SPAN when ow >= rw or before rd.size.
     */
    private int minS() { return !sized || rw <= 0 || ow <= 0 || ow >= rw ? SPAN : (int) Math.floor((double) ow * SPAN / rw); }   // smallest view side the remote sends
    /**
     * For example, minS 32768 allows a canvas side down to 8192.
     */
    private int minT() { return !sized ? SPAN : (int) Math.ceil(minS() / (double) ZOOM_OVER); }  // smallest canvas side

    // the largest centred view that stays inside the picture
    private int[] cover() {
        int[] t = new int[3];
        double pa = aspect();
        // For example, pa=2 gives side 32768. Its y extent is then exactly SPAN, and x starts at
        // 16384.
        int side = (int) (Math.min(1.0, 1.0 / pa) * SPAN);
        t[0] = (SPAN - side) / 2; t[1] = (int) ((SPAN - Math.round(side * pa)) / 2); t[2] = side;
        return t;
    }

    // the whole picture, centred
    private int[] full() {
        int[] t = new int[3];
        int span = maxS();
        // The y extent is span*pa, not span, so the two axes are centred separately.
        t[0] = axis(0, span); t[1] = axis(0, span * aspect()); t[2] = span;
        return t;
    }

    private int[] clampT(int[] t) {
        int[] r = new int[3];
        // The side is clamped first: where the origin may go depends on the final side.
        int side = Math.min(Math.max(t[2], minT()), maxS());
        r[0] = axis(t[0], side); r[1] = axis(t[1], side * aspect()); r[2] = side;
        return r;
    }

    // the view to ask the remote for, given a canvas
    private int[] serverView(int[] t) { return serverView(t, 1, 0, 0); }

    // grow: view side over canvas side; ax, ay: shift of the centre, limited to the extra room
    private int[] serverView(int[] t, double grow, double ax, double ay) {
        int[] r = new int[3];
        double pa = aspect();
        // For example, canvas side 10000 with grow 1.6 gives a view side of 16000 (within
        // minS..maxS). That leaves slackX 3000 on each side.
        int side = Math.min(Math.max((int) Math.round(t[2] * grow), minS()), maxS());
        double slackX = Math.max((side - t[2]) / 2.0, 0), slackY = slackX * pa;  // pan inside that room
        // The lead (velocity × PAN_LEAD_MS) shifts the view centre toward the motion. It is cut to
        // the slack so the canvas stays inside the view asked for.
        double x = t[0] + t[2] / 2.0 + Math.max(-slackX, Math.min(slackX, ax));
        double y = t[1] + t[2] * pa / 2.0 + Math.max(-slackY, Math.min(slackY, ay));
        r[0] = axis(x - side / 2.0, side); r[1] = axis(y - side * pa / 2.0, side * pa); r[2] = side;
        return r;
    }

    // where the picture fits in the view: (left, top, width, height); null before the first frame size.
    private float[] fitBox() {
        float vw = view.getWidth(), vh = view.getHeight();
        if (picW <= 0 || picH <= 0 || vw == 0 || vh == 0) return null;
        // Letterbox fit. For example, a 1080x1920 view with a 1920x1080 picture gives s=0.5625,
        // box 1080x607.5, top 656.25.
        float s = Math.min(vw / picW, vh / picH);
        float w = picW * s, h = picH * s;
        return new float[] { (vw - w) / 2, (vh - h) / 2, w, h };
    }

    // paints the shown view (vs) where the canvas (vt) puts it, so finger motion
    // shows before a frame for the new view arrives
    private void apply() {
        float[] box = fitBox();
        if (box == null) return;
        double pa = aspect();
        // Above 1 when the shown frame covers more picture than the canvas, as during a zoom-in
        // before the new frame arrives.
        double scale = (double) vs[2] / vt[2];
        float vw = view.getWidth(), vh = view.getHeight();
        float tx = (float) (box[0] + (double) (vs[0] - vt[0]) / vt[2] * box[2]);
        float ty = (float) (box[1] + (vs[1] - vt[1]) / (vt[2] * pa) * box[3]);
        Matrix m = new Matrix();
        // TextureView stretches the buffer to the whole view; this scale undoes that and sizes the
        // frame to box × scale. For example, a 1080px view and box with vs side twice vt side
        // draws the frame 2160px wide.
        m.setScale((float) (box[2] * scale / vw), (float) (box[3] * scale / vh));
        m.postTranslate(tx, ty);
        view.setTransform(m);
        // A frame bigger than the canvas spills past the fitted box; the clip keeps it off the
        // bars around the picture.
        view.setClipBounds(new Rect(Math.round(box[0]), Math.round(box[1]), Math.round(box[0] + box[2]), Math.round(box[1] + box[3])));
    }

    private void flingStop() { flingK = 0; flingX = flingY = 0; view.removeCallbacks(flingStep); }

    /**
     * While a gesture runs, it tries now and again VIEW_MS later; otherwise one sendView fires
     * VIEW_MS after the last call.
     */
    private void viewSoon() { ui.removeCallbacks(viewLater); if (gesturing) { viewDuring(); ui.postDelayed(viewDuringLater, VIEW_MS); } else ui.postDelayed(viewLater, VIEW_MS); }

    // while moving: ask for a larger view ahead of the motion once the margin runs out
    private void viewDuring() {
        // At most one view request per VIEW_MS while moving; a fresh pan resets viewSentAt to 0 to
        // skip this wait.
        if (!sized || SystemClock.uptimeMillis() - viewSentAt < VIEW_MS) return;
        double pa = aspect();
        int[] cur = vmap.get(sentGen);
        int side = vt[2];
        // For example, side 10000 keeps a margin of 1500 units each side that must already be
        // decoded.
        double h = side * pa, padX = side * PAN_PAD, padY = PAN_PAD * h;
        // The margin is cut at the picture edge, unless the canvas itself already reaches past it
        // (a centred canvas longer than SPAN).
        double minX = Math.max(vt[0] - padX, Math.min(vt[0], 0)), minY = Math.max(vt[1] - padY, Math.min(vt[1], 0));
        double maxX = Math.min(vt[0] + side + padX, Math.max(vt[0] + side, SPAN)), maxY = Math.min(vt[1] + h + padY, Math.max(vt[1] + h, SPAN));
        // The +1 absorbs rounding of side*pa on the y edge.
        if (cur != null && minX >= cur[0] && minY >= cur[1] && maxX <= cur[0] + cur[2] && maxY <= cur[1] + cur[2] * pa + 1) return;
        send(serverView(vt, PAN_OVER, velX * PAN_LEAD_MS, velY * PAN_LEAD_MS));
    }

    private void sendView() {
        if (!sized) return;              // nothing to scale yet
        viewSentAt = SystemClock.uptimeMillis();
        int[] want = serverView(vt);
        // same side and the canvas still inside the last view sent: nothing to ask
        int[] cur = vmap.get(sentGen); double pa = aspect();
        // The same y rounding slack as in viewDuring.
        if (cur != null && cur[2] == want[2] && vt[0] >= cur[0] && vt[1] >= cur[1] && vt[0] + vt[2] <= cur[0] + cur[2] && vt[1] + vt[2] * pa <= cur[1] + cur[2] * pa + 1) return;
        send(want);
    }

    private void send(int[] t) {
        viewSentAt = SystemClock.uptimeMillis();
        // Generations wrap at 128, so a gen always fits the 7 PTS bits the decoder carries it in.
        // After 127 comes 0.
        sentGen = (sentGen + 1) & 127;
        // The remove is needed because a LinkedHashMap put on a key already present keeps the
        // key's old place. shown() relies on vmap order matching send order.
        vmap.remove(sentGen); vmap.put(sentGen, t);          // newest -> at the tail
        while (vmap.size() > 32) vmap.remove(vmap.keySet().iterator().next());
        int gen = sentGen;
        lane.execute(() -> {             // ordered on the lane rd.input uses
            Engine e = EngineService.engine();
            if (e == null) return;
            try { e.rdView(dev, t[0], t[1], t[2], gen); }
            catch (Exception ex) { Log.i(TAG, "ui| rd view " + dev + ": " + ex); }
        });
    }

    // the stage changed size: keep the on-screen scale of the picture around the canvas centre
    private void keepScale(int oldVw, int oldVh, int vw, int vh) {
        // At full view the canvas is re-fitted to full view rather than scaled.
        if (!sized || picW <= 0 || picH <= 0 || oldVw <= 0 || oldVh <= 0 || vt[2] >= maxS()) { if (sized && vt[2] >= maxS()) vt = full(); apply(); return; }
        int[] t = new int[3];
        float was = picW * Math.min((float) oldVw / picW, (float) oldVh / picH);
        float now = picW * Math.min((float) vw / picW, (float) vh / picH);
        double pa = aspect();
        // The same px per canvas unit as before. For example, a box that grows from 500px to
        // 1000px doubles the side, showing more picture at the same scale.
        int s = Math.round(vt[2] * now / was);
        t[0] = (int) Math.round(vt[0] + vt[2] / 2.0 - s / 2.0); t[1] = (int) Math.round(vt[1] + vt[2] * pa / 2.0 - s * pa / 2.0); t[2] = s;
        vt = clampT(t);
        apply(); viewSoon();
    }

    private void rebox(int w, int h) {
        bw = w; bh = h;
        resetViews(true);
        lane.execute(() -> {
            Engine e = EngineService.engine();
            if (e == null) return;
            try { e.rdRebox(dev, FPS, KBPS, w, h); }
            catch (Exception ex) { Log.i(TAG, "ui| rd rebox " + dev + ": " + ex); }
        });
    }

    // move + press + release at the touched remote point; b: 0 left, 2 right
    private void click(float sx, float sy, int b) {
        int[] p = norm(sx, sy, false);
        if (p == null) return;
        // The click is recorded as the last left button-up for the next snap().
        if (b == 0) { p = snap(sx, sy, p); leftUp(sx, sy, p); }
        final int x = p[0], y = p[1];
        try {
            input(new JSONArray()
                .put(new JSONObject().put("t", "m").put("x", x).put("y", y))
                .put(new JSONObject().put("t", "b").put("b", b).put("d", true).put("x", x).put("y", y))
                .put(new JSONObject().put("t", "b").put("b", b).put("d", false).put("x", x).put("y", y)));
        } catch (Exception e) { Log.w(TAG, "ui| rd click: " + e); }
    }

    // on-screen point -> remote point. null: outside the picture (unless clamped), or nothing painted yet.
    private int[] norm(float sx, float sy, boolean clampOnScreen) {
        // Before the first painted frame no touch maps to the remote.
        float[] box = fitBox(); if (box == null || !painted) return null;
        double pa = aspect();
        double x = vt[0] + (sx - box[0]) / box[2] * vt[2];
        double y = vt[1] + (sy - box[1]) / box[3] * vt[2] * pa;
        if (!clampOnScreen && (sx < box[0] || sx > box[0] + box[2] || sy < box[1] || sy > box[1] + box[3]
                || x < 0 || x > SPAN || y < 0 || y > SPAN)) return null;
        // The upper clamp is SPAN-1, so x and y stay in 0..SPAN-1.
        return new int[] { (int) Math.round(Math.max(0, Math.min(SPAN - 1, x))),
                           (int) Math.round(Math.max(0, Math.min(SPAN - 1, y))) };
    }

    // snaps a double-click's second press to the first one's remote point, so
    // the two clicks land on the same remote pixel
    private int[] snap(float sx, float sy, int[] p) {
        if (upAtRemote == null) return p;
        long dt = SystemClock.uptimeMillis() - upAt;
        float slop = Ui.dp(this, 24);
        // Within the double-tap timeout and 24dp of the last left button-up, the earlier remote
        // point is reused. A canvas that moved between the taps does not split the double click.
        if (dt <= ViewConfiguration.getDoubleTapTimeout() && Math.hypot(sx - upSx, sy - upSy) <= slop) return upAtRemote;
        return p;
    }

    private void leftUp(float sx, float sy, int[] p) {
        upAt = SystemClock.uptimeMillis(); upSx = sx; upSy = sy; upAtRemote = p;
    }

    // grab: a finger down presses the left button, moving drags, lifting releases
    private void grabTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int[] p = norm(e.getX(), e.getY(), false); if (p == null) return;
                p = snap(e.getX(), e.getY(), p);
                pressed = true; lastX = p[0]; lastY = p[1];
                mouse(new JSONArray().put(move(p[0], p[1])).put(button(0, true, p[0], p[1])));
                return;
            }
            case MotionEvent.ACTION_MOVE:
                // A second finger is left to the pinch; POINTER_DOWN has already released the
                // button.
                if (!pressed || e.getPointerCount() > 1) return;   // not pressed, or a second finger arrived
                int[] p = norm(e.getX(), e.getY(), true); if (p == null) return;
                if (p[0] != lastX || p[1] != lastY) { lastX = p[0]; lastY = p[1];
                    // only the newest position is sent: one lane task per batch of moves
                    if (moveOwed.getAndSet(p) == null) lane.execute(() -> { int[] t = moveOwed.getAndSet(null); if (t != null) send(new JSONArray().put(move(t[0], t[1]))); }); }
                return;
            case MotionEvent.ACTION_POINTER_DOWN:  // a second finger: zoom/pan, so let go of the button
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pressed) return;
                pressed = false;
                mouse(new JSONArray().put(button(0, false, lastX, lastY)));
                leftUp(e.getX(), e.getY(), new int[] { lastX, lastY });
                return;
        }
    }

    private static JSONObject move(int x, int y) { try { return new JSONObject().put("t", "m").put("x", x).put("y", y); } catch (JSONException e) { throw new IllegalStateException(e); } }
    private static JSONObject button(int b, boolean d, int x, int y) { try { return new JSONObject().put("t", "b").put("b", b).put("d", d).put("x", x).put("y", y); } catch (JSONException e) { throw new IllegalStateException(e); } }

    // a button event goes out after any owed move, so it lands where the finger last was
    private void mouse(JSONArray ev) { lane.execute(() -> { int[] t = moveOwed.getAndSet(null); JSONArray batch = new JSONArray(); if (t != null) batch.put(move(t[0], t[1])); for (int i = 0; i < ev.length(); i++) batch.put(ev.opt(i)); send(batch); }); }

    private void send(JSONArray ev) {
        Engine e = EngineService.engine(); if (e == null) return;
        try { e.rdInput(dev, new JSONObject().put("g", 0).put("ev", ev).toString()); }
        catch (Exception e2) { Log.i(TAG, "ui| rd input " + dev + ": " + e2); }
    }

    private void key(String code) {
        try {
            input(new JSONArray()
                .put(new JSONObject().put("t", "k").put("c", code).put("d", true))
                .put(new JSONObject().put("t", "k").put("c", code).put("d", false)));
        } catch (Exception e) { Log.w(TAG, "ui| rd key: " + e); }
    }

    // ordered lane -> a later rd.close can never overtake a queued keypress
    private void input(JSONArray ev) { lane.execute(() -> send(ev)); }

    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); arrange(wide(c)); }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // In landscape the bars are hidden again each time the window regains focus.
        if (focused && wide(getResources().getConfiguration())) systemBars(false);
    }

    private static boolean wide(Configuration c) { return c.orientation == Configuration.ORIENTATION_LANDSCAPE; }

    private void arrange(boolean wide) {
        // Removes every child but the stage; walking backwards keeps the indices valid.
        for (int i = root.getChildCount() - 1; i >= 0; i--) if (root.getChildAt(i) != stage) root.removeViewAt(i);
        root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams stageLp = wide ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                                                 : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        stage.setLayoutParams(stageLp);
        LinearLayout.LayoutParams rail = wide ? new LinearLayout.LayoutParams(Ui.dp(this, SIDE_DP), LinearLayout.LayoutParams.MATCH_PARENT)
                                              : Ui.fill();
        // Index 0 puts the head bar above the stage.
        if (!wide) root.addView(head(), 0, rail);            // top bar: back and name
        root.addView(keys(wide), rail);
        systemBars(!wide);
    }

    private LinearLayout head() {
        LinearLayout head = Ui.row(this);
        Ui.bar(this, head);
        int sq = Ui.dp(this, 48);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(this, R.color.pm_fg));
        back.setOnClickListener(v -> finish());
        int sidePad = Ui.dp(this, 8);
        head.setPadding(sidePad, Ui.dp(this, 2), sidePad, Ui.dp(this, 2));
        head.addView(back, new LinearLayout.LayoutParams(sq, sq));
        LinearLayout names = Ui.column(this);
        names.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        TextView t = Ui.body(this, Ui.text("phone.rd.row"));
        t.setSingleLine(true);
        names.addView(t, Ui.wrap());
        TextView n = Ui.muted(this, devName == null ? "" : devName);
        n.setSingleLine(true);
        names.addView(n, Ui.wrap());
        head.addView(names, Ui.grow());
        head.addView(soundButton(), new LinearLayout.LayoutParams(sq, sq));
        return head;
    }

    private ImageView soundButton() {
        soundBtn = new ImageView(this);
        soundBtn.setScaleType(ImageView.ScaleType.CENTER);
        soundBtn.setMinimumHeight(Ui.dp(this, 48));
        soundBtn.setColorFilter(Ui.color(this, R.color.pm_fg));
        soundBtn.setOnClickListener(v -> RdSound.it.toggle(this, dev, devName,
            err -> ui.post(() -> Toast.makeText(this, Ui.text("phone.rd.sound_failed") + (err == null ? "" : ": " + err), Toast.LENGTH_LONG).show())));
        soundLook();
        return soundBtn;
    }

    private void soundLook() {
        if (soundBtn == null) return;
        boolean on = RdSound.it.on(dev);
        soundBtn.setImageResource(on ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        soundBtn.setContentDescription(Ui.text(on ? "phone.rd.sound_off" : "phone.rd.sound_on"));
    }

    // the input controls: keyboard / grab / Esc / Tab / Enter, plus sound in landscape
    private LinearLayout keys(boolean wide) {
        LinearLayout keys = wide ? Ui.column(this) : Ui.row(this);
        Ui.bar(this, keys);
        ImageView kbd = new ImageView(this);
        kbd.setImageResource(R.drawable.ic_keyboard);
        kbd.setScaleType(ImageView.ScaleType.CENTER);
        kbd.setColorFilter(Ui.color(this, R.color.pm_fg));
        kbd.setMinimumHeight(Ui.dp(this, 48));
        kbd.setContentDescription("keyboard");
        kbd.setOnClickListener(v -> toggleKeyboard());
        keys.addView(kbd, wide ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)
                               : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        grabBtn = new ImageView(this);
        grabBtn.setImageResource(R.drawable.ic_grab);
        grabBtn.setScaleType(ImageView.ScaleType.CENTER);
        grabBtn.setMinimumHeight(Ui.dp(this, 48));
        // grab toggles; turning it off releases a button still held
        grabBtn.setOnClickListener(v -> {
            grab = !grab;
            if (!grab && pressed) { pressed = false; mouse(new JSONArray().put(button(0, false, lastX, lastY))); }
            grabLook();
        });
        keys.addView(grabBtn, wide ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)
                                   : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        grabLook();

        String[][] codes = { { "Esc", "Escape" }, { "Tab", "Tab" }, { "Enter", "Enter" } };
        for (String[] r : codes) {
            TextView k = Ui.body(this, r[0]);
            k.setGravity(Gravity.CENTER);
            k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            k.setMinHeight(Ui.dp(this, 48));
            k.setOnClickListener(v -> key(r[1]));
            keys.addView(k, wide ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)
                                 : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // landscape has no head bar: the sound button sits in the rail
        if (wide) keys.addView(soundButton(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return keys;
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Below API 30 the keyboard state is not read, so the button only shows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets ins = root.getRootWindowInsets();
            if (ins != null && ins.isVisible(WindowInsets.Type.ime())) {   // keyboard showing: hide it
                imm.hideSoftInputFromWindow(sink.getWindowToken(), 0);
                return;
            }
        }
        sink.requestFocus();
        imm.showSoftInput(sink, 0);
    }

    // 1px view that takes the soft keyboard's input and forwards it to the remote
    private final class TypeSink extends View {
        private String sent = "";    // composing text already typed on the remote
        TypeSink() { super(RemoteDesktopActivity.this); setFocusable(true); setFocusableInTouchMode(true); }

        @Override public boolean onCheckIsTextEditor() { return true; }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            return new BaseInputConnection(this, false) {
                // Committed text will not change again, so the next composing run starts from
                // empty.
                @Override public boolean commitText(CharSequence text, int cursor) { sync(text.toString()); sent = ""; return true; }
                @Override public boolean setComposingText(CharSequence text, int cursor) { sync(text.toString()); return true; }
                // Composing ends without sending anything; the remote already has the text.
                @Override public boolean finishComposingText() { sent = ""; return true; }
                @Override public boolean setComposingRegion(int start, int end) { sent = ""; return true; }
                // Each character before the cursor becomes one Backspace; n <= 0 sends nothing.
                @Override public boolean deleteSurroundingText(int before, int after) { keyTimes("Backspace", before); return true; }
                @Override public boolean sendKeyEvent(KeyEvent ev) {
                    if (ev.getAction() == KeyEvent.ACTION_DOWN) softKey(ev);
                    return true;
                }
            };
        }

        // brings the remote from the old composing text to the new one:
        // backspaces over the differing tail, then types the new tail
        private void sync(String next) {
            // For example, sent "helo" and next "hello" give same=3, one Backspace over "o", then
            // "lo" typed.
            int same = 0, n = Math.min(sent.length(), next.length());
            while (same < n && sent.charAt(same) == next.charAt(same)) same++;
            // A shared prefix ending inside a surrogate pair backs up one char, so the whole code
            // point is deleted and retyped.
            if (same > 0 && Character.isHighSurrogate(sent.charAt(same - 1))) same--;  // a pair is ONE cp
            int dels = sent.codePointCount(same, sent.length());
            String tail = next.substring(same);
            sent = next;
            JSONArray ev = new JSONArray();
            for (int i = 0; i < dels; i++)
                ev.put(keyEv("Backspace", true)).put(keyEv("Backspace", false));
            typeInto(ev, tail);
            if (ev.length() > 0) input(ev);
        }

        // key events from the soft keyboard: named keys go as keys, the rest as text
        private void softKey(KeyEvent ev) {
            String name = softCodes.get(ev.getKeyCode());
            // A named key breaks the composing run.
            if (name != null) { sent = ""; keyTimes(name, 1); return; }
            int cp = ev.getUnicodeChar();
            // getUnicodeChar returns 0 for keys with no character, which are dropped.
            if (cp != 0) {
                sent = "";
                JSONArray e = new JSONArray();
                typeInto(e, new String(Character.toChars(cp)));
                input(e);
            }
        }
    }

    private static JSONObject keyEv(String code, boolean down) {
        try { return new JSONObject().put("t", "k").put("c", code).put("d", down); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // text as text events, with each newline sent as an Enter key
    private static void typeInto(JSONArray ev, String s) {
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                if (run.length() > 0) { ev.put(textEv(run.toString())); run.setLength(0); }
                ev.put(keyEv("Enter", true)).put(keyEv("Enter", false));
            } else run.append(c);
        }
        if (run.length() > 0) ev.put(textEv(run.toString()));
    }

    private static JSONObject textEv(String u) {
        try { return new JSONObject().put("t", "u").put("s", u); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private void keyTimes(String code, int n) {
        if (n <= 0) return;
        JSONArray ev = new JSONArray();
        for (int i = 0; i < n; i++) ev.put(keyEv(code, true)).put(keyEv(code, false));
        input(ev);
    }

    private void grabLook() {
        if (grabBtn == null) return;
        int hot = Ui.color(this, R.color.pm_accent);
        grabBtn.setColorFilter(grab ? hot : Ui.color(this, R.color.pm_fg));
        if (grab) {
            GradientDrawable ring = new GradientDrawable();   // ring as well as tint: on is visible without colour
            ring.setCornerRadius(Ui.dp(this, 6));
            ring.setStroke(Ui.dp(this, 2), hot);
            grabBtn.setBackground(new InsetDrawable(ring, Ui.dp(this, 4)));
        } else grabBtn.setBackground(null);
        grabBtn.setContentDescription(grab ? "mouse grab on" : "mouse grab off");
    }

    private void systemBars(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic == null) return;
            if (show) ic.show(WindowInsets.Type.systemBars());
            else {
                // a swipe brings the bars back for a moment
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ic.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(show
                ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // H.264 decoder on its own thread; frames queue in pend until an input buffer is free
    private final class Decoder {
        private static final int MAX_PEND = 6;
        private final HandlerThread thread = new HandlerThread("rd-decode");
        private final Handler handler;
        private final Surface surface;
        private MediaCodec codec;
        private final ArrayDeque<Integer> free = new ArrayDeque<>();
        private final ArrayDeque<byte[]> pend = new ArrayDeque<>();
        private final ArrayDeque<Integer> pendGen = new ArrayDeque<>();
        private long seq;
        private boolean waitKey = true, shown;

        /**
         * Codec callbacks run on this thread's handler, so every Decoder field is touched on that
         * thread only.
         */
        Decoder(Surface s) { surface = s; thread.start(); handler = new Handler(thread.getLooper()); }

        void frame(byte[] au, boolean key, int gen) { handler.post(() -> take(au, key, gen)); }
        void reset() { handler.post(this::drop); }
        /**
         * quitSafely lets the posted drop and surface release run first.
         */
        void close() { handler.post(() -> { drop(); surface.release(); }); thread.quitSafely(); }

        private final MediaCodec.Callback callback = new MediaCodec.Callback() {
            // Callbacks from a codec already released by drop() are ignored.
            @Override public void onInputBufferAvailable(MediaCodec c, int i) { if (c == codec) { free.add(i); feed(); } }
            @Override public void onOutputBufferAvailable(MediaCodec c, int i, MediaCodec.BufferInfo info) {
                if (c != codec) return;
                // true renders the buffer to the surface, which then fires
                // onSurfaceTextureUpdated.
                c.releaseOutputBuffer(i, true);
                // Runs on the decoder thread; the field is volatile so that
                // onSurfaceTextureUpdated on the ui thread sees it. Only the low 7 bits of the PTS
                // are kept. For example, seq 5 and gen 3 were queued as PTS 5*128+3 = 643, and 643
                // & 127 gives 3 back.
                gotGen = (int) (info.presentationTimeUs & 127);
                // shown is cleared by drop(), so after a reset the first new frame hides the note
                // again.
                if (!shown) { shown = true; ui.post(RemoteDesktopActivity.this::paintedFirst); }
            }
            @Override public void onError(MediaCodec c, MediaCodec.CodecException e) {
                if (c != codec) return;                      // stale error from a codec already dropped
                Log.w(TAG, "ui| rd decoder error: " + e);
                drop();
                askKey();
            }
            @Override public void onOutputFormatChanged(MediaCodec c, MediaFormat f) {
                int w = f.getInteger(MediaFormat.KEY_WIDTH), h = f.getInteger(MediaFormat.KEY_HEIGHT);
                if (f.containsKey("crop-right") && f.containsKey("crop-left"))
                    w = f.getInteger("crop-right") - f.getInteger("crop-left") + 1;
                if (f.containsKey("crop-bottom") && f.containsKey("crop-top"))
                    h = f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1;
                int vw = w, vh = h;
                ui.post(() -> picture(vw, vh));
            }
        };

        private void take(byte[] au, boolean key, int gen) {
            // After start, drop() or an overrun, delta frames are skipped until a key frame.
            if (waitKey && !key) return;
            boolean warm = codec != null;
            // The codec is created on the first key frame; if that fails, waitKey stays set.
            if (!warm && !start()) return;
            // too far behind: drop the queue; a delta frame then has nothing to build on
            if (pend.size() >= MAX_PEND) { pend.clear(); pendGen.clear(); if (!key) { waitKey = true; askKey(); return; } }
            waitKey = false;
            pend.add(au); pendGen.add(gen);
            feed();
        }

        private boolean start() {
            MediaCodec c = null;
            try {
                MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
                f.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
                f.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
                // 2 << 20 is 2 MiB; a frame larger than the buffer handed out goes the skip path
                // in feed().
                f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 << 20);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                c.setCallback(callback, handler);
                c.configure(f, surface, null, 0);
                c.start();
                codec = c;
                return true;
            } catch (Exception e) {
                Log.w(TAG, "ui| rd decoder: " + e);
                if (c != null) c.release();
                ui.post(() -> endedWith("nocodec", String.valueOf(e.getMessage())));
                waitKey = true;   // no retry until the next key frame
                return false;
            }
        }

        private void feed() {
            while (codec != null && !pend.isEmpty() && !free.isEmpty()) {
                int i = free.poll();
                byte[] au = pend.poll();
                // pendGen is filled and cleared together with pend; 0 is only a fallback.
                int gen = pendGen.isEmpty() ? 0 : pendGen.poll();
                ByteBuffer in = codec.getInputBuffer(i);
                if (in == null || in.capacity() < au.length) {
                    // a frame that does not fit cannot be decoded: skip to the next key frame
                    Log.w(TAG, "ui| rd decoder: frame " + au.length + "B does not fit the input buffer");
                    // An empty queue gives the index back to the codec, which offers it again
                    // through onInputBufferAvailable.
                    codec.queueInputBuffer(i, 0, 0, 0, 0);   // hand the buffer back
                    pend.clear(); pendGen.clear(); waitKey = true; askKey();
                    break;
                }
                ((Buffer) in).clear();
                in.put(au);
                // the view generation rides the low 7 bits of the PTS to the output
                codec.queueInputBuffer(i, 0, au.length, seq++ * 128 + gen, 0);
            }
        }

        private void drop() {
            // stop can throw after a codec error; release runs either way.
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); codec = null; }
            free.clear(); pend.clear(); pendGen.clear(); waitKey = true; shown = false;
        }
    }
}
