package com.alvinor.parisiti.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric: SplashScreen, Check, then the itinerary form, with
 * screenshots in target/. With -Dfrom=... -Dto=... (and -Doffline=true) it also types the two
 * stations, presses Search and shows the step list, or the screen the search stops on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class Start {

	/** The device's external storage, which outlives the app's own data from one start to the next. */
	private static final File STORAGE = new File("device-storage");

	@Test
	public void start() throws Exception {
		// Relative to the working directory, so the demo counter file kept there carries over to
		// the next run.
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.getAbsoluteFile().toPath());
		final SplashScreen splash = Host.launch();
		// Lets 2.5 s of the splash's delayed work run before its screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		screenshot(splash.getWindow().getDecorView(), "target/splash.png");
		Host.check(splash);
		if (Ui.dialog() != null) {
			// The splash stops on a dialog, such as the expired demo's, and opens no form.
			final View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
			screenshot(dialog, "target/screen.png");
			print(dialog);
			return;
		}
		Activity screen = Host.next(splash, ItineraryInput.class);
		if (System.getProperty("from") != null) {
			((TextView) screen.findViewById(R.id.departureTV)).setText(System.getProperty("from"));
			((TextView) screen.findViewById(R.id.arrivalTV)).setText(System.getProperty("to"));
			// Boolean.getBoolean is true only for the property value "true", ignoring case.
			screen.findViewById(Boolean.getBoolean("offline") ? R.id.radio_offline : R.id.radio_online).performClick();
			screen.findViewById(R.id.search).performClick();
			final Class<? extends Activity> search = Boolean.getBoolean("offline") ? OfflineItinerary.class
					: OnlineItinerary.class;
			screen = Host.next(screen, search);
			// A search that ends on a dialog starts no step list. next then fails after its 30 s
			// wait, and the search screen is shot instead.
			try {
				screen = Host.next(screen, DisplaySteps.class);
			} catch (AssertionError noSteps) {
				System.out.println("no step list: " + noSteps.getMessage());
			}
		}
		screenshot(screen.getWindow().getDecorView(), "target/screen.png");
		print(screen.getWindow().getDecorView());
	}

	private static void screenshot(final View view, final String file) throws Exception {
		// The view must be laid out: a zero width or height makes createBitmap throw. The NATIVE
		// graphics mode makes draw give real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		final FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}

	/** Prints the visible texts, row by row for a list. */
	private static void print(final View view) {
		// Invisible and gone views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Rows come from the adapter, so rows scrolled off screen print too, each followed by
		// "--".
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			final ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
				System.out.println("--");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}
}
