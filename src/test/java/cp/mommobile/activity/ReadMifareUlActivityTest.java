/*
 * Robolectric tests of ReadMifareUl_Activity, which shows a card's contract in an editable grid
 * and lets an admin write it back. Before each test the session is closed and the server and NFC
 * are switched on. The dump helper taps a card, answers the login dialog only if no session is
 * open, and waits for the grid adapter. After a write, writeAndTapAgain reads the card image back
 * from the same tag and taps it again, so what was written is checked through a fresh read.
 */
package cp.mommobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import BrareLia.ReadMifareUL;

import cp.utils.Hex;

import draviTia.TrevisoClient.rest.utils.Cookie;

import nfccard.ShadowMifareUltralight;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadMifareUlActivityTest {

	/**
	 * Index of the grid cell whose value matches the cnt1 field of the contract, for example 07
	 * for the extra-urban card.
	 */
	private static final int CNT1 = 36;

	@Before
	public void switchOn() throws Exception {
		Cookie.closeConnecion();
		Phone.switchOn();
	}

	/** Taps the card, logs in where the session is not open, and the grid once the card is read. */
	private static GridView dump(String card, String username) throws Exception {
		ReadMifareUl_Activity dump = Phone.tap(ReadMifareUl_Activity.class, card);
		// The password is chosen from the username. After a write the session is still open, so no
		// dialog is answered.
		if (!Cookie.isConnectOpen())
			Phone.login(username, username.equals("guest") ? "guest" : "mom-admin");
		GridView grid = (GridView) dump.findViewById(R.id.griglia_biglietto);
		Phone.waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	private static String value(GridView grid, int cell) {
		// getView inflates a new cell each time, so this reads the adapter's current value rather
		// than a cell on screen.
		return ((EditText) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.value)).getText().toString();
	}

	@Test
	public void wrongLoginShowsTheDialogAgainAndGuestSeesTheGridWithoutWriting() throws Exception {
		ReadMifareUl_Activity dump = Phone.tap(ReadMifareUl_Activity.class, Phone.card("extraurbano"));
		// The refused login must be followed by a new dialog that again has a username field.
		AlertDialog refused = Phone.login("guest", "wrong");
		Phone.waitFor(() -> Phone.dialog() != refused);
		assertTrue(Phone.dialog().findViewById(R.id.username) != null);
		Phone.login("guest", "guest");
		GridView grid = (GridView) dump.findViewById(R.id.griglia_biglietto);
		Phone.waitFor(() -> grid.getAdapter() != null);
		// A guest gets the 42-cell grid, but the write button is hidden.
		assertEquals(42, grid.getAdapter().getCount());
		assertEquals("07", value(grid, CNT1));
		assertEquals(View.GONE, dump.findViewById(R.id.next).getVisibility());

		// The read-only list form of the same dump: label and value side by side.
		dump.populateGrid(ReadMifareUL.getContratto(ShadowMifareUltralight.putOnReader(Phone.card("extraurbano"))));
		ListAdapter list = grid.getAdapter();
		assertEquals(82, list.getCount());
		assertEquals("0455667788990A", list.getItem(1));
	}

	/**
	 * Typing into a freshly inflated cell fires its text watcher, which stores the value in the
	 * adapter's own array; the cell never needs to be on screen.
	 */
	private static void edit(GridView grid, int cell, String value) {
		((EditText) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.value)).setText(value);
	}

	/** Presses the write button, then taps the same card again: the session being open, it is read at once. */
	private static GridView writeAndTapAgain(GridView grid) throws Exception {
		// The grid's context is the activity, which gives access to its write button and intent.
		ReadMifareUl_Activity dump = (ReadMifareUl_Activity) grid.getContext();
		assertEquals(View.VISIBLE, dump.findViewById(R.id.next).getVisibility());
		dump.findViewById(R.id.next).performClick();
		Phone.waitFor(() -> "Scrittura carta avvenuta con successo".equals(Phone.message(Phone.dialog())));
		// The same tag is read again after the write, so the new dump shows what the card now
		// holds.
		Tag card = dump.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
		return dump(ReadMifareUL.readMifareUl(card), "testadmin");
	}

	@Test
	public void adminWritesTheEditedContractOntoTheCard() throws Exception {
		GridView grid = dump(Phone.card("urbano"), "testadmin");
		edit(grid, CNT1, "02");
		GridView again = writeAndTapAgain(grid);
		assertEquals("02", value(again, CNT1));
		assertEquals("BIGLIETTO URBANO C.S.", value(again, 16));
		// After a write, cells 40 and 41 must hold the same value.
		assertEquals(value(again, 40), value(again, 41));
	}

	@Test
	public void adminWritesAContractTypedOntoABlankCard() throws Exception {
		GridView grid = dump(Phone.card("vuota"), "testadmin");
		// A blank card gives empty cells, which the test then fills in.
		assertEquals("", value(grid, CNT1));
		edit(grid, 16, "RIC. URBANA 1 CORSA");
		edit(grid, CNT1, "01");
		GridView again = writeAndTapAgain(grid);
		assertEquals("RIC. URBANA 1 CORSA", value(again, 16));
		assertEquals("01", value(again, CNT1));
	}

	@Test
	public void openedFromTheMainScreenItReadsEachCardTappedInFront() throws Exception {
		// Logging in first means the activity opened from the main screen already has a session
		// and shows no login dialog.
		ReadMifareUL.login("testadmin", "mom-admin");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.next).performClick();
		ActivityController<ReadMifareUl_Activity> front = Robolectric
				.buildActivity(ReadMifareUl_Activity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		front.get().findViewById(R.id.next).performClick();
		// Pressing write before any card has been read only warns.
		assertEquals("Nessuna carta letta", Phone.message(Phone.dialog()));
		GridView grid = (GridView) front.get().findViewById(R.id.griglia_biglietto);
		Phone.tap(front, Phone.card("urbano"));
		// The adapter stays null until the first card tapped in front has been read.
		Phone.waitFor(() -> grid.getAdapter() != null && value(grid, CNT1).equals("04"));
		Phone.tap(front, Phone.card("extraurbano"));
		Phone.waitFor(() -> value(grid, CNT1).equals("07"));
	}

	@Test
	public void readAndWriteEndedByAnExpiredSessionSaySo() throws Exception {
		ReadMifareUL.login("testadmin", "mom-admin");
		// A bogus session id makes the server reject the request, which ends the session; the read
		// must report failure and close its progress dialog.
		Cookie.setSessionId("0BAD");
		Phone.tap(ReadMifareUl_Activity.class, Phone.card("urbano"));
		Phone.waitFor(() -> "Lettura carta non riuscita".equals(Phone.message(Phone.dialog())));
		assertFalse(Phone.busy());
		// The failed read closed the session, so dump logs in again here.
		GridView grid = dump(Phone.card("urbano"), "testadmin");
		// Corrupting the id again makes the write fail in the same way.
		Cookie.setSessionId("0BAD");
		((ReadMifareUl_Activity) grid.getContext()).findViewById(R.id.next).performClick();
		Phone.waitFor(() -> "Scrittura carta non riuscita".equals(Phone.message(Phone.dialog())));
		assertFalse(Phone.busy());
	}

	@Test
	public void crcThatDoesNotVerifyWarns() throws Exception {
		dump(Phone.card("urbano"), "guest");
		assertFalse("CRC32 NON VALIDO".equals(Phone.message(Phone.dialog())));
		byte[] image = Hex.toByteArray(Phone.card("urbano"));
		// Changing one byte of the image keeps the card readable, so the grid still appears, but
		// the CRC no longer matches and the warning must show.
		image[56] = 9;
		dump(Hex.toString(image), "guest");
		assertEquals("CRC32 NON VALIDO", Phone.message(Phone.dialog()));
	}
}
