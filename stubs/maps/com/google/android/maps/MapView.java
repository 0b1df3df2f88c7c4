/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a background, then each overlay, placed by an equirectangular projection around
 * the controller's centre at 256 * 2^zoom pixels for 360 degrees.
 */
public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;

	private final Projection projection = new Projection() {
		public Point toPixels(final GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			// Degrees map evenly to pixels on both axes here, unlike the library's Mercator
			// projection, which stretches latitude away from the equator.
			final double pixelsPerE6 = 256 * Math.pow(2, zoom) / 360E6;
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
			return out;
		}
	};

	public MapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * An empty body in this stub, so the view never changes; the library's MapView switches to
	 * satellite imagery.
	 */
	public void setSatellite(final boolean on) {
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(final View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(final View v) {
					controller.setZoom(zoom - 1);
				}
			});
		}
		return zoomControls;
	}

	/**
	 * takeFocus is ignored here; the library's MapView also gives the controls focus when it is
	 * true.
	 */
	public void displayZoomControls(final boolean takeFocus) {
		getZoomControls().setVisibility(VISIBLE);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 220));
		for (final Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (final Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final ViewGroup.LayoutParams params = child.getLayoutParams();
			final int x = params instanceof LayoutParams ? ((LayoutParams) params).x : 0;
			final int y = params instanceof LayoutParams ? ((LayoutParams) params).y : 0;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	/** Places a child at a pixel position. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public int x;
		public int y;
		public int alignment;

		public LayoutParams(final int width, final int height, final int x, final int y, final int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
