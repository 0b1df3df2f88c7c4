/*
 * Exercises the demo's use counter, the error report and the maps version check under Robolectric.
 * Each test seeds the counter's three stores (a user dictionary word, shared preferences, and a
 * two-byte file on external storage). It then drives the app through Host and Ui and reads back
 * either the stores or the latest dialog.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.UserDictionary;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Demo counter, bug report, maps app version. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

	private static final String EXPIRED = "Toutes les recherches de la démo sont utilisées. Acheter la version complète ?";

	/**
	 * The file store is read and written as two bytes: uses left, then version.
	 */
	private static File fileStore() {
		return new File(Environment.getExternalStorageDirectory(), "thumb");
	}

	/** Writes the three stores as the app writes them: uses left in each, then the version. */
	private static void stores(final int dictionaryUses, final int prefsUses, final int fileUses, final int version)
			throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		Host.userDictionary();
		// Clearing the words first leaves exactly the two seeded entries.
		app.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, null, null);
		// Word frequencies carry the values: ParisIti holds the uses left and Paris holds the
		// version.
		UserDictionary.Words.addWord(app, "ParisIti", dictionaryUses, UserDictionary.Words.LOCALE_TYPE_ALL);
		UserDictionary.Words.addWord(app, "Paris", version, UserDictionary.Words.LOCALE_TYPE_ALL);
		prefs().edit().putInt("check2Key", prefsUses).putInt("version2Key", version).commit();
		final FileOutputStream out = new FileOutputStream(fileStore());
		// write keeps only the low eight bits, so each value must lie between 0 and 255.
		out.write(fileUses);
		out.write(version);
		out.close();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ParisItiPrefs", Context.MODE_PRIVATE);
	}

	private static int fileUses() throws Exception {
		final FileInputStream in = new FileInputStream(fileStore());
		// The first byte holds the uses left; an empty file would give -1.
		final int uses = in.read();
		in.close();
		return uses;
	}

	/**
	 * The last use goes on an itinerary; a new Search on the same form shows the expired dialog
	 * and starts nothing, and so does the next start.
	 */
	@Test
	public void lastUseThenExpiredDialog() throws Exception {
		// One use is left in every store at version 2, so the first search takes the last use.
		stores(1, 1, 1, 2);
		final ItineraryInput form = Host.start();
		assertEquals("Recherches restantes : 1", ((TextView) form.findViewById(R.id.demoNbLeft)).getText().toString());
		Ui.search(form, "Bastille", "Nation", true);
		Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class);
		// Both the file and the in-memory count must reach 0 before the next search.
		Host.waitFor(() -> fileUses() == 0 && Check.getCheck(form) == 0);

		Ui.search(form, "Bastille", "Nation", true);
		assertEquals(EXPIRED, Ui.dialog());
		// The positive button opens the market search; the negative one finishes the form.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.alvinor.parisiti", shadowOf(form).getNextStartedActivity().getDataString());
		form.findViewById(R.id.search).performClick();
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());
		// Gives any background work time to post a start before the check that none came.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(form).getNextStartedActivity());

		final SplashScreen splash = Host.check(Host.launch());
		assertEquals(EXPIRED, Ui.dialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.alvinor.parisiti",
				shadowOf(splash).getNextStartedActivity().getDataString());
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	/** The lowest store wins; above 10 is cut to 10 everywhere; an upgrade with under 2 left gets 2. */
	@Test
	public void checkRules() throws Exception {
		// The file's 0 wins over 8 and 5, so the demo counts as used up.
		stores(8, 5, 0, 2);
		Host.check(Host.launch());
		assertEquals(EXPIRED, Ui.dialog());

		// 15, 15 and 12 are all above 10, so each store is written back as 10.
		stores(15, 15, 12, 2);
		Host.check(Host.launch());
		assertEquals(10, prefs().getInt("check2Key", -1));
		assertEquals(10, fileUses());

		// A stored version of 1 against the app's 2 counts as an upgrade, so one use left is
		// raised to 2.
		stores(1, 1, 0, 1);
		Host.check(Host.launch());
		assertEquals(2, prefs().getInt("check2Key", -1));
		assertEquals(2, fileUses());
	}

	/** The error dialog's Send mails the version and the stack trace. */
	@Test
	public void bugReportHoldsVersionAndStackTrace() throws Exception {
		Host.start();
		// An empty step list makes StepMapActivity's onCreate fail with the
		// IndexOutOfBoundsException that the report names.
		ItineraryInput.parsedSteps = new ArrayList<Step>();
		final StepMapActivity map = Host.start(new Intent(RuntimeEnvironment.getApplication(), StepMapActivity.class)
				.putExtra("mapMode", "fullMode"), StepMapActivity.class);
		assertEquals("Une erreur s'est produite. Envoyer un rapport ?", Ui.dialog());
		// Send is the negative button; it starts a chooser whose EXTRA_INTENT is the mail.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		final Intent mail = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		final String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.startsWith("Version: 2\nclass java.lang.IndexOutOfBoundsException\n"));
		assertTrue(report, report.contains("com.alvinor.parisiti.demo.StepMapActivity.onCreate("));
		assertTrue(map.isFinishing());
	}

	private static void mapsApp(final String versionName) {
		final PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.versionName = versionName;
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	/** A maps app older than 3.1.2 asks for an upgrade until the user says no. */
	@Test
	public void oldMapsAppAsksToUpgrade() throws Exception {
		// 4.1.0 is not older than 3.1.2, so no dialog appears.
		mapsApp("4.1.0");
		Host.start();
		assertNull(Ui.dialog());

		mapsApp("3.0.9");
		Host.start();
		assertEquals("Votre application de cartes est trop ancienne. La mettre à jour ?", Ui.dialog());
		// Refusing once stops the question on later starts.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		Host.start();
		assertNull(Ui.dialog());
	}
}
