package net.melladex.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Draws terminal frames on a canvas grid and turns touch and IME input into key events. */
final class TermView extends View {
    private static final String TAG = "MELLADEX";
    static final int BG = 0xFF181818, FG = 0xFFE6DDD0;
    private static final float TEXT_SP = 13.5f, LINE = 1.3f;
    private static final float SWIPE_DP = 64f;          // horizontal drag of at least this many dp switches slot

    interface Keys {
        void key(String code, boolean ctrl, boolean alt);
        void text(String s);
        void paste(String s);
        void grid(int cols, int rows);
        void scrollback(int n);
        void wheel(boolean up, int col, int row);
        void click(int col, int row);
        void swipe(boolean next);    // horizontal swipe: next/prev
        void softEnter(boolean ctrl);
    }

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint();
    private Keys keys;
    private JSONObject frame;

    void setKeys(Keys keys) { this.keys = keys; }

    /** Device name that localhost links are redirected to; empty disables the redirect. */
    private String linkDevice = "";
    void setLinkDevice(String device) { linkDevice = device == null ? "" : device.trim(); }

    /** The device's type, as the model names it. */
    private String deviceType = "";
    void setDeviceType(String type) { deviceType = type == null ? "" : type; }

    /** Show a frame. While a selection is up the frame is parked; big-mode frames
     * arriving right after a resize are held briefly and only the newest is applied. */
    private static final long SETTLE_GAP = 90;
    private static final long SETTLE_MS = 400;
    private long settleUntil;           // end of the post-resize settle window
    private JSONObject settlePending;
    private final Runnable settleFlush = () -> {
        if (settlePending != null) apply(settlePending);
    };

