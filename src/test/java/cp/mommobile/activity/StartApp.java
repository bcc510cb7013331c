package cp.mommobile.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import draviTia.TrevisoClient.rest.utils.Cookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, in its host Robolectric (see the README): plays the phone's part for a card given
 * by -Dcard=FILE.hex and prints what the screens show; with -Dusername and -Dpassword it also shows
 * the card dump.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.switchOn();
		String card = Phone.cardFile(System.getProperty("card", "stubs/cards/urbano.hex"));
		Robolectric.setupActivity(MainActivity.class);
		System.out.println("== MainActivity: open, NFC on");

		InfoMomActivity info = Phone.tap(InfoMomActivity.class, card);
		Phone.waitFor(() -> !Phone.text(info, R.id.tipo_contratto).isEmpty());
		System.out.println("== InfoMomActivity, card tapped:");
		int[] views = { R.id.tipo_contratto, R.id.prima_validazione_txt, R.id.ultima_validazione_txt,
				R.id.corse_rimanenti_txt, R.id.minuti_rimanenti, R.id.min_txt, R.id.fascia1, R.id.fascia2,
				R.id.partenza, R.id.destinazione, R.id.nodo1, R.id.nodo2 };
		for (int id : views)
			if (info.findViewById(id).getVisibility() == View.VISIBLE)
				System.out.println(String.format("%-24s %s", info.getResources().getResourceEntryName(id), Phone.text(info, id)));

		if (System.getProperty("username") == null)
			return;
		// A new start of the app's process: the guest session above is gone, so the login dialog shows.
		Cookie.closeConnecion();
		ReadMifareUl_Activity dump = Phone.tap(ReadMifareUl_Activity.class, card);
		AlertDialog login = Phone.login(System.getProperty("username"), System.getProperty("password", ""));
		GridView grid = (GridView) dump.findViewById(R.id.griglia_biglietto);
		Phone.waitFor(() -> grid.getAdapter() != null || Phone.dialog() != login);
		if (grid.getAdapter() == null) {
			System.out.println("== ReadMifareUl_Activity: login refused, the login dialog shows again");
			return;
		}
		System.out.println("== ReadMifareUl_Activity, logged in as " + System.getProperty("username") + ":");
		ListAdapter cells = grid.getAdapter();
		for (int i = 0; i < cells.getCount(); i++) {
			View cell = cells.getView(i, null, grid);
			System.out.println(String.format("%-28s %s", ((TextView) cell.findViewById(R.id.label)).getText(),
					((TextView) cell.findViewById(R.id.value)).getText()));
		}
		if (Phone.dialog().isShowing() && Phone.dialog() != login)
			System.out.println("Warning: " + Phone.message(Phone.dialog()));
		System.out.println("Write button: " + (dump.findViewById(R.id.next).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
