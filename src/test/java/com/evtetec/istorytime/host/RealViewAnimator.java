package com.evtetec.istorytime.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ViewAnimator shadow switches the shown child without its in and out
 * animations; on a device they run and their listeners are told. Tests that need the device's
 * behaviour name this shadow in their @Config.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewAnimator {
	@RealObject
	private ViewAnimator real;

	@Implementation
	protected void setDisplayedChild(int whichChild) {
		reflector(Real.class, real).setDisplayedChild(whichChild);
	}

	@Implementation
	protected int getDisplayedChild() {
		return reflector(Real.class, real).getDisplayedChild();
	}

	@Implementation
	protected View getCurrentView() {
		return reflector(Real.class, real).getCurrentView();
	}

	@ForType(ViewAnimator.class)
	interface Real {
		@Direct
		void setDisplayedChild(int whichChild);

		@Direct
		int getDisplayedChild();

		@Direct
		View getCurrentView();
	}
}
