package de.dalralia.rivercruise;

import android.content.Context;
import android.widget.Toast;

import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The map's markers, drawn with osmdroid's default marker; a tap on one shows its title and
 * snippet.
 */
public class MapItemClickHelper extends ItemizedIconOverlay<OverlayItem> {

	public MapItemClickHelper(final Context ctx, List<OverlayItem> items) {
		super(ctx, items, new OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				Toast.makeText(ctx, item.getTitle() + "\n" + item.getSnippet(), Toast.LENGTH_LONG).show();
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		});
	}
}
