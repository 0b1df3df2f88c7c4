package com.alvinor.parisiti.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.UserDictionary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part of a run under Robolectric: it runs the main looper and starts the activities
 * the app asks for. The app's own code does everything else.
 */
public final class Host {

	private Host() {
	}

	/** Runs the main looper, letting the app's threads work, until the condition holds. */
	public static void waitFor(final Callable<Boolean> condition) throws Exception {
		// There is a 30 s wall-clock limit. A run stuck on a dialog fails with that dialog's
		// message.
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; last dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == null
						? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
			// This advances the looper clock 100 ms, running the tasks now due. The sleep then
			// gives the app's background threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Runs whatever the last step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the host the platform's user dictionary, once. */
	public static void userDictionary() {
		// The query gives null while no provider holds the authority. The provider is registered
		// only then, so repeated calls keep one dictionary.
		final Cursor words = RuntimeEnvironment.getApplication().getContentResolver().query(UserDictionary.Words.CONTENT_URI,
				null, null, null, null);
		if (words == null) {
			Robolectric.setupContentProvider(PlatformProviders.class, UserDictionary.AUTHORITY);
		} else {
			words.close();
		}
	}

	/** Launches the app as the launcher does. */
	public static SplashScreen launch() {
		userDictionary();
		return Robolectric.buildActivity(SplashScreen.class).setup().get();
	}

	/** Runs the splash until it asks for Check, runs Check and hands its result back. */
	public static SplashScreen check(final SplashScreen splash) throws Exception {
		final ShadowActivity shadow = shadowOf(splash);
		// Array because the lambda may only capture effectively final locals.
		final Intent[] asked = new Intent[1];
		waitFor(() -> {
			final ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent() != null
					&& Check.class.getName().equals(started.intent.getComponent().getClassName())) {
				asked[0] = started.intent;
			}
			return asked[0] != null;
		});
		final Intent intent = asked[0];
		// The same start is also queued as a plain started activity. It is removed here so a later
		// next() does not see Check.
		shadow.getNextStartedActivity();
		final Check check = start(intent, Check.class);
		// Delivers Check's result to the splash as onActivityResult.
		shadow.receiveResult(intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	/** The app from its launcher to the itinerary form. */
	public static ItineraryInput start() throws Exception {
		return next(check(launch()), ItineraryInput.class);
	}

	/** Waits for the activity the app starts next and starts it. */
	public static <T extends Activity> T next(final Activity from, final Class<T> type) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return start(shadowOf(from).getNextStartedActivity(), type);
	}

	public static <T extends Activity> T start(final Intent intent, final Class<T> type) {
		// Fails on any other screen, so a test stops where the app went another way.
		if (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("the app started " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
