package com.alvinor.parisiti.demo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's ShadowActivity calls onPrepareDialog before the dialog is created, so a
 * dialog's own views are not there yet. Managed dialogs here run the platform's code instead:
 * create, then prepare, then show.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {

	/**
	 * The activity this shadow stands for.
	 */
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ManagedDialogs {

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(final int id, final Bundle args) {
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(final int id) {
		reflector(ManagedDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(final int id) {
		reflector(ManagedDialogs.class, activity).removeDialog(id);
	}
}
