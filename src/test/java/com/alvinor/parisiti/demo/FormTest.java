/*
 * Drives the itinerary form through Host and Ui to check favourites, the checks made on Search,
 * the options menu, the position lookup and contact addresses. Geocoder answers come from entries
 * added to GeocoderStandIn, and contacts come from PlatformProviders rows. Results are read back
 * from the form's fields, spinner positions, dialogs, toasts and the intents the form starts. The
 * spinner positions used here are 0 for station, 1 for address, 3 for my position, 4 for contact
 * and 5 for favourites.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvinor.parisiti.demo.stubs.GeocoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** Favourites, form checks, options menu, my position, contact address. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	/**
	 * Returns the field text as a plain string, for comparisons.
	 */
	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int type(final Activity activity, final int spinnerId) {
		return ((Spinner) activity.findViewById(spinnerId)).getSelectedItemPosition();
	}

	/** Presses Search and returns the search activity's intent. */
	private static Intent launched(final ItineraryInput form) throws Exception {
		// Runs the looper until the form has queued an activity start, then takes that intent off
		// the queue so that later calls see only newer starts.
		Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return shadowOf(form).getNextStartedActivity();
	}

	private static void saveFavorite(final ItineraryInput form, final String title) {
		form.findViewById(R.id.favoriteDeparture).performClick();
		// The save dialog arrives filled with the departure field's type and text.
		assertEquals("Station", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.type)).getText());
		assertEquals("Bastille", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value)).getText()
				.toString());
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		// The title is set before the positive press, which either stores or refuses the
		// favourite.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
	}

	private static FavoritesListActivity favorites(final ItineraryInput form, final int spinnerId) {
		// Position 5 opens the favourites list for a result.
		Ui.select(form, spinnerId, 5);
		final ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		// The same start also sits in the plain queue; popping it keeps later Host.next calls from
		// seeing it.
		shadowOf(form).getNextStartedActivity();
		return Host.start(pick.intent, FavoritesListActivity.class);
	}

	/** Saved from the dialog, listed, picked into the arrival field, deleted by a long press. */
	@Test
	public void favouriteIsSavedPickedAndDeleted() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.type(form, R.id.departureTV, "Bastille");
		saveFavorite(form, "Travail");

		final FavoritesListActivity list = favorites(form, R.id.spinner2);
		final ListView listView = list.getListView();
		// Each row shows the title, a bar, then the value.
		assertEquals("Travail | Bastille", Ui.texts(Ui.rows(listView).get(0)));
		listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The two activities are built separately here, so the list's result is passed to the form
		// by hand.
		shadowOf(form).receiveResult(new Intent(form, FavoritesListActivity.class), Activity.RESULT_OK,
				shadowOf(list).getResultIntent());
		assertEquals("Bastille", text(form, R.id.arrivalTV));
		// Picking a station favourite sets the arrival spinner back to position 0.
		assertEquals(0, type(form, R.id.spinner2));

		final FavoritesListActivity again = favorites(form, R.id.spinner1);
		final AdapterView.AdapterContextMenuInfo pressed = new AdapterView.AdapterContextMenuInfo(null, 0,
				again.getListView().getItemIdAtPosition(0));
		// A proxy MenuItem reports item id 0 and the pressed row as its menu info; its other
		// methods return null.
		final MenuItem delete = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
				new Class<?>[] { MenuItem.class }, (proxy, method, args) -> "getItemId".equals(method.getName()) ? 0
						: "getMenuInfo".equals(method.getName()) ? pressed : null);
		assertTrue(again.onContextItemSelected(delete));
		// Deleting the only favourite leaves the list empty.
		assertEquals(0, again.getListView().getAdapter().getCount());
	}

	/** An empty title is refused with a toast and nothing is stored. */
	@Test
	public void favouriteNeedsTitleAndValue() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.type(form, R.id.departureTV, "Bastille");
		saveFavorite(form, "");

		assertEquals("Tous les champs doivent être remplis.", ShadowToast.getTextOfLatestToast());
		// Nothing was stored, so the list opened from spinner1 is empty.
		assertEquals(0, favorites(form, R.id.spinner1).getListView().getAdapter().getCount());
	}

	/** A missing field, an address typed as a station, the time picker, the offline choice. */
	@Test
	public void formChecks() throws Exception {
		final ItineraryInput form = Host.start();
		// The station adapter is kept so the test can see it swapped out and back.
		final ListAdapter stations = ((AutoCompleteTextView) form.findViewById(R.id.departureTV)).getAdapter();
		Ui.search(form, "Bastille", "", true);
		// An empty arrival is refused before any activity starts.
		assertEquals("Renseignez le départ et l'arrivée.", Ui.waitForDialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);

		GeocoderStandIn.add("12 rue de Rivoli", "75004", 48.8556, 2.3590);
		Ui.search(form, "12 rue de Rivoli", "Nation", true);
		assertEquals("Le départ ressemble à une adresse. Le chercher comme une adresse ?", Ui.waitForDialog());
		// While this block holds the GeocoderStandIn class lock, the press must return with no
		// search started yet; the start is looked for only once the lock is released.
		synchronized (GeocoderStandIn.class) {
			Ui.press(DialogInterface.BUTTON_POSITIVE);
			// The address check waits for the geocoder off the UI thread, which stays free.
			assertNull(shadowOf(form).peekNextStartedActivity());
		}
		// Accepting sends the departure as an address and moves spinner1 to 1.
		assertEquals("adresse", launched(form).getStringExtra("type1"));
		assertEquals(1, type(form, R.id.spinner1));
		// Address mode replaces the station list on the field.
		assertNotSame(stations, ((AutoCompleteTextView) form.findViewById(R.id.departureTV)).getAdapter());

		Ui.select(form, R.id.spinner1, 0);
		// Back in station mode, the very same adapter object returns.
		assertSame(stations, ((AutoCompleteTextView) form.findViewById(R.id.departureTV)).getAdapter());
		// The question comes again for the same text; the negative answer sends it as a station.
		form.findViewById(R.id.search).performClick();
		Ui.waitForDialog();
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("station", launched(form).getStringExtra("type1"));

		Ui.time(form, 7, 3);
		// Hour and minute are zero-padded to two digits.
		assertEquals("07:03", text(form, R.id.time));
		// Offline mode hides the network spinner and its label; choosing online shows the spinner
		// again.
		assertEquals(View.GONE, form.findViewById(R.id.spinnerReseau).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.travelTypeLabel).getVisibility());
		form.findViewById(R.id.radio_online).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.spinnerReseau).getVisibility());
	}

	/** A station named like an address is no address; an address twice in other postal codes, or not found, is inaccurate. */
	@Test
	public void addressRules() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "Cour Saint-Émilion", "Nation", true);
		// This station name is sent as a station without any question.
		assertEquals("station", launched(form).getStringExtra("type1"));

		// Two matches in one postal code, 75002, count as one precise address.
		GeocoderStandIn.add("1 rue de la Paix", "75002", 48.8690, 2.3310);
		GeocoderStandIn.add("1 rue de la Paix", "75002", 48.8691, 2.3311);
		// The departure is set to address first, so the typed text is looked up directly.
		Ui.select(form, R.id.spinner1, 1);
		Ui.search(form, "1 rue de la Paix", "Nation", true);
		assertEquals("adresse", launched(form).getStringExtra("type1"));

		// Matches in 75012 and 94300 make the address inaccurate; the positive answer searches
		// anyway.
		GeocoderStandIn.add("2 rue de Lyon", "75012", 48.8460, 2.3720);
		GeocoderStandIn.add("2 rue de Lyon", "94300", 48.8480, 2.4390);
		Ui.search(form, "2 rue de Lyon", "Nation", true);
		assertEquals("Adresse imprécise ou introuvable. Chercher quand même ?", Ui.waitForDialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("adresse", launched(form).getStringExtra("type1"));

		// No geocoder entry matches, which also brings up the inaccurate-address question.
		Ui.search(form, "3 impasse Nulle Part", "Nation", true);
		assertEquals("Adresse imprécise ou introuvable. Chercher quand même ?", Ui.waitForDialog());
	}

	/** Preferred stations saved, cleared, set back and switched with their types; buy. */
	@Test
	public void preferredStationsAndBuyMenu() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.type(form, R.id.departureTV, "Bastille");
		Ui.type(form, R.id.arrivalTV, "Nation");
		final ShadowActivity menu = shadowOf(form);
		menu.clickMenuItem(ItineraryInput.SAVE_PREF_STATIONS);
		menu.clickMenuItem(ItineraryInput.CLEAR_PREF_STATIONS);
		// Clearing empties both fields, so their joined text is empty.
		assertEquals("", text(form, R.id.departureTV) + text(form, R.id.arrivalTV));
		menu.clickMenuItem(ItineraryInput.SET_PREF_STATIONS);
		// The departure type is set to address before the switch, to check that types move with
		// texts.
		Ui.select(form, R.id.spinner1, 1);
		menu.clickMenuItem(ItineraryInput.SWITCH_PREF_STATIONS);
		// Lets any work queued by the switch run before the fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The texts swap, and so do the types: spinner1 gets the arrival's 0 and spinner2 gets the
		// departure's 1.
		assertEquals("Nation Bastille", text(form, R.id.departureTV) + " " + text(form, R.id.arrivalTV));
		assertEquals(0, type(form, R.id.spinner1));
		assertEquals(1, type(form, R.id.spinner2));

		menu.clickMenuItem(ItineraryInput.BUY_UNLIMITED);
		// Buying opens the market search for the full app.
		assertEquals("market://search?q=pname:com.alvinor.parisiti", menu.getNextStartedActivity().getDataString());
	}

	/** Sharing by mail sends the HTML invitation; QR code is offered once a ZXing encoder exists. */
	@Test
	public void shareByMailOrQrCode() throws Exception {
		final ItineraryInput form = Host.start();
		shadowOf(form).clickMenuItem(ItineraryInput.SHARE_APP);
		// With no encoder installed, the share dialog offers only one item, mail.
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 starts a chooser; the mail is its EXTRA_INTENT, sent as HTML.
		final Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Installer la démo"));

		// Registers an activity for the ZXing ENCODE action, then opens the share dialog on a
		// newly started form, where item 1 asks for a QR code of the demo's market link.
		final ResolveInfo encoder = new ResolveInfo();
		encoder.activityInfo = new ActivityInfo();
		encoder.activityInfo.packageName = "com.google.zxing.client.android";
		encoder.activityInfo.name = "EncodeActivity";
		shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.ENCODE"),
				encoder);
		final ItineraryInput other = Host.start();
		shadowOf(other).clickMenuItem(ItineraryInput.SHARE_APP);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("market://search?q=pname:com.alvinor.parisiti.demo",
				shadowOf(other).getNextStartedActivity().getStringExtra("ENCODE_DATA"));
	}

	/** A location fix becomes the nearest known address; with no provider the user is asked to enable one. */
	@Test
	public void myPosition() throws Exception {
		// The fix below lies 0.0001 degree from this entry in both latitude and longitude.
		GeocoderStandIn.add("12 rue de Rivoli", "75004", 48.8556, 2.3590);
		final ItineraryInput form = Host.start();
		final LocationManager locations = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Position 3 asks for the current position.
		Ui.select(form, R.id.spinner1, 3);
		synchronized (GeocoderStandIn.class) {
			shadowOf(locations).simulateLocation(fix());
			shadowOf(Looper.getMainLooper()).idle();
			// The lookup waits for the geocoder off the UI thread, which stays free.
			assertEquals("", text(form, R.id.departureTV));
		}
		// Filling in the nearest address moves spinner1 to 1, the address type.
		Host.waitFor(() -> type(form, R.id.spinner1) == 1);
		// The field shows the street followed by Paris.
		assertEquals("12 rue de Rivoli Paris", text(form, R.id.departureTV));

		// With location off, asking for a position opens the settings dialog instead.
		shadowOf(locations).setLocationEnabled(false);
		Ui.select(form, R.id.spinner2, 3);
		assertEquals("Activez la localisation dans les paramètres.", Ui.dialog());
	}

	private static Location fix() {
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8557);
		fix.setLongitude(2.3591);
		return fix;
	}

	/** After a rotation, a new fix fills the form on screen and closes its waiting dialog. */
	@Test
	public void myPositionAfterRotation() throws Exception {
		GeocoderStandIn.add("12 rue de Rivoli", "75004", 48.8556, 2.3590);
		Host.userDictionary();
		// The controller is kept so the same activity can be recreated, as a rotation does.
		final ActivityController<ItineraryInput> controller = Robolectric.buildActivity(ItineraryInput.class).setup();
		final ItineraryInput before = controller.get();
		final LocationManager locations = (LocationManager) before.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Ui.select(before, R.id.spinner1, 3);
		shadowOf(locations).simulateLocation(fix());
		Host.waitFor(() -> type(before, R.id.spinner1) == 1);

		// recreate gives a new ItineraryInput; the next fix must reach this one and not the old
		// one.
		final ItineraryInput form = controller.recreate().get();
		Ui.select(form, R.id.spinner2, 3);
		shadowOf(locations).simulateLocation(fix());
		Host.waitFor(() -> type(form, R.id.spinner2) == 1);
		assertEquals("12 rue de Rivoli Paris", text(form, R.id.arrivalTV));
		// The waiting dialog from the position request is closed once the field is filled.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Adds a person and one contact method row to the provider's people and contact_methods
	 * tables; kind 2 rows act as postal addresses, since the test below lists only those.
	 */
	private static void contact(final PlatformProviders contacts, final int id, final String name, final int kind,
			final String address) {
		final ContentValues person = new ContentValues();
		person.put("_id", id);
		person.put("name", name);
		contacts.insert(Uri.parse("content://contacts/people"), person);
		final ContentValues method = new ContentValues();
		method.put("person", id);
		method.put("kind", kind);
		method.put("type", 1);
		method.put("data", address);
		contacts.insert(Uri.parse("content://contacts/contact_methods"), method);
	}

	/** Contacts with a postal address are listed by name; a pick fills the field as an address. */
	@Test
	public void contactAddress() throws Exception {
		final PlatformProviders contacts = Robolectric.setupContentProvider(PlatformProviders.class, "contacts");
		contact(contacts, 1, "Zoé", 2, "3 rue Oberkampf Paris");
		contact(contacts, 2, "Albert", 2, "8 rue de Lyon Paris");
		contact(contacts, 3, "Bruno", 1, "bruno@mail.example");
		final ItineraryInput form = Host.start();
		// Position 4 opens the contact chooser.
		Ui.select(form, R.id.spinner2, 4);
		// The chooser is a plain Dialog, told apart from any AlertDialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
		final Dialog chooser = ShadowDialog.getLatestDialog();
		final ListView people = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		// Bruno has only a kind 1 row, an e-mail, so two people are listed.
		assertEquals(2, people.getAdapter().getCount());
		// Sorted by name, the list reads Albert then Zoé, so row 1 is Zoé.
		people.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3 rue Oberkampf Paris", text(form, R.id.arrivalTV));
		// Picking a contact's address sets spinner2 to address.
		assertEquals(1, type(form, R.id.spinner2));
	}
}
