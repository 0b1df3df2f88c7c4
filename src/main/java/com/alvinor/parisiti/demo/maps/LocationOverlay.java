/*
 * Map overlay that draws a single labelled dot at a position set through setGeoPoint, in the given
 * color or mostly opaque red by default. Nothing is drawn until a point is set, drawing happens
 * only on the non-shadow pass, and taps are not consumed.
 */
package com.alvinor.parisiti.demo.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class LocationOverlay extends Overlay {

	private GeoPoint geoPoint;
	private final int mRadius = 4;
	private String label = "";
	private Integer color = null;

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(final String label, final GeoPoint geoPoint, final Integer color) {
		this.label = label;
		this.geoPoint = geoPoint;
		this.color = color;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {

		final Projection projection = mapView.getProjection();
		if (shadow == false) {
			if (geoPoint != null) {
				final Point point = new Point();
				projection.toPixels(geoPoint, point);
				// The dot is 8 pixels across: the oval extends 4 pixels on each side of the
				// projected point.
				final RectF oval = new RectF(point.x - mRadius, point.y - mRadius, point.x + mRadius, point.y + mRadius);
				final Paint paint = new Paint();

				if (this.color != null) {
					paint.setColor(this.color);
				} else {
					paint.setARGB(250, 255, 0, 0);
				}
				paint.setAntiAlias(true);
				paint.setFakeBoldText(true);
				canvas.drawOval(oval, paint);
				// The label starts 8 pixels right of the point's center, with its baseline at the
				// point's y.
				canvas.drawText(label, point.x + (mRadius * 2), point.y, paint);

			}
		}

		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(final GeoPoint geoPoint, final MapView mapView) {
		// Returning false leaves the tap unhandled, so the map passes it on to other overlays.
		return false;

	}
}
