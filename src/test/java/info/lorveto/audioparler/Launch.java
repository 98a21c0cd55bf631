package info.lorveto.audioparler;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import galderix.libstories.Biblioteka;
import galderix.libstories.Vars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does, with Robolectric as the device, and prints the library screen:
 * a line a row, "*" after a favourite. Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Starts MainActivity, then the library it opens (against mainurl, or another server's address), until the library has loaded or failed. */
	public static Biblioteka start(String mainurl) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set after MainActivity has started, because its create() fills Vars from resources and
		// would overwrite an earlier value.
		if (mainurl != null) Vars.mainurl = mainurl;
		Biblioteka library = Robolectric.buildActivity(Biblioteka.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Polls up to 200 × 50 ms = 10 s while the loading dialog shows. Sleeping lets the
		// download run, and idle() delivers its result. The loop then returns even if loading is
		// still going.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return library;
	}

	/** A row as the library screen shows it: the story's name, and "*" where it is a favourite. */
	public static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(position, null, list);
		String name = ((TextView) row.findViewById(R.id.textView_scroll2)).getText().toString();
		return row.findViewById(R.id.favimg).getVisibility() == View.VISIBLE ? name + " *" : name;
	}

	@Test
	public void launch() throws InterruptedException {
		ListView list = start(null).findViewById(R.id.mainlistView1);
		// No adapter means the load failed.
		if (list.getAdapter() == null) System.out.println(Vars.not_internet);
		else for (int i = 0; i < list.getCount(); i++) System.out.println(row(list, i));
	}
}
