package com.evtetec.istorytime.ui;

import android.view.View;

/**
 * Scales a container to its root view once both are laid out.
 */
public class ViewScaler {

	public enum ViewScaleType {
		/** The container keeps its proportions and grows or shrinks until it fills the root. */
		ZOOM
	}

	/**
	 * Sets the container's scale from the two views' laid-out sizes, so calling it again gives
	 * the same result.
	 */
	public static void scaleContents(View root, View container, ViewScaleType type) {
		if (root == null || container == null || container.getWidth() == 0 || container.getHeight() == 0) {
			return;
		}
		float scale = Math.max((float) root.getWidth() / container.getWidth(), (float) root.getHeight() / container.getHeight());
		container.setPivotX(container.getWidth() / 2f);
		container.setPivotY(container.getHeight() / 2f);
		container.setScaleX(scale);
		container.setScaleY(scale);
	}
}
