/*
 * Robolectric tests of InfoMomActivity. Before each test, any open session is closed and the
 * server and NFC are switched on. Each test then either taps a sample card and checks the texts
 * the activity fills in, or passes a built JSON contract to populateActivity. A tap without a
 * session ends with the username "guest", and the activity fills its views from worker threads, so
 * card taps wait on the contract-type field.
 */
package cp.mommobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import draviTia.TrevisoClient.rest.utils.Cookie;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoMomActivityTest {

	@Before
	public void switchOn() throws Exception {
		// Closing the session first makes every tap start without one, so the activity's own login
		// path runs each time.
		Cookie.closeConnecion();
		Phone.switchOn();
	}

	private InfoMomActivity tap(String card) throws Exception {
		InfoMomActivity info = Phone.tap(InfoMomActivity.class, Phone.card(card));
		// Runs the main looper until the contract type is no longer empty, failing after about 10
		// s.
		Phone.waitFor(() -> !Phone.text(info, R.id.tipo_contratto).isEmpty());
		return info;
	}

	@Test
	public void guestTapShowsTheTicketOfTheCard() throws Exception {
		InfoMomActivity info = tap("extraurbano");
		assertEquals("guest", Cookie.getUsername());
		assertEquals("CARNET EXTRAURBANO CORSE N.10", Phone.text(info, R.id.tipo_contratto));
		// Dates show as day/month/year with the time appended.
		assertEquals("03/12/2026 07:45:00", Phone.text(info, R.id.prima_validazione_txt));
		assertEquals("16/12/2026 18:20:00", Phone.text(info, R.id.ultima_validazione_txt));
		assertEquals("7", Phone.text(info, R.id.corse_rimanenti_txt));
		assertEquals("Prezzo: € 3,40", Phone.text(info, R.id.fascia1));
		assertEquals("Prezzo Fascia2 : €4,10", Phone.text(info, R.id.fascia2));
		// Exact strings with their leading spaces are part of the expected output, so any change
		// in padding breaks these checks.
		assertEquals(" 12", Phone.text(info, R.id.partenza));
		assertEquals(" 34", Phone.text(info, R.id.destinazione));
		assertEquals("5", Phone.text(info, R.id.nodo1));
		assertEquals("    ", Phone.text(info, R.id.nodo2));
		// The minutes countdown is hidden for this extra-urban ticket.
		assertEquals(View.GONE, info.findViewById(R.id.min_txt).getVisibility());
	}

	@Test
	public void eachCardTappedWhileTheScreenIsInFrontIsShown() throws Exception {
		// setup resumes the activity so that it can enable foreground dispatch; Phone.tap(front,
		// ...) delivers a card only to an activity that did.
		ActivityController<InfoMomActivity> front = Robolectric.buildActivity(InfoMomActivity.class).setup();
		Phone.tap(front, Phone.card("extraurbano"));
		Phone.waitFor(() -> Phone.text(front.get(), R.id.tipo_contratto).equals("CARNET EXTRAURBANO CORSE N.10"));
		Phone.tap(front, Phone.card("urbano"));
		// The second card must replace the first in the same activity instance.
		Phone.waitFor(() -> Phone.text(front.get(), R.id.tipo_contratto).equals("BIGLIETTO URBANO C.S."));
	}

	@Test
	public void blankCardShowsNoTicket() throws Exception {
		InfoMomActivity info = tap("vuota");
		assertEquals("Nessun titolo presente", Phone.text(info, R.id.tipo_contratto));
		assertEquals("0", Phone.text(info, R.id.corse_rimanenti_txt));
	}

	@Test
	public void offlineWarns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Phone.tap(InfoMomActivity.class, Phone.card("urbano"));
		assertEquals("NECESSITA DI CONNESSIONE AD INTERNET", Phone.message(Phone.dialog()));
		// The warning must come without a session being opened.
		assertFalse(Cookie.isConnectOpen());
	}

	private static JSONObject urbano(long validatedMinutesAgo) throws Exception {
		// A negative age gives the all-zero date "00/00/1980" and time "00:00:00". Otherwise the
		// date-time that many minutes before now is split into its date and its time.
		String[] validation = validatedMinutesAgo < 0 ? new String[] { "00/00/1980", "00:00:00" }
				: new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - validatedMinutesAgo * 60000)).split(" ");
		// The RFU10 and RFU11 keys take the date parts, and primaValidazione and ultimaValidazione
		// take the times.
		return new JSONObject().put("contractCode", "BIGLIETTO URBANO C.S.").put("cnt1", "00")
				.put("RFU10", validation[0]).put("primaValidazione", validation[1])
				.put("RFU11", validation[0]).put("ultimaValidazione", validation[1])
				.put("fascia1", "1,30").put("fascia2", "0").put("locPartenza", "1").put("locDestinazione", "1")
				.put("nodo1", "0").put("nodo2", "0");
	}

	@Test
	public void urbanTicketCountsDownItsSeventyFiveMinutes() throws Exception {
		InfoMomActivity info = Robolectric.setupActivity(InfoMomActivity.class);
		info.populateActivity(urbano(10));
		shadowOf(Looper.getMainLooper()).idle();
		// Validated 10 minutes ago against a 75-minute window leaves 65:00, or 64:xx once some
		// seconds have passed, so both are accepted.
		assertTrue(Phone.text(info, R.id.min_txt), Phone.text(info, R.id.min_txt).matches("6[45]:[0-5][0-9]"));
		info.populateActivity(urbano(120));
		shadowOf(Looper.getMainLooper()).idle();
		// At 120 minutes, past the 75-minute window, the text becomes "Scaduto".
		assertEquals("Scaduto", Phone.text(info, R.id.min_txt));
		info.populateActivity(urbano(-1));
		// This check follows populateActivity with no looper run in between.
		assertEquals("75", Phone.text(info, R.id.min_txt));
		// A ticket not active on the validators still counts as one ride.
		assertEquals("1", Phone.text(info, R.id.corse_rimanenti_txt));
	}

	@Test
	public void urbanTicketsAndPricesFollowTheirRules() {
		InfoMomActivity info = Robolectric.setupActivity(InfoMomActivity.class);
		// "URB." counts as urban, while a bare number and the extra-urban carnet do not.
		assertTrue(info.isUrbano("CARNET URB. CORSE N.6"));
		assertFalse(info.isUrbano("1044"));
		assertFalse(info.isUrbano("CARNET EXTRAURBANO CORSE N.10"));
		// toEuro pads to two decimals: "1,3" becomes "1,30" and "2" becomes "2,00".
		assertEquals("1,25", info.toEuro("1,25"));
		assertEquals("1,30", info.toEuro("1,3"));
		assertEquals("2,00", info.toEuro("2"));
	}
}
