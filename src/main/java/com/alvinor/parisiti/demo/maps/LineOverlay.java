/*
 * Draws one straight segment between two map points in a fixed colour, four pixels wide.
 */
package com.alvinor.parisiti.demo.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Overlay that draws one straight segment between two points.
 */
public class LineOverlay extends Overlay {

	private final GeoPoint from;
	private final GeoPoint to;
	private final int color;

	public LineOverlay(final GeoPoint from, final GeoPoint to, final int color) {
		this.from = from;
		this.to = to;
		this.color = color;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// Draws only in the pass without shadow, so the segment appears once per redraw.
		if (shadow == false) {
			final Projection projection = mapView.getProjection();
			final Point p1 = new Point();
			final Point p2 = new Point();
			// Points are projected again on every draw, so the segment follows pans and zooms.
			projection.toPixels(from, p1);
			projection.toPixels(to, p2);
			final Paint paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		}
		// The base overlay's drawing still runs after the line, in both passes.
		super.draw(canvas, mapView, shadow);
	}
}
