/*
 * Draws one or two centered lines of text, each painted first with a wide blurred stroke in the
 * halo color and then filled on top. setLines splits the text into head and sub, hides the view
 * when the text is empty, and asks for a new layout and a redraw. onMeasure and onDraw use the
 * same padding of three stroke widths and the same 1.3 line height, so the drawn text lands inside
 * the measured box.
 */
package net.melladex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Centered head and sub lines, each drawn over a blurred halo stroke. */
final class HaloText extends View {
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float headSize;
	private final float subSize;
	private final float gap;
	private String head = "";
	private String sub = "";

	HaloText(Context context, int fillColor, int haloColor) {
		super(context);
		float sp = context.getResources().getDisplayMetrics().scaledDensity;
		float dp = context.getResources().getDisplayMetrics().density;
		headSize = 16f * sp;
		subSize = 13f * sp;
		gap = 4f * dp;
		fill.setColor(fillColor);
		fill.setTextAlign(Paint.Align.CENTER);
		halo.setColor(haloColor);
		halo.setTextAlign(Paint.Align.CENTER);
		halo.setStyle(Paint.Style.STROKE);
		halo.setStrokeJoin(Paint.Join.ROUND);
		halo.setStrokeWidth(6f * dp);
		halo.setShadowLayer(8f * dp, 0f, 0f, haloColor);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	void setLines(String text) {
		// Only the first newline splits: "A\nB\nC" gives head "A" and sub "B\nC".
		int cut = text.indexOf('\n');
		head = cut < 0 ? text : text.substring(0, cut);
		sub = cut < 0 ? "" : text.substring(cut + 1);
		setVisibility(text.isEmpty() ? GONE : VISIBLE);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Measuring changes the fill paint's size and typeface, so line() sets both again before
		// each draw.
		fill.setTextSize(headSize);
		fill.setTypeface(Typeface.DEFAULT_BOLD);
		float width = fill.measureText(head);
		float height = headSize * 1.3f;
		if (!sub.isEmpty()) {
			fill.setTextSize(subSize);
			fill.setTypeface(Typeface.DEFAULT);
			width = Math.max(width, fill.measureText(sub));
			height += gap + subSize * 1.3f;
		}
		// Padding on each side is three halo stroke widths, 18dp, which leaves room for the stroke
		// and its 8dp blur.
		float pad = halo.getStrokeWidth() * 3f;
		setMeasuredDimension(
				(int) (width + pad * 2f),
				(int) (height + pad * 2f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centre = getWidth() / 2f;
		// The top padding plus the head size puts the first baseline where onMeasure left room for
		// it.
		float baseline = halo.getStrokeWidth() * 3f + headSize;
		line(canvas, head, centre, baseline, headSize, Typeface.DEFAULT_BOLD);
		if (!sub.isEmpty()) {
			line(canvas, sub, centre, baseline + gap + subSize * 1.3f, subSize, Typeface.DEFAULT);
		}
	}

	private void line(Canvas canvas, String text, float centre, float baseline, float size, Typeface face) {
		halo.setTextSize(size);
		halo.setTypeface(face);
		fill.setTextSize(size);
		fill.setTypeface(face);
		// The halo is drawn first so the fill covers its inner half.
		canvas.drawText(text, centre, baseline, halo);
		canvas.drawText(text, centre, baseline, fill);
	}
}
