package net.melladex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The status dot of the device list, drawn in code: a muted ring while the device is away,
 *  a filled disc while it is online, an extra ring around the disc while it is connected,
 *  nothing at all for {@link #NONE}. */
final class Dot extends View {
    /** Drawn without a dot at all. */
    static final int NONE = -1;
    static final int OFF = 0;
    static final int ON = 1;
    /** Online with a connection (lan, p2p, relay or hairpin). */
    static final int CONN = 2;

    private final int kind;
    private final float box;
    private final float stroke;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Dot(Context c, int kind, int color) {
        super(c);
        this.kind = kind;
        box = Ui.dp(c, 14);
        // The stroke is 1.5 dp; at density 2 that is 3 px.
        stroke = 1.5f * c.getResources().getDisplayMetrics().density;
        paint.setColor(color);
    }

    static Dot of(Context c, Model.Device d) {
        return new Dot(c, kindOf(d), colorOf(c, d));
    }

    static int kindOf(Model.Device d) {
        // An offline device always gets the hollow ring, whatever its status.
        if (!d.online) return OFF;
        switch (d.status) {
            case "p2p":
            case "lan":
            case "relay":
            case "hairpin": return CONN;
            // Any other status, including "failed", draws a plain filled disc.
            default:        return ON;
        }
    }

    /** Muted while away or failed, the relay colour on the relay, the ok colour otherwise. */
    static int colorOf(Context c, Model.Device d) {
        if (!d.online) return Ui.color(c, R.color.pm_muted);
        if ("relay".equals(d.status)) return Ui.color(c, R.color.pm_relay);
        // A failed device still gets a filled disc, but in the muted colour.
        if ("failed".equals(d.status)) return Ui.color(c, R.color.pm_muted);
        return Ui.color(c, R.color.pm_ok);
    }

    /**
     * Always a fixed 14 dp square, ignoring the parent's measure specs.
     */
    @Override protected void onMeasure(int ws, int hs) { setMeasuredDimension((int) box, (int) box); }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is 4 dp; at density 2 that is 8 px.
        float r = 4f * getResources().getDisplayMetrics().density;
        if (kind == NONE) return;
        if (kind == OFF) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Pulling the stroke centre in by half a stroke keeps the ring's outer edge at r, the
            // same size as the filled disc.
            canvas.drawCircle(cx, cy, r - stroke / 2, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, paint);
            if (kind == CONN) {
                // A ring one stroke's gap outside the fill.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                // At density 2: r=8 and stroke=3, so the ring's centre is at 12.5 and it spans 11
                // to 14 px. That exactly reaches the edge of the 28 px box.
                canvas.drawCircle(cx, cy, r + stroke + stroke / 2, paint);
            }
        }
    }
}