    void show(JSONObject f) {
        // Selection rows are indices into what is drawn now, so the frame must not change. Only
        // the newest parked frame is kept, and endSelection shows it.
        if (sel) { heldFrame = f; return; }
        // Only big-mode frames are held. Each arrival in the window replaces the pending one and
        // restarts a 90 ms timer, so a burst applies only its last frame once it pauses.
        if (f != null && f.optBoolean("mo") && now() < settleUntil) {
            settlePending = f;
            removeCallbacks(settleFlush);
            postDelayed(settleFlush, SETTLE_GAP);
            return;
        }
        apply(f);
    }
    private void apply(JSONObject f) {
        // Cleared here so a settle flush still queued after a direct apply does nothing.
        settlePending = null;
        follow(f);   // feed scrollback evictions before the grid moves on
        frame = f;
        bigFollow(f);
        invalidate();
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private float cellW, cellH;
    private int cols, rows;

    private float downY, lastY;
    private boolean dragging;

    TermView(Context c) {
        super(c);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            TEXT_SP, getResources().getDisplayMetrics()));
        cellW = text.measureText("M");
        Paint.FontMetrics fm = text.getFontMetrics();
        float fontH = fm.descent - fm.ascent;
        // Cells are 1.3 times the text size unless the font's own height is larger.
        cellH = Math.max(fontH, text.getTextSize() * LINE);
        baseline = (cellH - fontH) / 2f - fm.ascent;   // centre glyphs in oversized cells
        setBackgroundColor(BG);
        setFocusable(true);
        setFocusableInTouchMode(true);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
    }

    /** Scrollback cached on the device; the canvas draws a viewport over it. */
    private ArrayList<JSONObject> sb;   // scrollback lines, oldest first
    private JSONObject sbLast;          // newest grid frame seen (its top lines are the next evictions)
    /**
     * sbBase is the absolute line index of sb.get(0).
     */
    private int sbBase, sbBack, sbMin = SB_FLOOR;  // sbMin: lowest request that still got an answer
    private boolean sbTop, sbAsking;
    private float offY;                 // px up into scrollback; 0 = bottom

    private int offRows() { return (int) (offY / cellH); } // whole rows scrolled into history

    private int sbLen() { return sb == null ? 0 : sb.size(); }

    /** Drop the cached history. */
    private void sbReset() {
        sb = null; sbBack = 0; sbTop = false; sbMin = SB_FLOOR; offY = 0;
    }

    /** Feed one arriving frame into the cached history. */
    private void follow(JSONObject f) {
        // Alt screen has no scrollback: clear the cache, but keep sbLast as the baseline.
        if (f.optBoolean("alt")) { sbReset(); sbLast = f; return; }
        // A new grid generation invalidates the cached history.
        if (sbLast != null && sbLast.optInt("g") != f.optInt("g")) sbReset();
        if (sb != null) {
            // "b" is the absolute index of the frame's top grid line and sbBase is that of sb's
            // first entry, so abs0 is where the grid starts relative to the cache. It equals
            // sb.size() when the cache ends right above the grid. Example: sbBase 100 with 50
            // cached lines and a new b of 153 gives abs0 53, so three lines were evicted.
            int abs0 = f.optInt("b") - sbBase;
            // A b below the cache start means the host's history moved back. Nothing cached can be
            // matched, so it is dropped.
            if (abs0 < 0) { sbReset(); }                                // went backwards
            else if (abs0 < sb.size()) sb.subList(abs0, sb.size()).clear(); // shrank → truncate
            else if (abs0 > sb.size()) {                                // grew → append evicted lines
                // The lines evicted since the previous frame are that frame's top k rows, in
                // order. In the example above they are rows 0..2 of sbLast.
                int k = abs0 - sb.size();
                JSONArray src = sbLast == null ? null : sbLast.optJSONArray("l");
                // All k lines must have been visible in the previous frame. If more scrolled off
                // between frames, some were never seen and the cache would have a gap.
                if (src != null && k <= src.length()) {
                    for (int i = 0; i < k; i++) sb.add(src.optJSONObject(i));
                    // While scrolled into history, offY is measured from the bottom, so it grows
                    // by k rows to keep the same lines on screen. At offY 0 the view stays live.
                    if (offY > 0) offY += k * cellH;        // stay anchored on content
                    // The oldest lines past SB_CAP are trimmed. sbBase advances by the same count
                    // so the "b" arithmetic stays right, and the cache no longer reaches the
                    // host's top.
                    if (sb.size() > SB_CAP) {               // bound memory
                        int drop = sb.size() - SB_CAP;
                        sb.subList(0, drop).clear();
                        sbBase += drop;
                        sbTop = false;
                        // After the trim, offY may not exceed the height of what is still cached.
                        offY = Math.min(offY, sb.size() * cellH);
                    }
                } else sbReset(); // evictions beyond the previous frame: the history has a hole
            }
            // abs0 == sb.size(): no evictions this interval, nothing to do
        }
        // This frame's top rows are the lines that the next frame's evictions will be taken from.
        sbLast = f;
    }

    private static final int SB_CAP = 20000;
    private static final int SB_FLOOR = 1;

    /** Scrollback response: replaces the cached history window. */
    void takeScroll(JSONObject m) {
        if (sel) { heldScroll = m; return; }
        // This is cleared even when the reply is then ignored, so a later request can go out.
        sbAsking = false;
        // The alt screen may have come up while this reply was in flight.
        if (frame == null || frame.optBoolean("alt")) return;
        // Example: a window growing from 40 to 41 lines while offY > 0 moves offY up one row so
        // the view stays on the same content.
        int old = sbLen();
        JSONArray l = m.optJSONArray("l");
        sb = new ArrayList<>();
        for (int i = 0; l != null && i < l.length(); i++) sb.add(l.optJSONObject(i));
        sbBase = m.optInt("b");
        sbTop = m.optBoolean("top");
        sbBack = m.optInt("back");
        // Keep the view on the same content when older lines were prepended.
        int prepended = sb.size() - old;
        if (offY > 0 && prepended > 0) offY += prepended * cellH;
        offY = Math.min(offY, sb.size() * cellH);
        // The window is reconciled against the current frame's b, truncating or appending as in
        // follow.
        follow(frame);  // live frames may have landed while this was in flight
        invalidate();
        // This may chain another request, e.g. doubling again after an empty reply.
        sbAsk();
    }

    /** The scrollback request failed: allow asking again. */
    void scrollFailed() {
        sbAsking = false;
    }

    /** Ask for a scrollback window: start with 1, double while the host answers
     * empty, grow by one near the top, and drop back to the floor at the bottom. */
    private void sbAsk() {
        if (sbAsking || keys == null || frame == null || frame.optBoolean("alt")) return;
        int want = sbBack;
        // Nothing cached: ask for 1. Cached but empty and not at the host's top: double (2, 4, 8
        // …) and remember that as the floor. Within two screens of the oldest cached line while
        // scrolled: ask for one more. Back at the bottom: return to the floor.
        if (sb == null) want = 1;
        else if (sb.isEmpty() && !sbTop) { want = Math.max(1, sbBack) * 2; sbMin = want; }
        else if (offY > 0 && sb.size() - offRows() < rows * 2 && !sbTop) want = sbBack + 1; // near the top
        else if (offY == 0 && sbBack > sbMin) want = sbMin;
        if (sb != null && want == sbBack) return;  // nothing new to ask for
        sbAsking = true;
        keys.scrollback(want);
    }

    /** Back to the live bottom. */
    void toBottom() {
        if (upY != 0) { upDebt = 0; upY = 0; invalidate(); }
        if (offY != 0) { offY = 0; sbAsk(); invalidate(); }
    }

    // Big mode ("mo" frames): the host sends a board taller than the view; the
    // upper part scrolls locally by upY while the bottom rows stay pinned.
    private static final int BIG_MIN = 4;          // spare rows needed to scroll locally
    private static final int CLUSTER_MAX = 8;      // rows of a block that is pinned with the bottom
    private static final String PILL = "(ctrl+End)";
    private static final long SEND_GAP_MS = 12;
    private static final long STALE_MS = 400;
    private boolean big;
    private String[] bigT = new String[0];   // trimmed text of the current board
    private int bigPad, bigGap, bigHead, bigFix, bigFixNow;
    private int bigJump = -1;                // row of the jump-to-bottom pill, -1 if none
    private String bigShape = "";
    private int claudeUp;                    // rows the host view has been scrolled up
    private int inflightDir;
    private float inflightW;                 // wheel events sent but not yet seen as a shift
    private float perWheel = 1;              // measured rows per wheel event
    private float sentW, gotL;
    private long sentAt, gotAt;
    private static int shiftAlt, shiftAltHit, shiftBestHit, shiftStay;

    /** Rows to request from the host: big mode asks for twice the visible height. */
    int askRows() {
        return big ? rows * 2 : rows;
    }

    /** Board rows that can be revealed above the pinned bottom. */
    private int spare() {
        // Example: 80 board rows, pad 2, 40 view rows and gap 3 give 35.
        return Math.max(0, bigT.length - bigPad - rows - bigGap);
    }

    private boolean bigOn() {
        JSONObject f = frame;
        return f != null && f.optBoolean("mo") && spare() >= BIG_MIN;
    }

    /** Trimmed plain text of every grid line. */
    private static String[] texts(JSONObject f) {
        JSONArray grid = f == null ? null : f.optJSONArray("l");
        if (grid == null) return new String[0];
        String[] out = new String[grid.length()];
        for (int r = 0; r < out.length; r++) {
            StringBuilder b = new StringBuilder();
            JSONObject line = grid.optJSONObject(r);
            JSONArray span = line == null ? null : line.optJSONArray("s");
            for (int s = 0; span != null && s < span.length(); s++) {
                JSONObject sp = span.optJSONObject(s);
                if (sp != null) b.append(sp.optString("t"));
            }
            out[r] = b.toString().trim();
        }
        return out;
    }

    /** A horizontal rule: at least 20 box-drawing dashes and nothing else. */
    private static boolean rule(String s) {
        if (s.length() < 20) return false;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) != '\u2500') return false;
        return true;
    }

    /** Rows pinned at the bottom: from the second-last rule down, including the
     *  jump pill or indented lines just above it. Sets bigJump. */
    private int fixedRows(String[] t, JSONArray grid) {
        int n = t.length;
        bigJump = -1;
        int rules = 0;
        // Only the last 16 rows are searched, from the bottom up.
        for (int i = n - 1; i >= Math.max(0, n - 16); i--) {
            if (rule(t[i]) && ++rules == 2) {
                // A pill within three rows above the second rule starts the pinned part.
                for (int j = i - 1; j >= Math.max(0, i - 3); j--)
                    if (t[j].contains(PILL)) { bigJump = j; return n - j; }
                int top = i;
                // Otherwise, up to two non-empty rows directly above the rule join it when they
                // are indented at least a third of the width.
                for (int j = i - 1; j >= Math.max(0, i - 2) && !t[j].isEmpty()
                        && lead(grid.optJSONObject(j)) >= cols / 3; j--) top = j;
                return n - top;
            }
        }
        // With fewer than two rules, nothing is pinned.
        return 0;
    }

    /** One pinned header row when a highlighted prompt line sits at the top. */
    private int headRows(String[] t, JSONArray grid) {
        if (bigJump >= 0 && bigPad < t.length && t[bigPad].startsWith("\u276f")
                && !bgOf(grid.optJSONObject(bigPad)).isEmpty()) return 1;
        return 0;
    }

    /** Background of a line's first span, "" if none. */
    private static String bgOf(JSONObject line) {
        JSONArray span = line == null ? null : line.optJSONArray("s");
        JSONObject first = span == null ? null : span.optJSONObject(0);
        return first == null ? "" : first.optString("b");
    }

    /** Blank span painted with the given background. */
    private static boolean padSpan(JSONObject sp, String bg) {
        return sp != null && bg.equals(sp.optString("b")) && sp.optString("t").trim().isEmpty();
    }

    /** Column of the first non-space cell. */
    private static int lead(JSONObject line) {
        JSONArray span = line == null ? null : line.optJSONArray("s");
        int col = 0;
        for (int s = 0; span != null && s < span.length(); s++) {
            JSONObject sp = span.optJSONObject(s);
            if (sp == null) continue;
            String t = sp.optString("t");
            int i = 0;
            while (i < t.length() && t.charAt(i) == ' ') i++;
            if (i < t.length()) return col + i;
            col += sp.optInt("w");
        }
        return col;
    }

    /** Draw only the jump pill of a line (with its padding spans), blanking text before the label. */
    private void drawJump(Canvas c, JSONObject line, float x, float y) {
        JSONArray span = line == null ? null : line.optJSONArray("s");
        int n = span == null ? 0 : span.length();
        int pill = -1;
        for (int s = 0; s < n && pill < 0; s++) {
            JSONObject sp = span.optJSONObject(s);
            if (sp != null && sp.optString("t").contains(PILL)) pill = s;
        }
        if (pill < 0) return;
        String bg = span.optJSONObject(pill).optString("b");
        // The drawn range widens over adjacent blank spans with the pill's background, i.e. its
        // padding.
        int from = pill, to = pill;
        while (!bg.isEmpty() && from > 0 && padSpan(span.optJSONObject(from - 1), bg)) from--;
        while (!bg.isEmpty() && to < n - 1 && padSpan(span.optJSONObject(to + 1), bg)) to++;
        int col = 0;
        for (int s = 0; s < n; s++) {
            JSONObject sp = span.optJSONObject(s);
            if (sp == null) continue;
            if (s == pill && !sp.optBoolean("d")) {
                String t = sp.optString("t");
                Matcher m = Pattern.compile(" ?(Jump to bottom|\\d+ new messages?)").matcher(t);
                // Text before the label becomes spaces of equal length so the label keeps its
                // columns. The span is copied, leaving the frame as received.
                if (m.find() && m.start() > 0) {
                    try {
                        sp = new JSONObject(sp.toString()).put("t",
                            new String(new char[m.start()]).replace('\0', ' ') + t.substring(m.start()));
                    } catch (JSONException e) { }
                }
            }
            if (s >= from && s <= to) drawSpan(c, sp, x, y, col);
            col += sp.optInt("w");
        }
    }

    /** Row shift k in [-range, range] that best maps old lines onto new ones in
     *  [from, to); 0 if more lines stayed put. Side results go to the shift* fields. */
    private static int shiftOf(String[] old, String[] cur, int from, int to, int range) {
        shiftAlt = 0;
        shiftAltHit = 0;
        int stay = 0;
        // Baseline: non-empty lines identical at the same row. A shift has to beat this count.
        for (int i = from; i < to; i++) if (!cur[i].isEmpty() && cur[i].equals(old[i])) stay++;
        shiftStay = stay;
        int bestHit = 0, best = 0;
        // A positive k means content moved down k rows, i.e. cur[i] equals old[i-k]. Example: old
        // A,B,C,D,E and cur B,C,D,E,F score 4 hits at k = -1.
        for (int k = -range; k <= range; k++) {
            if (k == 0) continue;
            int hit = 0, miss = 0;
            // The bounds keep i-k inside [from, to) as well as i.
            for (int i = Math.max(from, from + k); i < Math.min(to, to + k); i++) {
                // Only lines that changed vote; unchanged and blank lines count as neither hit nor
                // miss.
                if (!cur[i].isEmpty() && !cur[i].equals(old[i])) {
                    if (cur[i].equals(old[i - k])) hit++; else miss++;
                }
            }
            // A candidate needs at least two hits and more than twice as many hits as misses. A
            // new best pushes the old best into shiftAlt when it beats the current runner-up.
            if (hit >= 2 && hit > miss * 2 && hit > bestHit) {
                if (bestHit > shiftAltHit) { shiftAlt = best; shiftAltHit = bestHit; }
                best = k;
                bestHit = hit;
            } else if (hit >= 2 && hit > miss * 2 && hit > shiftAltHit) {
                shiftAlt = k;
                shiftAltHit = hit;
            }
        }
        shiftBestHit = bestHit;
        // A shift that explains no more lines than stayed put counts as no movement.
        return best != 0 && bestHit <= stay ? 0 : best;
    }

    /** Measure the big-mode layout of a new frame and track how far the host scrolled. */
    private void bigFollow(JSONObject f) {
        // prev is the board before this frame; it is compared row by row with t below.
        String[] prev = bigT;
        String[] t = texts(f);
        bigT = t;
        int pad = 0;
        while (pad < t.length && t[pad].isEmpty()) pad++;
        // bigPad counts the leading blank rows, which are never scrolled into view.
        bigPad = pad;
        JSONArray grid = f.optJSONArray("l");
        int fix = grid == null ? 0 : fixedRows(t, grid);
        // r starts just above the pinned rows and walks up over the blank gap.
        int r = t.length - fix - 1;
        int gap = 0;
        for (; r >= pad && t[r].isEmpty(); r--) gap++;
        // With at most one blank row above the pinned part, a short block floating above it may be
        // pinned too.
        if (gap <= 1) {
            // a short block separated by 3+ blank rows is pinned with the bottom
            int block = 0;
            for (; r >= pad && !t[r].isEmpty() && block <= CLUSTER_MAX; r--, block++) { }
            int blank = 0;
            while (r >= pad && t[r].isEmpty()) { r--; blank++; }
            // Example: 6 pinned rows, gap 0, then 2 text rows and 4 blanks give fix 8 and gap 4. A
            // block of 9 or more rows, or one with fewer than 3 blanks above it, keeps scrolling.
            if (block > 0 && block <= CLUSTER_MAX && blank >= 3) {
                fix += gap + block;
                gap = blank;
            }
        }
        // keep the larger pinned height while wheel input is recent
        bigFix = now() - wheelAt < PEND_MS ? Math.max(fix, bigFix) : fix;
        // bigFixNow is this frame's own pinned height. drawBig leaves rows above it blank while
        // bigFix is held larger.
        bigFixNow = fix;
        bigHead = grid == null ? 0 : headRows(t, grid);
        // On a board of the same height, a different gap shifts the scrolling block, and upY takes
        // the difference so the view stays still. Example: a gap going from 3 to 1 moves content
        // up two rows, so upY grows by two rows.
        if (upY > 0 && gap != bigGap && prev.length == t.length)
            upY = Math.max(0, upY + (bigGap - gap) * cellH);
        bigGap = gap;
        String shape = t.length + "/" + pad + "/" + fix + "/" + gap + "/" + bigHead + " rows=" + rows;
        if (!shape.equals(bigShape)) {
            Log.i(TAG, "ui| term shape " + bigShape + " -> " + shape + " mo=" + f.optBoolean("mo"));
            bigShape = shape;
        }
        boolean mo = f.optBoolean("mo");
        // Entering or leaving big mode discards all local scroll and wheel tracking and re-sends
        // the grid size.
        if (mo != big) {
            big = mo;
            upY = 0;
            upDebt = 0;
            inflightW = 0;
            claudeUp = 0;
            claudeTop = false;
            Log.i(TAG, "ui| term big=" + big + " rows=" + rows + " ask=" + askRows());
            if (keys != null) keys.grid(cols, rows);
            return;
        }
        if (!mo) return;
        // A board of another height has no row correspondence with the previous one, so shift
        // tracking restarts from zero.
        if (prev.length != t.length) { upY = 0; upDebt = 0; inflightW = 0; return; }
        // When at the bottom with no wheel input in the last 800 ms, there is nothing to track.
        // The host counts as unscrolled unless the jump pill still shows.
        if (upY == 0 && now() - wheelAt > PEND_MS) {
            if (!jumpShown()) claudeUp = 0;
            return;
        }
        // Only the scrolling middle, between the header and the pinned rows, is compared, for
        // shifts of up to one screen.
        int k = shiftOf(prev, t, bigPad + bigHead, t.length - bigFix, rows);
        if (k == 0 && shiftBestHit > 0)
            Log.i(TAG, "ui| term big k=0 (stay=" + shiftStay + " beat hit=" + shiftBestHit + ")");
        if (k != 0) {
            // the host moved k rows: move the local offset back so the view stays put
            float want = upY + upDebt - k * cellH;
            // upY is clamped to [0, spare rows]; what doesn't fit stays in upDebt for refill to
            // pay with wheel events. Example: with upY at spare, no debt and k = -2, two rows are
            // owed.
            upY = Math.max(0, Math.min(spare() * cellH, want));
            boolean inflight = inflightW > 0 && Integer.signum(k) == inflightDir;
            float owed = Math.max(0, want - upY);
            // While wheels in the same direction are still in flight, the debt is not raised,
            // because those wheels are already on their way.
            upDebt = inflight ? Math.min(upDebt, owed) : owed;
            // claudeUp follows the host's own scroll position: a positive k means the host
            // scrolled up.
            claudeUp = Math.max(0, claudeUp + k);
            if (Integer.signum(k) == inflightDir) {
                // Pending wheels count down by the number of wheels this shift accounts for at the
                // measured rate.
                inflightW = Math.max(0, inflightW - Math.abs(k) / perWheel);
                gotAt = now();
                gotL += Math.abs(k);
                if (sentW >= 4) {
                    // perWheel is rows seen per wheel sent, clamped to 1..4, and measured only
                    // after four wheels. Both totals then decay by 0.8 so recent behaviour
                    // dominates. Example: 6 rows for 4 wheels gives 1.5.
                    perWheel = Math.max(1, Math.min(4, gotL / sentW));
                    sentW *= 0.8f;
                    gotL *= 0.8f;
                }
            }
            // A downward shift means the host is no longer at its top.
            if (k < 0) claudeTop = false;
            Log.i(TAG, "ui| term big k=" + k + " hit=" + shiftBestHit + " stay=" + shiftStay
                + (shiftAltHit > 0 ? " alt=" + shiftAlt + "/" + shiftAltHit : "")
                + " up=" + String.format(Locale.ROOT, "%.1f", upY / cellH)
                + " claudeUp=" + claudeUp + " pad=" + bigPad + " fix=" + bigFix + " spare=" + spare());
        }
        refill();
    }

    /** Jump pill among the last 20 board rows. */
    private boolean jumpShown() {
        for (int i = bigT.length - 1; i >= Math.max(0, bigT.length - 20); i--)
            if (bigT[i].contains(PILL)) return true;
        return false;
    }

    /** Send n wheel events (dir > 0 = up) into the scrolling part of the board. */
    private void sendWheel(int dir, int n) {
        if (keys == null || n <= 0) return;
        // A change of direction writes off wheels still in flight.
        if (dir != inflightDir) { inflightW = 0; inflightDir = dir; }
        int col = Math.max(0, cols / 2);
        // The wheel aims a third of the way down the board's bottom screen. Example: 80 board rows
        // and 40 view rows give row 53.
        int row = Math.max(bigPad, bigT.length - rows) + rows / 3;
        for (int i = 0; i < n; i++) keys.wheel(dir > 0, col, row);
        inflightW += n;
        sentW += n;
        wheelAt = sentAt = now();
        dragWheels += n;
    }

    /** Keep the host board scrolled so the local view has rows to reveal. */
    private void refill() {
        if (keys == null || !bigOn()) return;
        long t = now();
        // Wheels still pending with nothing seen for 400 ms are written off. If they went up and
        // no shift arrived after sending, the host is taken to be at its top.
        if (inflightW > 0 && t - Math.max(gotAt, sentAt) > STALE_MS) {
            if (inflightDir > 0 && gotAt < sentAt) {
                claudeTop = true;
                Log.i(TAG, "ui| term big top (no shift in 400ms)");
            }
            inflightW = 0;
        }
        // At most one batch of wheels goes out per 12 ms.
        if (t - sentAt < SEND_GAP_MS) return;
        float room = spare();
        // ahead is the local offset in rows minus what the pending wheels are expected to move,
        // i.e. what remains once they land.
        float ahead = upY / cellH - inflightDir * inflightW * perWheel;
        // debt is the owed rows not yet covered by upward wheels already sent.
        float debt = upDebt / cellH - (inflightDir > 0 ? inflightW * perWheel : 0);
        // At the host's top no wheel can pay the debt, so it is dropped.
        if (upDebt > 0 && claudeTop) upDebt = 0;
        int n = 1;
        // The debt is paid first: one wheel per call, or two when at least two rows are owed.
        if (upDebt > 0 && debt >= 0.5f) {
            if (debt >= 2) n = 2;
            Log.i(TAG, "ui| term big debt=" + String.format(Locale.ROOT, "%.1f", upDebt / cellH)
                + " → wheel up " + n);
        } else if (moveDir > 0 && !claudeTop && ahead > room * 0.5f) {
            // While dragging up past half the spare rows, the host is wheeled up to keep rows
            // available above, two at a time past three quarters. Example: with spare 20, one
            // wheel goes out above 10 rows and two above 15.
            if (ahead > room * 0.75f) n = 2;
        } else {
            n = 0;
            // While dragging down below half, the host is wheeled back down, but only if it is
            // scrolled up or shows the jump pill. Below a quarter it goes two at a time.
            if (moveDir < 0 && ahead < 0.5f * room && (claudeUp > 0 || jumpShown())) {
                n = ahead < room * 0.25f ? -2 : -1;
                claudeTop = false;
            }
        }
        if (n != 0) sendWheel(Integer.signum(n), Math.abs(n));
    }

    /** Page the big view by one screen of scrolling rows; false when not in big mode. */
    boolean page(boolean up) {
        if (!bigOn()) return false;
        // One page is the scrolling rows less one, sent as a drag of that many pixels. Example:
        // rows 40, bigFix 6, bigHead 1 give 32 rows.
        float d = Math.max(1, rows - bigFix - bigHead - 1) * cellH;
        flingV = 0;
        wheelTo(getWidth() / 2f, lastY + (up ? d : -d));
        return true;
    }

    /** Big layout: header rows on top, scrolled middle, pinned bottom rows. */
    private void drawBig(Canvas c, JSONArray grid, int n, float x, float y0) {
        int top = n - rows;
        int fixFrom = n - bigFix;
        int scrollEnd = fixFrom - bigGap;
        // first is the board row at the top of the middle when upY is 0. Example: n 80, rows 40,
        // bigFix 6, bigGap 2 and bigPad 0 give fixFrom 74, scrollEnd 72 and first 38, so rows
        // 38..71 fill screen rows 0..33.
        int first = Math.max(bigPad, scrollEnd - (rows - bigFix));
        float clipBot = y0 + (rows - bigFix) * cellH;
        c.save();
        // The clip keeps scrolled rows out of the header and the pinned bottom.
        c.clipRect(0, y0 + bigHead * cellH, getWidth(), clipBot);
        // Selection slots record only the part of scrolled rows inside the clip.
        recLo = y0 + bigHead * cellH;
        recHi = clipBot;
        // upY pushes the middle down, so drawing starts enough rows earlier to fill the revealed
        // space.
        for (int r = Math.max(0, first - (int) Math.ceil(upY / cellH)); r < scrollEnd; r++) {
            float ly = y0 + (r - first) * cellH + upY;
            if (ly >= clipBot) break;
            drawLine(c, grid.optJSONObject(r), x, ly);
        }
        c.restore();
        recLo = y0;
        recHi = y0 + rows * cellH;
        for (int h = 0; h < bigHead; h++) drawLine(c, grid.optJSONObject(bigPad + h), x, y0 + h * cellH);
        // rows between the jump pill and the next rule are skipped
        int jumpEnd = n;
        if (bigJump >= 0) {
            for (int r = bigJump + 1; r < n && bigT != null && r < bigT.length; r++)
                if (rule(bigT[r])) { jumpEnd = r; break; }
        }
        for (int r = fixFrom; r < n; r++) {
            // When bigFix is held larger during wheeling, rows above this frame's own pinned part
            // stay blank.
            if (r < n - bigFixNow) continue;
            // Rows between the pill and the next rule are not drawn.
            if (bigJump >= 0 && r > bigJump && r < jumpEnd) continue;
            // Pinned row r goes to screen row r - top, so the last board row lands on the last
            // screen row.
            if (r == bigJump) drawJump(c, grid.optJSONObject(r), x, y0 + (r - top) * cellH);
            else drawLine(c, grid.optJSONObject(r), x, y0 + (r - top) * cellH);
        }
    }

    int cols() { return cols; }
    int rows() { return rows; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The grid is at least 1 column by 1 row.
        int c = Math.max(1, (int) Math.floor((w - getPaddingLeft() - getPaddingRight()) / cellW));
        int r = Math.max(1, (int) Math.floor((h - getPaddingTop() - getPaddingBottom()) / cellH));
        if (c != cols || r != rows) {
            settleUntil = now() + SETTLE_MS;   // let the host reflow settle
            Log.i(TAG, "ui| term size " + cols + "x" + rows + " -> " + c + "x" + r +
                " board=" + (bigT == null ? 0 : bigT.length));
            cols = c;
            rows = r;
            if (keys != null) keys.grid(c, r);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        long t0 = System.nanoTime();
        draw0(canvas);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (ms >= 8)   // log slow frames
            Log.i(TAG, "ui| term draw " + ms + "ms up=" +
                Math.round(upY / Math.max(1f, cellH)));
    }

    // Wide glyphs narrower than their cells are scaled up, at most WIDE_MAX.
    private static final float WIDE_FILL = 0.88f, WIDE_MAX = 1.3f;
    private float baseline;

    private void draw0(Canvas canvas) {
        super.onDraw(canvas);
        // Slots are rebuilt on every draw, so selection rows always refer to the lines last drawn.
        slots.clear();
        if (frame == null) return;
        float x = getPaddingLeft(), y0 = getPaddingTop();
        JSONArray grid = frame.optJSONArray("l");
        int n = grid == null ? 0 : grid.length();
        int sbn = sbLen();
        // The grid may be taller than rows (big mode) or shorter, and the larger sets the drawn
        // height.
        int vis = Math.max(rows, n);   // drawn height in rows

        recLo = y0;
        recHi = y0 + vis * cellH;
        if (offY > 0) {
            // scrolled into history: scrollback lines above the grid, shifted down by offY
            canvas.save();
            canvas.clipRect(0, y0, getWidth(), y0 + vis * cellH);
            // Whole lines needed above the grid; for example, offY of 3.5 rows needs 4.
            int above = (int) Math.ceil(offY / cellH);
            for (int i = Math.max(0, sbn - above); i < sbn + n; i++) {
                // i runs over history and then grid. i = sbn is the first grid row, pushed down by
                // offY.
                float ly = y0 + (i - sbn) * cellH + offY;
                if (ly >= y0 + vis * cellH) break;
                drawLine(canvas, i < sbn ? sb.get(i) : grid.optJSONObject(i - sbn), x, ly);
            }
            canvas.restore();
        } else if (frame.optBoolean("mo") && n > rows) {
            drawBig(canvas, grid, n, x, y0);
        } else for (int r = 0; r < n; r++) {
            JSONObject line = grid.optJSONObject(r);
            drawLine(canvas, line, x, y0 + r * cellH);
        }
        // slot order = reading order for the selection model
        slots.sort((a, b) -> Float.compare(a.y, b.y));

        if (sel) drawSelection(canvas, x);

        // The cursor row moves with the scrollback offset.
        float cy = y0 + frame.optInt("y") * cellH + offY;
        boolean cursVisible = cy < y0 + vis * cellH;
        // Big layout: place the cursor in the pinned bottom or the scrolled middle.
        if (frame.optBoolean("mo") && n > rows) {
            int cursorRow = frame.optInt("y");
            boolean inPinned = cursorRow >= n - bigFix;
            // first is the same board row as drawBig's first: the top of the middle when upY is 0.
            int first = Math.max(bigPad, n - bigFix - bigGap - (rows - bigFix));
            // Pinned rows map as in drawBig's bottom part, and middle rows shift with upY.
            cy = inPinned ? y0 + (cursorRow - n + rows) * cellH
                          : y0 + (cursorRow - first) * cellH + upY;
            // The cursor is hidden when off screen. A pinned-row cursor may sit anywhere on
            // screen, a middle-row one only above the pinned part.
            cursVisible = cy >= y0 && cy < y0 + (inPinned ? rows : rows - bigFix) * cellH;
        }
        // The cursor shows when the frame marks it visible or a composition is pending.
        boolean cursorOn = (frame.optBoolean("v") || !composing.isEmpty()) && cursVisible;
        if (cursorOn) {
            float cx = x + frame.optInt("x") * cellW;
            // IME composition is drawn underlined at the cursor, two cells per code point.
            if (!composing.isEmpty()) {
                // Each code point takes two cells; two syllables cover four cells.
                float adv = cellW * 2, comp = adv * composing.codePointCount(0, composing.length());
                fill.setColor(BG);
                canvas.drawRect(cx, cy, cx + comp, cy + cellH, fill);
                fill.setColor(FG);
                float uh = Math.max(2f, cellH / 14f);
                canvas.drawRect(cx, cy + cellH - uh, cx + comp, cy + cellH, fill);
                text.setColor(FG); text.setFakeBoldText(false); text.setTextSkewX(0);
                for (int i = 0, s = 0; i < composing.length(); s++) {
                    int next = i + Character.charCount(composing.codePointAt(i));
                    drawGlyph(canvas, composing.substring(i, next), cx + s * adv, cy, adv);
                    i = next;
                }
            } else { // block cursor
                fill.setColor(0xBFE6DDD0);
                canvas.drawRect(cx, cy, cx + cellW, cy + cellH, fill);
            }
        }

        if (sel) drawHandles(canvas, x);
    }

    /** Draw one glyph centred in a cell of width w. */
    private void drawGlyph(Canvas canvas, String s, float x, float baselineY, float w) {
        if (drawBlock(canvas, s, x, baselineY, w)) return;   // block elements: exact rectangles
        if (drawShape(canvas, s, x, baselineY, w)) return;   // small triangles the font lacks
        float adv = text.measureText(s);
        float fs = text.getTextSize();
        // a glyph in a wide cell that leaves it mostly empty is scaled up
        boolean fitHere = w > cellW * 1.5f && adv > 0 && adv < w * WIDE_FILL;
        // Example: a 2-cell width of 40 px holding a 20 px glyph scales it by min(1.3, 35.2 / 20)
        // = 1.3.
        if (fitHere) { text.setTextSize(fs * Math.min(WIDE_MAX, w * WIDE_FILL / adv)); adv = text.measureText(s); }
        // A glyph wider than its cell starts at the cell's left edge instead of centring.
        canvas.drawText(s, adv < w ? x + (w - adv) / 2f : x, baselineY + baseline, text);
        if (fitHere) text.setTextSize(fs);
    }

    /** Block elements U+2580..U+259F (except the shades) drawn as rectangles. */
    private boolean drawBlock(Canvas c, String s, float x, float y, float w) {
        int cp = s.codePointAt(0);
        // The shades U+2591..U+2593 are left to the font.
        if (cp < 0x2580 || cp > 0x259F || (cp >= 0x2591 && cp <= 0x2593)) return false;
        fill.setColor(text.getColor());
        float x2 = x + w, y2 = y + cellH;
        if (cp == 0x2580)                        fillRect(c, x, y, x2, y + cellH / 2f);                  // ▀ upper half
        else if (cp <= 0x2588)                   fillRect(c, x, y2 - cellH * (cp - 0x2580) / 8f, x2, y2); // ▁▂▃▄▅▆▇█
        else if (cp <= 0x258F)                   fillRect(c, x, y, x + w * (0x2590 - cp) / 8f, y2);      // ▉▊▋▌▍▎▏ left → thin
        else if (cp == 0x2590)                   fillRect(c, x + w / 2f, y, x2, y2);                      // ▐ right half
        else if (cp == 0x2594)                   fillRect(c, x, y, x2, y + cellH / 8f);                   // ▔ upper 1/8
        else if (cp == 0x2595)                   fillRect(c, x2 - w / 8f, y, x2, y2);                     // ▕ right 1/8
        else {                                                                                       // ▖▗▘▙▚▛▜▝▞▟
            // Bits mark quadrants: 1 TL, 2 TR, 4 BL, 8 BR, indexed by cp - 0x2596. Example: U+2599
            // is 13, i.e. TL + BL + BR.
            int q = new int[]{4, 8, 1, 13, 9, 7, 11, 2, 6, 14}[cp - 0x2596];
            float mx = x + w / 2f, my = y + cellH / 2f;
            if ((q & 1) != 0) fillRect(c, x, y, mx, my);   // TL
            if ((q & 2) != 0) fillRect(c, mx, y, x2, my);  // TR
            if ((q & 4) != 0) fillRect(c, x, my, mx, y2);  // BL
            if ((q & 8) != 0) fillRect(c, mx, my, x2, y2); // BR
        }
        return true;
    }

    private void fillRect(Canvas c, float l, float t, float r, float b) {
        // Edges are rounded to whole pixels, so adjacent cells share exact edges.
        c.drawRect(Math.round(l), Math.round(t), Math.round(r), Math.round(b), fill);
    }

    /** Small triangles U+23F4..U+23F7 drawn as paths when the font has no glyph. */
    private boolean drawShape(Canvas c, String s, float x, float y, float w) {
        int cp = s.codePointAt(0);
        // The path is drawn only when the font lacks the glyph.
        if (cp < 0x23F4 || cp > 0x23F7 || text.hasGlyph(s)) return false;
        float cx = x + w / 2f, cy = y + baseline - text.getTextSize() * 0.32f;
        float r = Math.min(w, cellH) * 0.42f;
        Path p = new Path();
        if (cp == 0x23F4) {            // ⏴ left
            p.moveTo(cx + r * 0.8f, cy - r); p.lineTo(cx + r * 0.8f, cy + r); p.lineTo(cx - r * 0.8f, cy);
        } else if (cp == 0x23F5) {     // ⏵ right
            p.moveTo(cx - r * 0.8f, cy - r); p.lineTo(cx - r * 0.8f, cy + r); p.lineTo(cx + r * 0.8f, cy);
        } else if (cp == 0x23F6) {     // ⏶ up
            p.moveTo(cx - r, cy + r * 0.8f); p.lineTo(cx + r, cy + r * 0.8f); p.lineTo(cx, cy - r * 0.8f);
        } else {                       // ⏷ down
            p.moveTo(cx - r, cy - r * 0.8f); p.lineTo(cx + r, cy - r * 0.8f); p.lineTo(cx, cy + r * 0.8f);
        }
        p.close();
        fill.setColor(text.getColor());
        c.drawPath(p, fill);
        return true;
    }

    private float grabDx, grabDy;

    private float recLo, recHi = Float.MAX_VALUE;       // visible band for recording slots

    private void drawLine(Canvas c, JSONObject line, float x, float y) {
        // Record the visible part of the line for selection; mostly hidden lines are skipped.
        float lo = Math.max(y, recLo), hi = Math.min(y + cellH, recHi);
        // A line is recorded only when more than half a row of it is visible.
        if (line != null && hi - lo > cellH / 2f) slots.add(new RSlot(line, y, lo, hi));
        JSONArray span = line == null ? null : line.optJSONArray("s");
        int col = 0;
        for (int s = 0; span != null && s < span.length(); s++) {
            JSONObject sp = span.optJSONObject(s);
            if (sp != null) col += drawSpan(c, sp, x, y, col);
        }
    }

    /** Parse a colour, falling back to dflt when unset or invalid. */
    private static int parse(String s, int dflt) {
        if (s == null || s.isEmpty()) return dflt;
        try { return Color.parseColor(s); } catch (IllegalArgumentException e) { return dflt; }
    }

    /** Draw one span: bg → glyphs cell-packed → underline/strike. Returns cells. */
    private int drawSpan(Canvas c, JSONObject sp, float x, float y, int col) {
        String str = sp.optString("t");
        int spanCells = sp.optInt("w");
        int a = sp.optInt("a");
        int fg = parse(sp.optString("f"), FG);
        int bg = parse(sp.optString("b"), BG);
        if ((a & 0x20) != 0) { int t = fg; fg = bg; bg = t; }   // inverse
        float sx = x + col * cellW;
        // The default background is left to the view's own background.
        if (bg != BG) {
            fill.setColor(bg);
            fillRect(c, sx, y, sx + spanCells * cellW, y + cellH);
        }
        // Hidden text still paints its background and occupies its cells.
        if ((a & 0x40) != 0) return spanCells;   // hidden
        int ink = (a & 2) != 0 ? (0x99 << 24) | (fg & 0xFFFFFF) : fg; // dim
        text.setColor(ink);
        // Bit 1 draws fake bold; bit 4 draws italic as a skew.
        text.setFakeBoldText((a & 1) != 0);
        text.setTextSkewX((a & 4) != 0 ? -0.2f : 0);
        // Each code point gets an equal share of the span's cells.
        int n = str.codePointCount(0, str.length());
        if (n > 0 && str.trim().length() > 0) {
            // Every code point gets an equal share of cells. Example: 4 cells and 2 code points
            // give 2 cells each.
            float adv = spanCells * cellW / n;
            for (int i = 0, pos = 0; i < n; i++) {
                int cp = str.codePointAt(pos);
                String cl = str.substring(pos, pos += Character.charCount(cp));
                if (cp != 0x20) drawGlyph(c, cl, sx + i * adv, y, adv);
            }
        }
        if (sp.optInt("u") != 0 || (a & 0x80) != 0) {    // underline / strike-through
            fill.setColor(ink);
            float th = Math.max(1f, cellH / 16f);
            if (sp.optInt("u") != 0) c.drawRect(sx, y + cellH - th * 2, sx + spanCells * cellW, y + cellH - th, fill);
            if ((a & 0x80) != 0) c.drawRect(sx, y + cellH / 2f, sx + spanCells * cellW, y + cellH / 2f + th, fill);
        }
        return spanCells;
    }

    // ===== touch: drag scrolls, long press selects a word, handles extend it,
    // horizontal swipe switches, tap opens links or clicks. =====

    private static final long PEND_MS = 800;
    private static final float FLING_TAIL = 500f;
    private static final float FLING_TAIL_MOUSE = 200f;
    private static final float FLING_MIN = 0.05f;       // px/ms release gate
    private static final float FLING_DRAG = 0.01f;
    private static final float FLING_DRAG_MOUSE = 0f;
    // Big-mode fling: settle toward a capped cruise speed over a fixed distance budget.
    private static final float CRUISE_K = 0.35f;
    private static final float CRUISE_MAX = 5f;         // px/ms
    private static final float CRUISE_IN = 60f;
    private static final float CRUISE_OUT = 150f;
    private static final float CRUISE_DIST = 150f;
    private long flingT;
    private float flingX, flingY;  // release point: synthetic wheels land here
    private float flingV0;  // speed at release
    private float flingRem; // remaining cruise distance in px
    private int moveDir;
    private float overUp, overDown;      // px dragged past either end, owed as wheel events
    private float upY, upDebt;           // local big-mode scroll offset and the part still owed
    private boolean claudeTop;           // the host view reached its top
    private JSONObject heldFrame, heldScroll;
    private float flingV;   // px/ms; 0 = no fling
    private float downX;
    private boolean horiz;
    private boolean pressedLong;
    private final ArrayList<RSlot> slots = new ArrayList<>();  // per-frame, reading order
    private final Runnable longPress = () -> {
        if (dragging || horiz || frame == null || slots.isEmpty()) return;
        int slot = slotAt(downY);
        if (slot < 0) return;
        flingV = 0;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        int col = colAt(downX);
        String[] ca = cells(slots.get(slot).line);
        // The column is clamped to the line's cells, so a press past the text lands on its last
        // cell.
        col = Math.min(col, Math.max(0, ca.length - 1));
        // select the word under the finger
        int w1 = col, w2 = col;
        // On a blank cell only that cell is selected.
        if (col < ca.length && !blank(ca[col])) {
            while (w1 > 0 && !blank(ca[w1 - 1])) w1--;
            while (w2 + 1 < ca.length && !blank(ca[w2 + 1])) w2++;
        }
        startSelection(slot, w1, slot, w2);
        pressedLong = true;
        grabDx = grabDy = 0;
        Log.i(TAG, "ui| term select start row=" + slot + " cols=" + w1 + ".." + w2);
    };
    private int grab;   // GRAB_START/GRAB_END = an active handle drag

    @Override public boolean performClick() { return super.performClick(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (vel == null) vel = VelocityTracker.obtain();
        vel.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                flingV = 0;   // contact stops a fling
                claudeTop = false;
                // Each touch clears the overscroll accumulators and any leftover debt.
                upDebt = overUp = overDown = 0;
                downY = lastY = e.getY(); downX = e.getX();
                dragging = horiz = false; dragWheels = 0; pressedLong = false; grab = 0;
                if (sel) {   // a down on a handle starts a handle drag; anything else ends the selection
                    grab = handleAt(e.getX(), e.getY());
                    if (grab != 0) { hideMenu(); return true; }
                    // A down anywhere but on a handle ends the selection, which also applies any
                    // parked frame.
                    endSelection();
                }
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a long press, the same finger drags the end of the new selection.
                if (grab != 0 || pressedLong) {   // after a long press the drag extends the selection end
                    dragHandle(grab != 0 ? grab : GRAB_END, e.getX(), e.getY());
                    return true;
                }
                if (Math.abs(e.getY() - downY) > slop || Math.abs(e.getX() - downX) > slop)
                    removeCallbacks(longPress);
                // A gesture turns horizontal once it passes slop and is more than twice as wide as
                // tall. It then never becomes a vertical drag.
                if (!dragging && !horiz && Math.abs(e.getX() - downX) > slop
                    && Math.abs(e.getX() - downX) > Math.abs(e.getY() - downY) * 2) horiz = true;
                if (!dragging && !horiz && Math.abs(e.getY() - downY) > slop) {
                    dragging = true;
                }
                if (dragging) wheelTo(e.getX(), e.getY());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (grab != 0 || pressedLong) {
                    grab = 0;
                    pressedLong = false;
                    if (sel) showMenu();
                    recycleVel();
                    return true;
                }
                if (horiz || (!dragging && Math.abs(e.getX() - downX) > slop)) {
                    // swipe only past SWIPE_DP with a dominant horizontal axis
                    float dx = e.getX() - downX;
                    // Example: at density 2.75, a swipe needs 176 px, and still a 2:1 horizontal
                    // dominance at release.
                    boolean swipe = horiz && keys != null
                        && Math.abs(dx) >= SWIPE_DP * getResources().getDisplayMetrics().density
                        && Math.abs(dx) > Math.abs(e.getY() - downY) * 2f;
                    Log.i(TAG, "ui| term hdrag dx=" + (int) dx + (swipe
                        ? (dx < 0 ? " → next" : " → prev") : " — not a tap"));
                    if (swipe) keys.swipe(dx < 0);
                } else if (dragging) {
                    vel.computeCurrentVelocity(1);   // px/ms
                    float v = vel.getYVelocity();
                    Log.i(TAG, "ui| term drag wheels=" + dragWheels + " release=" +
                        String.format(Locale.ROOT, "%.2f", v) + "px/ms");
                    // Cruise is chosen at release, and only when the board scrolls locally.
                    if ((cruise = bigOn())) {
                        // The cruise budget is 150 ms of travel at release speed; 3 px/ms gives
                        // 450 px.
                        flingRem = CRUISE_DIST * Math.abs(v);
                        flingV0 = Math.abs(v);
                        Log.i(TAG, "ui| term fling cruise v=" + String.format(Locale.ROOT, "%.2f", v)
                            + " dist=" + String.format(Locale.ROOT, "%.1f", flingRem / cellH)
                            + " up=" + String.format(Locale.ROOT, "%.1f", upY / cellH)
                            + " spare=" + spare());
                    }
                    if (Math.abs(v) >= FLING_MIN) {
                        flingV = v;
                        flingT = AnimationUtils.currentAnimationTimeMillis();
                        // Synthetic wheels land at the release point.
                        flingX = e.getX(); flingY = e.getY();  // wheels land where released
                        postOnAnimation(this::flingStep);
                    }
                } else if (!tapAt(e.getX(), e.getY())) {
                    performClick();
                }
                dragging = false;
                recycleVel();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                dragging = horiz = pressedLong = false; grab = 0;
                recycleVel();
                return true;
        }
        return super.onTouchEvent(e);
    }

    /** Tap: open a link under the finger, or in big mode send a click there.
     *  Returns true when consumed; false lets performClick run. */
    private boolean tapAt(float px, float py) {
        if (frame == null || cellW <= 0 || cellH <= 0) return false;
        JSONArray grid = frame.optJSONArray("l");
        int row = rowAt(py, grid);
        if (row < 0) return false;
        int col = Math.max(0, (int) Math.floor((px - getPaddingLeft()) / cellW));
        String link = linkAt(grid, row, col);
        if (!link.isEmpty()) {
            String open = toDevice(link, linkDevice);
            Log.i(TAG, "ui| term tap link row=" + row + " col=" + col);
            try { getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(open)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception e) { Log.w(TAG, "ui| term tap link: " + e); }
            return true;
        }
        if (frame.optBoolean("mo") && keys != null) {
            Log.i(TAG, "ui| term tap click row=" + row + " col=" + col
                + (composing.isEmpty() ? "" : " flushed=" + composing.length()));
            // The composition is typed before the click so it lands where it was being typed.
            endComposition();   // commit before the click
            keys.click(col, row);
            // a tap inside the prompt box also falls through to performClick
            return !inPrompt(row);
        }
        return false;
    }

    /** Row lies between the last two rules (the prompt box); true when there is no such box. */
    private boolean inPrompt(int row) {
        String[] t = texts(frame);
        int top = -1, bot = -1;
        for (int i = t.length - 1; i >= 0; i--)
            if (rule(t[i])) { if (bot < 0) bot = i; else { top = i; break; } }
        // With fewer than two rules there is no box, and every row counts as inside it.
        return top < 0 || (top < row && row < bot);
    }

    /** End a live IME composition: flush it and restart the input so the IME drops its state. */
    private void endComposition() {
        // If nothing was typed or drawn for this composition, the IME is left alone.
        if (composing.isEmpty() && sent.isEmpty()) return;
        flushComposing();
        sent = "";
        regained = -1;
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Restarting makes the IME drop a composition that no longer matches the terminal.
        if (imm != null) imm.restartInput(this);
    }

    /** Grid row index under py, aware of scrollback and big layout; -1 when out of range. */
    private int rowAt(float py, JSONArray grid) {
        int len = grid == null ? 0 : grid.length();
        float local = py - getPaddingTop();
        int row = (int) Math.floor(local / cellH);
        // A touch outside the drawn height hits no row.
        if (row < 0 || row >= Math.max(rows, len)) return -1;
        // In history, rows above the grid come out negative and end as -1.
        if (offY > 0) row = (int) Math.floor((local - offY) / cellH);
        else if (frame.optBoolean("mo") && len > rows) {
            // This is the inverse of drawBig's layout: pinned bottom, scrolled middle, then
            // header.
            if (row >= rows - bigFix) row += len - rows;          // pinned bottom
            else if (row >= bigHead) row = Math.max(bigPad, len - bigFix - bigGap - (rows - bigFix))
                + (int) Math.floor((local - upY) / cellH);
            else row += bigPad;
        }
        return row >= 0 && row < len ? row : -1;
    }

    /** http(s) link at (row,col): a span's own link, else a URL found in the
     *  logical line joined across wrapped rows. */
    static String linkAt(JSONArray grid, int row, int col) {
        if (grid == null || row < 0 || row >= grid.length()) return "";
        // The tapped row is widened to its logical line across soft wraps so a wrapped URL is
        // found whole.
        int r1 = row, r2 = row;
        while (r1 > 0 && wrapped(grid, r1)) r1--;
        while (r2 + 1 < grid.length() && wrapped(grid, r2 + 1)) r2++;
        StringBuilder joined = new StringBuilder();
        int tapAt = -1;
        for (int r = r1; r <= r2; r++) {
            JSONObject line = grid.optJSONObject(r);
            JSONArray span = line == null ? null : line.optJSONArray("s");
            int lc = 0;
            for (int s = 0; span != null && s < span.length(); s++) {
                JSONObject sp = span.optJSONObject(s);
                if (sp == null) continue;
                // Double-width spans take two cells per code point.
                int cpCells = sp.optBoolean("d") ? 2 : 1;
                String t = sp.optString("t");
                for (int i = 0; i < t.length(); ) {
                    int cp = t.codePointAt(i);
                    if (r == row && lc <= col && col < lc + cpCells) {
                        String l = sp.optString("l");
                        // A span's own link wins only when it is http or https.
                        if (l.startsWith("http://") || l.startsWith("https://")) return l;
                        // tapAt is the offset of the tapped character in the joined text.
                        tapAt = joined.length();
                    }
                    joined.appendCodePoint(cp);
                    i += Character.charCount(cp);
                    lc += cpCells;
                }
            }
        }
        if (tapAt < 0) return "";
        Matcher m = URL_RE.matcher(joined);
        while (m.find()) {
            String url = urlTrim(m.group());
            // The trimmed URL must still cover the tapped character.
            if (m.start() <= tapAt && tapAt < m.start() + url.length()) return url;
        }
        return "";
    }

    private static final String SELF_SUFFIX = ".melladex.internal";

    /** Localhost links are redirected to the device's mesh host; path, query and
     *  fragment are kept. Other links pass unchanged. */
    static String toDevice(String url, String device) {
        if (url.isEmpty() || device == null || device.isEmpty()) return url;
        Uri u = Uri.parse(url);
        String host = u.getHost();
        if (host == null) return url;
        String h = host.toLowerCase(Locale.ROOT);
        if (!(h.equals("localhost") || h.equals("127.0.0.1") || h.equals("0.0.0.0")
            || h.equals("::1") || h.equals("[::1]"))) return url;
        String authority = device + SELF_SUFFIX + (u.getPort() > 0 ? ":" + u.getPort() : "");
        return u.buildUpon().encodedAuthority(authority).build().toString();
    }

    /** Line continues the previous one (soft wrap). */
    private static boolean wrapped(JSONArray grid, int row) {
        JSONObject line = grid.optJSONObject(row);
        return line != null && line.optBoolean("w");
    }

    private static final Pattern URL_RE = Pattern.compile("https?://[^\\s<>\"'`]+", Pattern.CASE_INSENSITIVE);

    /** Strip trailing punctuation and unbalanced closing brackets from a matched URL. */
    static String urlTrim(String g) {
        while (!g.isEmpty()) {
            char c = g.charAt(g.length() - 1);
            if (".,;:!?'\"".indexOf(c) >= 0) { g = g.substring(0, g.length() - 1); continue; }
            char open = c == ')' ? '(' : c == ']' ? '[' : c == '}' ? '{' : 0;
            if (open == 0 || count(g, c) <= count(g, open)) return g;
            g = g.substring(0, g.length() - 1);
        }
        return g;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    private void recycleVel() {
        if (vel != null) { vel.recycle(); vel = null; }
    }

    private VelocityTracker vel;
    private boolean cruise;  // big-mode fling uses the cruise profile

    private void flingStep() {
        if (flingV == 0 || !isAttachedToWindow()) { flingV = 0; return; }
        long now = AnimationUtils.currentAnimationTimeMillis();
        // dt is capped at 50 ms so a late animation frame cannot throw the fling far in one step.
        long dt = Math.min(now - flingT, 50);
        flingT = now;
        JSONObject f = frame;
        boolean big = f != null && f.optBoolean("mo");
        if (cruise && big) {
            float v0 = Math.abs(flingV);
            // In cruise, the speed relaxes with a 60 ms time constant toward a floor. The floor is
            // 35% of the release speed, capped at 5 px/ms, and never above the current speed.
            float floor = Math.min(v0, Math.min(CRUISE_MAX, flingV0 * CRUISE_K));
            // The speed also never exceeds the remaining distance divided by 150 ms, so it eases
            // to a stop at the end of the budget. Example: 150 px left allows at most 1 px/ms.
            float v = Math.min(floor + (v0 - floor) * (float) Math.exp(-dt / CRUISE_IN), flingRem / CRUISE_OUT);
            float seg = Math.min(flingRem, dt * v);
            flingRem -= seg;
            flingY += Math.signum(flingV) * seg;
            wheelTo(flingX, flingY);
            flingV = Math.signum(flingV) * v;
            // Cruise ends below FLING_MIN or when the budget is spent.
            if (v < FLING_MIN || flingRem <= 0) {
                flingV = 0;
                Log.i(TAG, "ui| term fling end wheels=" + dragWheels
                    + " up=" + String.format(Locale.ROOT, "%.1f", upY / cellH));
            } else postOnAnimation(this::flingStep);
            return;
        }
        // exponential decay with optional quadratic drag
        double k = big ? FLING_TAIL_MOUSE : FLING_TAIL, p = big ? FLING_DRAG_MOUSE : FLING_DRAG;
        // The speed follows dv/dt = -v/k - p·v². seg and the new speed are that equation's
        // closed-form distance and velocity after dt ms.
        double d = 1 / k, v0 = Math.abs(flingV), e = Math.exp(-d * dt);
        // With p = 0 this is plain exponential decay. Example: k 500 and dt 16 multiply the speed
        // by about 0.969 per step; in big mode, k 200 gives about 0.923.
        double seg = p == 0 ? v0 * (1 - e) / d
            : Math.log(p * v0 / d * (1 - e) + 1) / p;
        flingY += Math.signum(flingV) * seg;
        wheelTo(flingX, flingY);
        flingV = Math.signum(flingV)
            * (float) (p == 0 ? v0 * e : d * v0 * e / (d + p * v0 * (1 - e)));
        if (Math.abs(flingV) < FLING_MIN) {
            flingV = 0;
            Log.i(TAG, "ui| term fling end wheels=" + dragWheels);
        }
        else postOnAnimation(this::flingStep);
    }

    private long wheelAt;

    /** Follow a drag (or fling) to py: local scrollback, big-mode reveal, or wheel events. */
    private void wheelTo(float px, float py) {
        // A positive value means the finger moved down, which scrolls toward older content.
        float dy = py - lastY;
        JSONObject f = frame;
        if (f != null && !f.optBoolean("mo")) {   // plain grid: scroll the local scrollback
            lastY = py;
            // The alt screen has no scrollback, so the drag is absorbed.
            if (f.optBoolean("alt")) return;
            float max = sbLen() * cellH;
            float up = Math.max(0, Math.min(max, offY + dy));
            if (up != offY) {
                dragWheels += Math.abs(offRows() - (int) (up / cellH));
                offY = up;
                invalidate();
            }
            // This may ask for more history near the top of the cache, or shrink the request back
            // at the bottom.
            sbAsk();
            return;
        }
        // "mo" boards too short for local scrolling go straight to the host as wheel events.
        if (!bigOn()) {
            // one wheel event per whole row dragged
            if (Math.abs(dy) < cellH) return;
            int n = (int) (dy / cellH);
            // lastY advances only by whole rows, so the remainder carries into the next move.
            // Example: a drag of 2.6 rows sends 2 wheels and keeps 0.6 rows.
            lastY += n * cellH;
            if (keys == null || frame == null) return;
            int col = Math.max(0, Math.min(cols - 1, (int) ((px - getPaddingLeft()) / cellW)));
            JSONArray grid = frame.optJSONArray("l");
            // Rows are addressed within the bottom screen of the board.
            int rbase = Math.max(0, (grid == null ? 0 : grid.length()) - rows);
            int row = rbase + Math.max(0, Math.min(rows - 1, (int) ((py - getPaddingTop()) / cellH)));
            for (int i = 0; i < Math.abs(n); i++) keys.wheel(n > 0, col, row);
            dragWheels += Math.abs(n);
            return;
        }
        // Big mode: move upY locally; drags past either end become wheel events.
        lastY = py;
        if (dy != 0) moveDir = dy > 0 ? 1 : -1;
        float wantUp = upY + dy;
        if (wantUp < 0 && keys != null) {   // past the bottom
            // Pixels dragged past the bottom accumulate; each whole row becomes a downward wheel
            // and the remainder is kept.
            overDown -= wantUp;
            int n = (int) (overDown / cellH);
            if (n > 0) { overDown -= n * cellH; sendWheel(-1, n); }
        } else if (dy > 0) overDown = 0;
        // Past the local top, the excess becomes upward wheels in the same way.
        if (wantUp > spare() * cellH && keys != null) {   // past the top of the local board
            overUp += wantUp - spare() * cellH;
            int n = (int) (overUp / cellH);
            if (n > 0) { overUp -= n * cellH; sendWheel(1, n); }
        } else if (dy < 0) overUp = 0;
        float clamped = Math.max(0, Math.min(spare() * cellH, wantUp));
        if (clamped != upY) {
            dragWheels += Math.abs((int) (upY / cellH) - (int) (clamped / cellH));
            upY = clamped;
            invalidate();
        }
        // Lets refill keep the host scrolled ahead of the local view.
        refill();
    }

    void showKeyboard() {
        requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    // ===== IME: plain text without suggestions; composition is drawn inline at the cursor. =====

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new BaseInputConnection(this, false) {
            // A commit with newlines (e.g. dictation) is sent as a paste.
            @Override public boolean commitText(CharSequence t, int pos) {
                if (keys != null && t.length() > 1 && t.toString().indexOf('\n') >= 0) {
                    takeRegained(t.toString());
                    // syncSent("") backspaces everything this composition already typed, so the
                    // paste does not repeat it.
                    composing = ""; syncSent(""); sent = "";
                    toBottom();
                    keys.paste(t.toString());
                    invalidate(); return true;
                }
                takeRegained(t.toString());
                // Afterwards the terminal shows exactly t, and clearing sent starts the next
                // composition from empty.
                composing = ""; syncSent(t.toString()); sent = "";
                invalidate(); return true;
            }
            // Everything but a trailing Hangul syllable is sent right away; that
            // syllable stays composing and is drawn at the cursor.
            @Override public boolean setComposingText(CharSequence t, int pos) {
                takeRegained(t.toString());
                String s = t.toString();
                int cp = s.codePointCount(0, s.length());
                // split is the start of the last code point, and only a Hangul one is held back.
                // Example: "한글" sends "한" and keeps "글"; "abc" sends everything.
                int split = cp == 0 ? 0 : s.offsetByCodePoints(0, cp - 1);                  // last code point
                if (cp > 0 && !isHangul(s.codePointAt(split))) split = s.length();
                composing = "";
                syncSent(s.substring(0, split));
                composing = s.substring(split);
                invalidate();
                return true;
            }
            // The IME re-opens already sent text as a composing region: remember its length.
            @Override public boolean setComposingRegion(int s, int e) {
                // Any drawn composition is typed before the IME takes over a region.
                flushComposing();
                // Only the length is kept; takeRegained consumes it on the IME's next text.
                regained = Math.abs(e - s);
                return true;
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                // Each character before the cursor becomes one Backspace; the after count is not
                // forwarded.
                for (int i = 0; i < before && keys != null; i++) keys.key("Backspace", false, false);
                return true;
            }
            @Override public boolean finishComposingText() {
                regained = -1;
                String tail = composing; composing = "";
                syncSent(sent + tail);
                sent = "";
                invalidate();
                return true;
            }
            @Override public boolean sendKeyEvent(KeyEvent e) {
                int k = e.getKeyCode();
                boolean enter = k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
                // Enter acts on key down only, after the composition is typed. Other key downs go
                // through onKeyDown, and all key ups are consumed.
                if (enter) { if (e.getAction() == KeyEvent.ACTION_DOWN) { flushComposing(); softEnter(); } }
                else if (e.getAction() == KeyEvent.ACTION_DOWN) TermView.this.onKeyDown(e.getKeyCode(), e);
                return true;
            }
        };
    }

    private String composing = "";
    // Text already written to the terminal for the current composition.
    private String sent = "";
    private int regained = -1;

    /** Bring the terminal from `sent` to t: backspace the differing tail, type the new one. */
    private void syncSent(String t) {
        // Example: with sent "abc" and t "abd", the common prefix is 2, so one Backspace is sent,
        // then "d".
        int lcp = 0; int max = Math.min(sent.length(), t.length());
        while (lcp < max && sent.charAt(lcp) == t.charAt(lcp)) lcp++;
        // If the prefix ends inside a surrogate pair, it backs up so the whole code point is
        // erased and retyped.
        if (lcp > 0 && lcp < sent.length() && Character.isLowSurrogate(sent.charAt(lcp))) lcp--;
        // One Backspace is sent per code point of the differing tail.
        for (int bs = sent.codePointCount(lcp, sent.length()), i = 0; i < bs; i++)
            { if (keys == null) break; keys.key("Backspace", false, false); }
        send(t.substring(lcp));
        sent = t;
    }

    /** Account for a region re-opened by setComposingRegion: if the new text is
     *  shorter than the region, erase the region; otherwise its prefix counts as sent. */
    private void takeRegained(String t) {
        int r = regained;
        if (r < 0) return;
        regained = -1;
        // Example: a reopened region of 3 replaced by "ab" erases all 3, and "ab" is typed fresh.
        // Replaced by "abcd", "abc" counts as sent and only "d" is typed.
        if (t.length() < r) {
            for (int bs = 0; bs < r && keys != null; bs++) keys.key("Backspace", false, false);
            sent = "";
            return;
        }
        sent = t.substring(0, r);
    }

    /** Send the pending composition as typed text. */
    void flushComposing() {
        if (composing.isEmpty()) return;
        String t = composing; composing = "";
        sent += t;
        send(t);
        invalidate();
    }

    /** Enter from the soft keyboard; in big mode it carries the ctrl flag. */
    private void softEnter() {
        if (keys == null) return;
        JSONObject f = frame;
        keys.softEnter(f != null && f.optBoolean("mo"));
    }

    /** Send typed text; newlines become Enter keys. */
    private void send(String t) {
        if (keys == null || t.isEmpty()) return;
        int start = 0;
        for (int i = 0; i < t.length(); i++)
            if (t.charAt(i) == '\n') {
                // Each "\n" becomes softEnter, so in big mode it carries ctrl.
                if (i > start) keys.text(t.substring(start, i));
                softEnter();
                start = i + 1;
            }
        if (start < t.length()) keys.text(t.substring(start));
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keys == null) return super.onKeyDown(keyCode, event);
        flushComposing();
        String name = keyName(keyCode);
        if (name != null) {
            keys.key(name, event.isCtrlPressed(), event.isAltPressed());
            return true;
        }
        // character without ctrl/alt applied; the modifiers travel separately
        int u = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        // ctrl and alt were stripped from the meta state so the character is looked up unmodified,
        // with the modifiers sent as flags. For example, ctrl+c goes out as "c" with ctrl set.
        if (u != 0 && (event.isCtrlPressed() || event.isAltPressed())) {
            keys.key(new String(Character.toChars(u)), event.isCtrlPressed(), event.isAltPressed());
            return true;
        }
        if (u != 0) {
            keys.text(new String(Character.toChars(u)));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Named terminal key for a key code, or null. */
    static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB: return "Tab";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            case KeyEvent.KEYCODE_MOVE_HOME: return "Home";
            case KeyEvent.KEYCODE_MOVE_END: return "End";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            default: return null;
        }
    }

    // ===== selection: local only; rows are slot indices, columns are cells. =====

    private void startSelection(int a, int ca, int b, int cb) {
        sel = true;
        selA = a; selAc = ca; selB = b; selBc = cb;
        hideMenu();
        invalidate();
    }

    private void endSelection() {
        if (!sel) return;
        sel = false;
        pressedLong = false; grab = 0;
        hideMenu();
        // apply what was parked while the selection was up
        JSONObject h = heldScroll; heldScroll = null;
        // The parked scroll reply goes in before the parked frame; only the last of each was kept.
        if (h != null) takeScroll(h);
        JSONObject f = heldFrame; heldFrame = null;
        if (f != null) show(f);
        invalidate();
    }

    /** One drawn line with its visible vertical band. */
    private static final class RSlot {
        /**
         * y is the line's top; lo..hi is its part inside the recording band.
         */
        final JSONObject line;
        final float y, lo, hi;
        RSlot(JSONObject line, float y, float lo, float hi) {
            this.line = line; this.y = y; this.lo = lo; this.hi = hi;
        }
    }

    private int selA, selAc, selB, selBc;         // anchor / extent: slot and cell column
    private boolean sel;

    /** Slot whose band holds y, or -1. */
    private int slotAt(float y) {
        // The search runs from the end, so a later slot wins where bands overlap.
        for (int i = slots.size() - 1; i >= 0; i--)
            if (y >= slots.get(i).lo && y < slots.get(i).hi) return i;
        return -1;
    }

    /** Slot nearest to y, or -1 when there are none. */
    private int slotNear(float y) {
        int best = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < slots.size(); i++) {
            RSlot s = slots.get(i);
            // Inside a band the distance is 0. Below a band one extra pixel is added, so a point
            // on a boundary prefers the band that holds it.
            float d = y < s.lo ? s.lo - y : y >= s.hi ? y - s.hi + 1 : 0;
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    private int colAt(float x) {
        return Math.max(0, Math.min(Math.max(0, cols - 1),
            (int) Math.floor((x - getPaddingLeft()) / cellW)));
    }

    /** One entry per cell: a glyph, "" for the continuation cells of a wide glyph,
     *  " " padding up to the span width. */
    static String[] cells(JSONObject line) {
        ArrayList<String> out = new ArrayList<>();
        JSONArray span = line == null ? null : line.optJSONArray("s");
        for (int s = 0; span != null && s < span.length(); s++) {
            JSONObject sp = span.optJSONObject(s);
            if (sp == null) continue;
            String t = sp.optString("t"); int spanCells = sp.optInt("w"), n = t.codePointCount(0, t.length());
            // Example: "中文" in 4 cells yields "中", "", "文", "".
            int div = n > 0 ? Math.max(1, Math.round((float) spanCells / n)) : 0;
            int emitted = 0;
            for (int i = 0, pos = 0; i < n; i++) {
                int end = pos + Character.charCount(t.codePointAt(pos));
                out.add(t.substring(pos, end)); emitted++;
                for (int c = 1; c < div; c++) { out.add(""); emitted++; }  // wide-glyph continuation
                pos = end;
            }
            // Short spans are padded with " " up to their width.
            for (; emitted < spanCells; emitted++) out.add(" ");
        }
        return out.toArray(new String[0]);
    }

    private static boolean blank(String s) { return s == null || s.isEmpty() || s.equals(" "); }

    /** Text of cells (a,ca)..(b,cb); soft-wrapped rows are joined, others trimmed and newline-separated. */
    static String textOf(List<JSONObject> grid, int a, int ca, int b, int cb) {
        StringBuilder out = new StringBuilder();
        for (int r = a; r <= b && r < grid.size(); r++) {
            String[] cs = cells(grid.get(r));
            int from = r == a ? ca : 0;
            int to = Math.min(r == b ? cb : cs.length - 1, cs.length - 1);
            StringBuilder line = new StringBuilder();
            for (int c = from; c <= to && c < cs.length; c++) line.append(cs[c]);
            // When the next row is a soft wrap, this row is neither trimmed nor ended with a
            // newline.
            if (r < b && r + 1 < grid.size() && grid.get(r + 1) != null
                && grid.get(r + 1).optBoolean("w")) { out.append(line); continue; }
            int end = line.length();
            while (end > 0 && line.charAt(end - 1) == ' ') end--;
            out.append(line, 0, end);
            if (r < b) out.append('\n');
        }
        return out.toString();
    }

    /** Selection as {startRow, startCol, endRow, endCol} in reading order. */
    private int[] ordered() {
        int aa = selA, ac = selAc, bb = selB, bc = selBc;
        return aa < bb || (aa == bb && ac <= bc)
            ? new int[]{aa, ac, bb, bc} : new int[]{bb, bc, aa, ac};
    }

    private void copySelection() {
        int[] s = ordered();
        ArrayList<JSONObject> grid = new ArrayList<>();
        for (RSlot rs : slots) grid.add(rs.line);
        String text = textOf(grid, s[0], s[1], s[2], s[3]);
        ClipboardManager cm = (ClipboardManager)
            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("melladex", text));
        Log.i(TAG, "ui| term copy chars=" + text.length() + " lines=" + (s[2] - s[0] + 1));
        // From Android 13 (API 33) on, the system shows its own copy confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(getContext(), android.R.string.copy, Toast.LENGTH_SHORT).show();
    }

    /** The remote program copied text: it goes onto the phone's clipboard. */
    void takeClip(JSONObject m) {
        String text = m.optString("text");
        ClipboardManager cm = (ClipboardManager)
            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || text.isEmpty()) return;
        cm.setPrimaryClip(ClipData.newPlainText("melladex", text));
        Log.i(TAG, "ui| term remote copy chars=" + text.length());
    }

    private String clipText() {
        ClipboardManager cm = (ClipboardManager)
            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip() == null
            || cm.getPrimaryClip().getItemCount() == 0) return "";
        CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext());
        return t == null ? "" : t.toString();
    }

    private void pasteText(String t) {
        if (keys == null || t.isEmpty()) return;
        endComposition();   // flush first: paste lands after any composed text
        toBottom();
        Log.i(TAG, "ui| term paste chars=" + t.length());
        keys.paste(t);
    }

    private PopupWindow selPop;

    /** Copy / Paste / Select all bar above the selection (below it when there is no room). */
    private void showMenu() {
        hideMenu();
        if (!sel || !selInRange() || getWindowToken() == null) return;
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getContext().getColor(R.color.pm_accent));
        bg.setCornerRadius(22 * dp);
        bar.setBackground(bg);
        bar.setElevation(6 * dp);
        bar.setPadding((int) (6 * dp), 0, (int) (6 * dp), 0);
        menuItem(bar, android.R.string.copy, () -> { copySelection(); endSelection(); });
        String clip = clipText();
        // Paste is offered only when the clipboard holds text, and that text is read when the bar
        // opens.
        if (!clip.isEmpty()) menuItem(bar, android.R.string.paste, () -> { endSelection(); pasteText(clip); });
        menuItem(bar, android.R.string.selectAll, () -> {
            // This selects every slot drawn in the last frame, up to the last cell of the last
            // one.
            selA = 0; selAc = 0; selB = slots.size() - 1;
            selBc = Math.max(0, cells(slots.get(selB).line).length - 1);
            invalidate();
            showMenu();   // re-anchor to the new selection
        });
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = bar.getMeasuredWidth(), h = bar.getMeasuredHeight();
        Rect r = selRect();
        int margin = (int) (8 * dp);
        // The bar is centred on the selection and kept inside 8 dp margins.
        int x = Math.max(margin, Math.min(getWidth() - w - margin, r.centerX() - w / 2));
        int y = r.top - h - margin;
        if (y < 0) y = (int) (r.bottom + handleR() * 2 + margin);   // below, clear of the handles
        int[] loc = new int[2];
        getLocationInWindow(loc);
        PopupWindow pop = new PopupWindow(bar,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pop.setOutsideTouchable(false);
        pop.setClippingEnabled(true);
        pop.showAtLocation(this, Gravity.NO_GRAVITY, loc[0] + x, loc[1] + y);
        selPop = pop;
    }

    private void menuItem(LinearLayout bar, int label, Runnable act) {
        float dp = getResources().getDisplayMetrics().density;
        TextView tv = new TextView(getContext());
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight((int) (44 * dp));
        tv.setPadding((int) (14 * dp), 0, (int) (14 * dp), 0);
        TypedValue ripple = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true))
            tv.setBackgroundResource(ripple.resourceId);
        tv.setOnClickListener(v -> act.run());
        bar.addView(tv);
    }

    private void hideMenu() {
        if (selPop == null) return;
        PopupWindow p = selPop;
        selPop = null;
        p.dismiss();
    }

    /** Back ends the selection before the IME sees it. */
    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed on both down and up so neither reaches the IME; the selection ends on
        // up.
        if (sel && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) endSelection();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override protected void onDetachedFromWindow() {
        hideMenu();
        super.onDetachedFromWindow();
    }

    /** Centre of the start or end handle; call only when selInRange(). */
    private float[] handlePos(boolean start) {
        int[] s = ordered();
        int slot = start ? s[0] : s[2];
        float cx = getPaddingLeft() + (start ? s[1] : s[3] + 1) * cellW;
        // The circle centre is one handle radius below the row's bottom edge.
        float cy = slots.get(slot).y + cellH + handleR();   // below the row
        return new float[]{cx, cy};
    }

    private float handleR() { return 9 * getResources().getDisplayMetrics().density; }

    /** Handle under (tx,ty): GRAB_START, GRAB_END or 0. Normalizes the selection
     *  order and records the grip offset to the grabbed cell's centre. */
    private int handleAt(float tx, float ty) {
        if (!sel || slots.isEmpty() || !selInRange()) return 0;
        float near = 24 * getResources().getDisplayMetrics().density;
        float[] ha = handlePos(true), hb = handlePos(false);
        float da = (float) Math.hypot(tx - ha[0], ty - ha[1]);
        float db = (float) Math.hypot(tx - hb[0], ty - hb[1]);
        if (Math.min(da, db) > near) return 0;
        int[] s = ordered();
        int grip = da <= db ? GRAB_START : GRAB_END;
        // The ends are stored in reading order so GRAB_START always moves selA and GRAB_END always
        // moves selB.
        selA = s[0]; selAc = s[1]; selB = s[2]; selBc = s[3];
        // The start handle sits at the left edge of its cell and the end handle at the right edge.
        // The grip offset points half a cell inward to the cell's centre, and dragHandle adds it
        // back.
        grabDx = (grip == GRAB_START ? ha : hb)[0] + (grip == GRAB_START ? cellW : -cellW) / 2f - tx;
        grabDy = slots.get(grip == GRAB_START ? s[0] : s[2]).y + cellH / 2f - ty;
        return grip;
    }

    private boolean selInRange() {
        return selA >= 0 && selB >= 0 && selA < slots.size() && selB < slots.size();
    }

    private static final int GRAB_START = 1, GRAB_END = 2;

    /** Move the grabbed end of the selection to the cell under the finger. */
    private void dragHandle(int grip, float tx, float ty) {
        float fx = tx + grabDx, fy = ty + grabDy;
        int row = slotNear(fy);
        if (row < 0) return;
        if (grip == GRAB_START) { selA = row; selAc = colAt(fx); }
        else { selB = row; selBc = colAt(fx);
            // The end is kept at or after the start on the same row; ordered() sorts out crossings
            // between rows.
            if (selB == selA && selBc < selAc) selBc = selAc; }
        invalidate();
    }

    /** Bounds of the selection; a single row is bounded by its columns. */
    private Rect selRect() {
        if (!selInRange()) return new Rect(0, 0, getWidth(), (int) cellH);
        int[] s = ordered();
        RSlot a = slots.get(s[0]), b = slots.get(s[2]);
        float left = s[0] == s[2] ? getPaddingLeft() + s[1] * cellW : 0;
        float right = s[0] == s[2] ? getPaddingLeft() + (s[3] + 1) * cellW : getWidth();
        return new Rect((int) left, (int) a.y, (int) right, (int) (b.y + cellH));
    }

    private void drawSelection(Canvas canvas, float x) {
        if (!selInRange()) return;
        int[] s = ordered();
        fill.setColor((getContext().getColor(R.color.pm_accent) & 0xFFFFFF) | 0x80000000);
        for (int r = s[0]; r <= s[2]; r++) {
            RSlot slot = slots.get(r);
            int c0 = r == s[0] ? s[1] : 0;
            // Rows other than the last are filled to at least the grid width.
            int c1 = r == s[2] ? s[3] + 1 : Math.max(cols, cells(slot.line).length);
            canvas.drawRect(x + c0 * cellW, slot.lo, x + c1 * cellW, slot.hi, fill);
        }
    }

    /** Handles: a stem from the row top down to a circle below the row. */
    private void drawHandles(Canvas canvas, float x) {
        if (!selInRange()) return;
        fill.setColor(getContext().getColor(R.color.pm_accent));
        float hr = handleR(), stem = Math.max(2f, hr / 4);
        for (int side = 0; side < 2; side++) {
            float[] p = handlePos(side == 0);
            // The stem runs from the top of the row down to the circle centre.
            float top = p[1] - hr - cellH;
            canvas.drawRect(p[0] - stem / 2, top, p[0] + stem / 2, p[1], fill);
            canvas.drawCircle(p[0], p[1], hr, fill);
        }
    }

    private int dragWheels;     // wheel steps per gesture, for logging
    private int slop;

    /** Hangul syllables and jamo blocks. */
    static boolean isHangul(int cp) {
        return cp >= 0xAC00 && cp <= 0xD7A3 || cp >= 0x3130 && cp <= 0x318F || cp >= 0x1100 && cp <= 0x11FF
            || cp >= 0xA960 && cp <= 0xA97F || cp >= 0xD7B0 && cp <= 0xD7FF;
    }

    @Override public boolean onCheckIsTextEditor() { return true; }
}
