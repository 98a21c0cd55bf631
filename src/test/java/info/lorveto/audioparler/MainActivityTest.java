/*
 * A single Robolectric test of the entry screen. Setting up MainActivity copies its string
 * resources and a fixed ID into the static Vars fields. It then starts Biblioteka for result with
 * request code 100, and it finishes when that result comes back as RESULT_CANCELED.
 */
package info.lorveto.audioparler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import galderix.libstories.Biblioteka;
import galderix.libstories.Vars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startFillsVarsOpensTheLibraryAndClosesWithIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(main.getString(R.string.mainurl), Vars.mainurl);
		assertEquals(main.getString(R.string.not_internet), Vars.not_internet);
		assertEquals(main.getString(R.string.gdpr_url), Vars.GDPR_URL);
		assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX", Vars.AppID);

		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Biblioteka.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(100, started.requestCode);

		assertFalse(main.isFinishing());
		// The screen stays open until then; a cancelled return from the library closes it as well.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}
}
