package de.dalralia.rivercruise;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Scroller;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class BoundedMapView extends MapView {

	protected Rect mScrollableAreaLimit;
	
	protected BoundingBoxE6 box;
	
	public BoundedMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase provider) {
		super(context, provider.getTileSource().getTileSizePixels(), resourceProxy, provider);
	}

	public BoundedMapView(Context ctx, AttributeSet set) {
		super(ctx, set);
	}

    /**
     * Stores the bounding box that limits the panning.
     * 
     * @param boundingBoxE6 bounding box that limits the panning. Null clears any limit.
     */
	public void setScrollableAreaLimit(BoundingBoxE6 boundingBoxE6) {
        // The limit is stored in pixel coordinates at zoom 22, the deepest level used here, so
        // scrollTo can scale it down to any zoom by a right shift.
        final int mapSize = TileSystem.MapSize(MAXIMUM_ZOOMLEVEL);
        final int worldSize_2 = mapSize / 2;
        if (boundingBoxE6 == null){
                mScrollableAreaLimit = null;
        }
        else{
                final Point upperLeftCorner = TileSystem.LatLongToPixelXY(
                                boundingBoxE6.getLatNorthE6()/1E6,
                                boundingBoxE6.getLonWestE6()/1E6,
                                MAXIMUM_ZOOMLEVEL,
                                null);
                // Shifts the origin from the world's top-left corner to its centre, matching the
                // centred coordinates scrollTo works with.
                upperLeftCorner.offset(-worldSize_2, -worldSize_2);
                final Point lowerRightCorner = TileSystem.LatLongToPixelXY(
                                boundingBoxE6.getLatSouthE6()/1E6,
                                boundingBoxE6.getLonEastE6()/1E6,
                                MAXIMUM_ZOOMLEVEL,
                                null);
                lowerRightCorner.offset(-worldSize_2, -worldSize_2);

                // North-west maps to the smaller y and south-east to the larger, so the Rect comes
                // out with top < bottom and left < right.
                mScrollableAreaLimit = new Rect(
                                upperLeftCorner.x,
                                upperLeftCorner.y,
                                lowerRightCorner.x,
                                lowerRightCorner.y);
        }
}
	
	@Override
	public void scrollTo(int x, int y) {
		// Half the world width in pixels at the current zoom; scroll positions run from
		// -worldSize_2 to +worldSize_2.
		final int worldSize_2 = TileSystem.MapSize(getZoomLevel(false)) / 2;

		// Wrap around the border or limit vertically
		while (x < -worldSize_2)
			x += worldSize_2 * 2;
		// Each loop wraps by one full world width until the value lies in range, so a value
		// several worlds off still ends up inside it.
		while (x > worldSize_2)
			x -= worldSize_2 * 2;
		while (y < -worldSize_2)
			y += worldSize_2 * 2;
		while (y > worldSize_2)
			y -= worldSize_2 * 2;

		if (mScrollableAreaLimit != null) {
			// Adjust the borders depending on the current zoom level.
			final int borderLeft   = mScrollableAreaLimit.left   >> (MAXIMUM_ZOOMLEVEL - getZoomLevel(false));
			final int borderTop    = mScrollableAreaLimit.top    >> (MAXIMUM_ZOOMLEVEL - getZoomLevel(false));
			final int borderRight  = mScrollableAreaLimit.right  >> (MAXIMUM_ZOOMLEVEL - getZoomLevel(false));
			final int borderBottom = mScrollableAreaLimit.bottom >> (MAXIMUM_ZOOMLEVEL - getZoomLevel(false));
			final int width        = borderRight - borderLeft;
			final int height       = borderBottom - borderTop;
			final int mapWidth     = this.getWidth();
			final int mapHeight    = this.getHeight();

			// If the display of the map view is bigger than the definitions of scrollability, then center the map in the scrolling direction.
			if ( width <= mapWidth )
				x = borderLeft + ( width / 2 );
			// If the map view goes out of the scrollable area, set it to the edge.
			else  if ( x - mapWidth/2 < borderLeft )
				x = borderLeft + (mapWidth / 2);
			else if ( x + mapWidth/2 > borderRight )
				x = borderRight - (mapWidth / 2);
			// If the display of the map view is bigger than the definitions of scrollability, then center the map in the scrolling direction.
			if ( height <= mapHeight )
				y = borderTop + ( height / 2 );
			// If the map view goes out of the scrollable area, set it to the edge.
			else if ( y - mapHeight/2 < borderTop )
				y = borderTop + (mapHeight / 2);
			else if ( y + mapHeight/2 > borderBottom )
				y = borderBottom - (mapHeight / 2);
		}
		// The clamped position is passed on, so the map never shows past the limit.
		super.scrollTo(x, y);
		
		// Listeners get the final clamped coordinates, not the requested ones.
		if (mListener != null) {
			final ScrollEvent event = new ScrollEvent(this, x, y);
			mListener.onScroll(event);
		}
	}

	 @Override
	 public void computeScroll() {
		 // When a fling is running, every step goes through the overridden scrollTo and so stays
		 // inside the limit.
		 final Scroller scroller = getScroller();
		 final int zoomLevel = getZoomLevel(false);
		 if (scroller.computeScrollOffset()) {
			 if (scroller.isFinished()) {
				 scrollTo(scroller.getCurrX(), scroller.getCurrY());
				 // Sets the zoom captured before this step once the animation ends.
				 getController().setZoom(zoomLevel);
			 } else {
				 scrollTo(scroller.getCurrX(), scroller.getCurrY());
			 }
			 postInvalidate(); // Keep on drawing until the animation has
			 // finished.
		 }
	 }

}
