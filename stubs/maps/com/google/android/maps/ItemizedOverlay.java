/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of items, each drawn as the marker at its point. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(final Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the marker so that the middle of its bottom edge is on the point. */
	protected static Drawable boundCenterBottom(final Drawable marker) {
		final int width = marker.getIntrinsicWidth();
		final int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem and size. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(final int position) {
		return items.get(position);
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow pass draws nothing here, unlike Maps v1, which drew a shadow of each marker.
		if (!shadow) {
			final Point point = new Point();
			for (final Item item : items) {
				mapView.getProjection().toPixels(item.getPoint(), point);
				canvas.save();
				canvas.translate(point.x, point.y);
				defaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}
}
