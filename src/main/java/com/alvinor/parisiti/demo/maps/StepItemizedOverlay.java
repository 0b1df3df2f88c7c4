/*
 * Itemized map overlay holding a list of OverlayItems that also draws a small dot and an optional
 * label at the first item's position. addOverlay appends an item and calls populate, and the base
 * class then reads items back through size and createItem. The base draw renders the markers after
 * the custom dot. The default marker is bound at its center bottom, so its tip sits on the point.
 */
package com.alvinor.parisiti.demo.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class StepItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backing list read by createItem and size; this class only ever appends to it.
	 */
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private static final int mRadius = 2;
	private String label = null;
	private Integer color = null;

	public StepItemizedOverlay(final Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));

	}

	/**
	 * The int color is boxed, so it is never null on this path; the one-argument constructor
	 * leaves it null, which gives the red default.
	 */
	public StepItemizedOverlay(final Drawable defaultMarker, final String label, final int color) {
		super(boundCenterBottom(defaultMarker));
		this.label = label;
		this.color = color;

	}

	@Override
	protected OverlayItem createItem(final int i) {

		return overlays.get(i);
	}

	@Override
	public int size() {

		return overlays.size();
	}

	public void addOverlay(final OverlayItem overlay) {

		overlays.add(overlay);
		// populate must follow each change to the list so the base class picks up the new item
		// before drawing or hit testing.
		populate();
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {

		// Only the first item is drawn; an overlay with no item yet draws nothing of its own.
		if (shadow == false && size() > 0) {
			final Projection projection = mapView.getProjection();
			final GeoPoint geoPoint = getItem(0).getPoint();
			if (geoPoint != null) {
				final Point point = new Point();
				projection.toPixels(geoPoint, point);
				// The dot is 4 pixels across, half the size of the LocationOverlay dot.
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
				// Null and empty labels are skipped; otherwise the text starts 10 pixels right of
				// the point.
				if (this.label != null && !"".equals(this.label)) {
					canvas.drawText(this.label, point.x + 10, point.y, paint);
				}
			}
		}

		super.draw(canvas, mapView, shadow);

	}

}
