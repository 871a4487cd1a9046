package com.quadetor.stubs;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Stand-in filling a gap of the host (Robolectric): its own shadow makes ZoomButtonsController's
 * constructor a no-op, and the MapView then calls these three methods on fields the constructor
 * never set. Here they do nothing, as on a device without zoom buttons on screen.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerStub extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
