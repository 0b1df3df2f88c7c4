package com.alvinor.parisiti.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does and sees, shared by the tests. */
final class Ui {

	private Ui() {
	}

	static void type(final Activity activity, final int id, final String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void select(final Activity activity, final int spinnerId, final int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// The spinner reports its selection through the main looper, so the looper is run before
		// the next step relies on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the form's time through its time picker. */
	static void time(final ItineraryInput form, final int hour, final int minute) {
		form.findViewById(R.id.changeTime).performClick();
		// The latest dialog is the picker opened by the click.
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Fills the form and presses Search. */
	static void search(final ItineraryInput form, final String from, final String to, final boolean offline) {
		type(form, R.id.departureTV, from);
		type(form, R.id.arrivalTV, to);
		form.findViewById(offline ? R.id.radio_offline : R.id.radio_online).performClick();
		form.findViewById(R.id.search).performClick();
	}

	/** The texts of a view, joined by " | ". */
	static String texts(final View view) {
		final List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return String.join(" | ", texts);
	}

	private static void collect(final View view, final List<String> texts) {
		// Hidden views and their children are skipped, as are empty texts, so " | " never joins
		// blanks or unseen labels.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
	}

	/** The row views of a list, as its adapter builds them. */
	static List<View> rows(final ListView list) {
		final List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds each row fresh, including rows a ListView would not lay
			// out on screen.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static List<View> steps(final DisplaySteps display) {
		return rows((ListView) display.findViewById(R.id.stepsListView));
	}

	/** The message of the alert dialog on screen, or null; a progress dialog does not count. */
	static String dialog() throws Exception {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog is an AlertDialog, and a dismissed dialog stays the latest. Both are
		// excluded so waiting ends only on a shown message.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
				: shadowOf(dialog).getMessage().toString();
	}

	static String waitForDialog() throws Exception {
		Host.waitFor(() -> dialog() != null);
		return dialog();
	}

	/** Waits until no worker thread of the given class runs any more. */
	static void waitForThreads(final String workerClass) throws Exception {
		// Threads are matched by simple class name, so a worker counts only if it is its own
		// Thread subclass with that name.
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals(workerClass)));
	}

	static void press(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The main looper is run so the button's work, such as finishing or starting an activity,
		// is done before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
