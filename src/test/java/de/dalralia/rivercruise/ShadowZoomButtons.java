package de.dalralia.rivercruise;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The host's part: Robolectric's own shadow of ZoomButtonsController leaves its controls null, and
 * osmdroid's MapView calls them on every zoom. These calls do nothing here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {}

	@Implementation
	protected void setVisible(boolean visible) {}

	@Implementation
	protected boolean isVisible() {
		return false;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
