/*
 * Robolectric tests of the library screen, Biblioteka, each opened through Launch.start against a
 * MockWebServer that answers its story-list download with a queued response. A story's id is its
 * whole "name;path" line. Tests store that id in the "favorites" preferences before opening, and
 * rows compares what the list draws, with " *" after a favourite. Vars.GDPR_URL and
 * Biblioteka.rand are static and keep whatever value a test gives them.
 */
package galderix.libstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.lorveto.audioparler.Launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BibliotekaTest {

	/**
	 * Three stories in file order; PlayerTest reuses this list, so row 0 must stay "The Fox" at
	 * tales/1.ogg.
	 */
	static final String STORIES = "The Fox;tales/1.ogg\nThe Bear;tales/2.ogg\nOwl at Night;tales/3.ogg\n";

	/**
	 * As a JUnit rule the server runs for one test only, and queued responses answer its requests
	 * in the order they were queued.
	 */
	@Rule
	public MockWebServer server = new MockWebServer();

	/** The app started against the server, which answers the library's download with the given response. */
	static Biblioteka open(MockWebServer server, MockResponse stories) throws InterruptedException {
		// Queued before the start, since the library asks for the list while it starts; each
		// library opened needs its own response.
		server.enqueue(stories);
		// The server's root URL becomes Vars.mainurl, and the first test shows the list is then
		// fetched from "/stories.list".
		return Launch.start(server.url("/").toString());
	}

	Biblioteka open() throws InterruptedException {
		return open(server, new MockResponse().setBody(STORIES));
	}

	/**
	 * commit stores the mark synchronously, so it is there before a library opened afterwards
	 * builds its rows.
	 */
	static void favourite(String id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putBoolean(id, true).commit();
	}

	/**
	 * Needs a loaded list: with no adapter, as after a failed load, getAdapter() is null and this
	 * throws.
	 */
	static List<String> rows(Biblioteka library) {
		ListView list = library.findViewById(R.id.mainlistView1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(Launch.row(list, i));
		return rows;
	}

	static int image(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loadsTheStoriesWithTheirFavouriteMarks() throws Exception {
		favourite("The Bear;tales/2.ogg");
		Biblioteka library = open();

		assertEquals("/stories.list", server.takeRequest().getPath());
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Vars.loading_library, shadowOf(loading).getMessage());
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList("The Fox", "The Bear *", "Owl at Night"), rows(library));
	}

	@Test
	public void aFailedOrEmptyLoadShowsNotInternetAndItsOkClosesTheLibrary() throws Exception {
		// The first failure is a 404 whose body is a valid list, so the status alone must fail the
		// load; the second is a 200 with an empty body. Each pass opens a new library.
		for (MockResponse failure : new MockResponse[] {new MockResponse().setResponseCode(404).setBody(STORIES), new MockResponse().setBody("")}) {
			Biblioteka library = open(server, failure);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(Vars.not_internet, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertNull(((ListView) library.findViewById(R.id.mainlistView1)).getAdapter());

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs whatever the click posted to the main looper before finishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(library.isFinishing());
		}
	}

	@Test
	public void searchFiltersTheRowsIgnoringCase() throws Exception {
		Biblioteka library = open();
		EditText box = library.findViewById(R.id.editText11);
		assertEquals(Vars.search, box.getHint().toString());

		// Only "The Bear" contains "bea" in any case. Clearing the box brings back all three rows
		// in file order.
		box.setText("bEa");
		assertEquals(Arrays.asList("The Bear"), rows(library));
		box.setText("");
		assertEquals(Arrays.asList("The Fox", "The Bear", "Owl at Night"), rows(library));
	}

	@Test
	public void theStarShowsOnlyTheFavouritesThenAllAgain() throws Exception {
		favourite("Owl at Night;tales/3.ogg");
		Biblioteka library = open();
		ImageButton star = library.findViewById(R.id.favoriteButton);

		// The first click shows only favourites and lights the star; the second shows every row
		// again, and Owl keeps its mark.
		star.performClick();
		assertEquals(Arrays.asList("Owl at Night *"), rows(library));
		assertEquals(android.R.drawable.star_big_on, image(star));

		star.performClick();
		assertEquals(Arrays.asList("The Fox", "The Bear", "Owl at Night *"), rows(library));
		assertEquals(android.R.drawable.star_big_off, image(star));
	}

	@Test
	public void tappingARowOpensThePlayer() throws Exception {
		Biblioteka library = open();
		ListView list = library.findViewById(R.id.mainlistView1);
		// Position 1 is The Bear. Its name, its url and its whole-line id go to the player as
		// extras, with request code 1001.
		list.performItemClick(null, 1, 2);

		ShadowActivity.IntentForResult started = shadowOf(library).getNextStartedActivityForResult();
		assertEquals(Player.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1001, started.requestCode);
		assertEquals("The Bear", started.intent.getStringExtra("name"));
		assertEquals("tales/2.ogg", started.intent.getStringExtra("url"));
		assertEquals("The Bear;tales/2.ogg", started.intent.getStringExtra("id"));
	}

	@Test
	public void thePrivacyButtonOpensGdprUrlAndHidesWithoutOne() throws Exception {
		Biblioteka library = open();
		View privacy = library.findViewById(R.id.gtprButton);
		assertEquals(View.VISIBLE, privacy.getVisibility());
		privacy.performClick();
		Intent browser = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Vars.GDPR_URL, browser.getDataString());

		// The field is static, so a second library built from the same intent sees the empty URL;
		// its download needs another queued response.
		Vars.GDPR_URL = "";
		server.enqueue(new MockResponse().setBody(STORIES));
		Biblioteka without = Robolectric.buildActivity(Biblioteka.class, library.getIntent()).setup().get();
		assertEquals(View.GONE, without.findViewById(R.id.gtprButton).getVisibility());
	}

	@Test
	public void powerClosesTheLibraryAndBackDoesNot() throws Exception {
		Biblioteka library = open();
		library.onBackPressed();
		assertFalse(library.isFinishing());
		library.findViewById(R.id.poweroffButoon).performClick();
		assertTrue(library.isFinishing());
	}

	@Test
	public void theBannerShowsOnceLoadedAndTheInterstitialMayShowOnReturn() throws Exception {
		Biblioteka library = open();
		ActivityController<Biblioteka> second = Robolectric.buildActivity(Biblioteka.class, library.getIntent());
		server.enqueue(new MockResponse().setBody(STORIES));
		View banner = second.create().get().findViewById(R.id.banner1);
		assertEquals(View.GONE, banner.getVisibility());
		// AdView.loadAd posts onAdLoaded, so the banner shows only after the main looper idles.
		second.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());

		ListView list = library.findViewById(R.id.mainlistView1);
		list.performItemClick(null, 0, 1);
		Intent player = shadowOf(library).getNextStartedActivity();
		for (final boolean show : new boolean[] {false, true}) {
			// The fixed nextBoolean decides whether the interstitial shows when the player
			// returns.
			Biblioteka.rand = new Random() {
				@Override
				public boolean nextBoolean() {
					return show;
				}
			};
			// With show false the interstitial stays loaded. With show true, InterstitialAd.show
			// clears loaded and posts onAdClosed, and it reads as loaded again once the looper has
			// idled.
			shadowOf(library).receiveResult(player, android.app.Activity.RESULT_OK, null);
			assertEquals(!show, library.bigBanner.isLoaded());
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(library.bigBanner.isLoaded());
		}
	}
}
