/*
 * Shows the contract stored on a MIFARE Ultralight card. The activity takes the card from an NFC
 * tech-discovered intent, reads its contract on a worker thread, and fills the text views from the
 * returned JSON. onResume builds the Handler that the worker threads post to and turns on
 * foreground dispatch. When the current intent carries a tag, it reads the card at once if a
 * session is open, or else first logs in as guest; message 2 from that login then starts the read.
 * For urban contracts with a validation date, a CountDownTimer shows the time left in the
 * 75-minute window from the first validation.
 */
package cp.mommobile.activity;

import BrareLia.ReadMifareUL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cp.mommobile.component.CustomGridAdapter;
import cp.mommobile.component.CustomMessageDialog;
import cp.mommobile.component.LoginDialog;
import cp.ultralightOperation.MifareUltralightTag;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.utils.Cookie;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Screen that reads one card at a time; each new tag replaces tagFromIntent and triggers a fresh
 * read through onNewIntent and onResume.
 */
public class InfoMomActivity extends Activity implements View.OnClickListener {

	private Button mNextButton;
	private NfcAdapter mAdapter;
	/**
	 * Reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a newly tapped card arrives in
	 * onNewIntent instead of starting a second instance.
	 */
	private PendingIntent mPendingIntent;
	private IntentFilter[] intentFiltersArray = null;
	/**
	 * Limits foreground dispatch to tags that expose MifareUltralight.
	 */
	private String[][] techListsArray = null;

	// UI
	private GridView mGridBiglietto;
	private CustomGridAdapter cgAdapter;
	private Context mContext = this;
	private String[] labels, contenutoGriglia;

	public TextView tipo_contratto, prima_validazione, ultima_validazione,
			corse_rimanenti, tempo_rimanente, tempo_rimanente_lbl;
	public TextView fascia1, fascia2, destinazione, partenza;
	public TextView nodo1, nodo2;

	// Per contare i minuti rimanenti
	private final long startTime = 3 * 60 * 1000;
	/**
	 * Tick period in milliseconds for MyCountDownTimer, so the mm:ss text refreshes twice a
	 * second.
	 */
	private final long interval = 500;
	private CountDownTimer countDownTimer;
	/**
	 * Set in onResume or onNewIntent and read by the worker thread in leggiCarta.
	 */
	private Tag tagFromIntent;
	private ProgressDialog progress;
	/**
	 * Written by the leggiCarta worker thread and read on the Handler's thread when message 0
	 * arrives.
	 */
	private JSONObject contratto;
	/**
	 * Created in onResume, so worker threads started before the first onResume would have no
	 * Handler to post to.
	 */
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isOnline()) {
			new CustomMessageDialog(this, "ATTENZIONE",
					"NECESSITA DI CONNESSIONE AD INTERNET", true);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_info_mom);

		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Request code 0 and flags 0; the intent targets getClass(), so this activity receives the
		// tag.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);

		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFiltersArray = new IntentFilter[] { ndef, };

		techListsArray = new String[][] {
				new String[] { MifareUltralight.class.getName() }, };

		tipo_contratto = (TextView) findViewById(R.id.tipo_contratto);
		fascia1 = (TextView) findViewById(R.id.fascia1);
		fascia2 = (TextView) findViewById(R.id.fascia2);
		partenza = (TextView) findViewById(R.id.partenza);
		destinazione = (TextView) findViewById(R.id.destinazione);
		nodo1 = (TextView) findViewById(R.id.nodo1);
		nodo2 = (TextView) findViewById(R.id.nodo2);
		prima_validazione = (TextView) findViewById(R.id.prima_validazione_txt);
		ultima_validazione = (TextView) findViewById(R.id.ultima_validazione_txt);
		corse_rimanenti = (TextView) findViewById(R.id.corse_rimanenti_txt);
		tempo_rimanente = (TextView) findViewById(R.id.min_txt);
		tempo_rimanente_lbl = (TextView) findViewById(R.id.minuti_rimanenti);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.info_mom, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Message codes: 0 shows the contract read from the card, 1 ends a card write, 2 follows a
		// successful guest login and starts the card read, 3 ends a login that reports nothing to
		// the user, 4 tells the user that the card read failed.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					populateActivity(contratto);
					break;
				}
				case 1: {
					progress.dismiss();
					Log.i("ScriviContratto",
							"Comunicazione con il server terminata");
					showMessage("Scrittura carta",
							"Scrittura carta avvenuta con successo");
					break;
				}
				case 2: {
					leggiCarta();
					Log.i("LeggiCarta", "Comunicazione con il server terminata");
					break;
				}
				case 3: {
					Log.i("Login", "Comunicazione con il server terminata");
					break;
				}
				case 4: {
					showMessage("ATTENZIONE", "Lettura carta non riuscita");
					break;
				}
				}

			}
		};

		// Must stay paired with disableForegroundDispatch in onPause, since dispatch is only
		// allowed while the activity is in front.
		mAdapter.enableForegroundDispatch(this, mPendingIntent,
				intentFiltersArray, techListsArray);
		// The intent is either the one that launched the activity or the one stored by setIntent
		// in onNewIntent. Any other action means there is no card to read.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent()
						.getAction())) {

			tagFromIntent = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
			tagFromIntent.getTechList();

			// Offline, nothing is read and the fields keep their previous text.
			if (isOnline()) {
				if (Cookie.isConnectOpen() && Cookie.isSetAccount()) {
					// An IOException from connect or close means the card has left the field. The
					// read is then skipped and only a console line is printed.
					try {
						// utilizzato per stabilire la connessione con la carta
						MifareUltralight.get(tagFromIntent).connect();

						MifareUltralight.get(tagFromIntent).close();
						leggiCarta();
					} catch (IOException e1) {
						System.out.println("Carta Non presente");
					}
					Log.i("Foreground dispatch", "Discovered tag with intent: "
							+ getIntent());
				} else {
					loginGuest();
				}
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new tag is kept in the field so that leggiCarta, started from the following
		// onResume, reads this card.
		tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		MifareUltralightTag.readTag(tagFromIntent, 4);
		// onResume, which follows, reads the new card from this intent.
		setIntent(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next: {
			Log.i("Click", "Casomai ci fosse un next");
			break;
		}

		}
	}

	/**
	 * Must run on the UI thread; the Handler messages 1 and 4 call it from there. The OK button
	 * only closes the dialog.
	 */
	public void showMessage(String title, String messaggio) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messaggio).setTitle(title);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
			}
		});
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showProgressBar() {
		Looper.prepare();
		progress = new ProgressDialog(this);
		progress.setTitle("Attendere Prego");
		progress.setMessage("Attendere");
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
	}

	/**
	 * Reads on a separate thread because getContratto can block on card or server I/O. Success
	 * posts 0 so populateActivity runs on the Handler's thread. Each of the three failure paths
	 * posts 4, which shows the failure dialog.
	 */
	public void leggiCarta() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					contratto = ReadMifareUL.getContratto(tagFromIntent);
					mHandler.obtainMessage(0, 0, -1).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.obtainMessage(4, 0, -1).sendToTarget();
				} catch (TransactionError | IOException e1) {
					System.out.println("Errore lettura carta!");
					mHandler.obtainMessage(4, 0, -1).sendToTarget();
				} catch (SessionExpiredException e) {
					e.printStackTrace();
					mHandler.obtainMessage(4, 0, -1).sendToTarget();
				}
			}
		};
		t.start();

	}

	/**
	 * A ParseException or JSONException stops filling partway, and views already set keep their
	 * new text.
	 */
	public void populateActivity(JSONObject contratto) {
		try {
			// A contract object with an "empty" key means the card has no ticket; the else branch
			// blanks every field.
			if (!contratto.has("empty")) {

				final long min75 = 75 * 60 * 1000;
				final String data_zero = "00/00/1980 00:00:00";
				String prima = contratto.getString("RFU10") + " "
						+ contratto.getString("primaValidazione");
				String ultima = contratto.getString("RFU11") + " "
						+ contratto.getString("ultimaValidazione");
				// cnt1 is hexadecimal text, so "0A" gives 10 remaining rides.
				int corse_residue = Integer.parseInt(contratto.getString("cnt1"), 16);

				// Se sono entrambe le date 00/00/1980 mostra ___/___/___
				if (prima.equals(data_zero)) {
					prima_validazione.setText("__/__/____ __:__:__");
				} else {
					prima_validazione.setText(prima);
				}
				if (ultima.equals(data_zero)) {
					ultima_validazione.setText("__/__/____ __:__:__");
				} else {
					ultima_validazione.setText(ultima);
				}
				if (isUrbano(contratto.getString("contractCode"))) {

					if (prima.equals(data_zero) && ultima.equals(data_zero)) {
						tempo_rimanente.setText("75");

						// se un bigliettro non é attivo sulle obliteratrici le
						// corse residue compaiono a zero
						// a me però interessa sapere che ho un biglietto.
						if (corse_residue == 0)
							corse_residue = 1;
					} else {

						Log.i("ContractCode", contratto.getString("contractCode"));
						tempo_rimanente.setVisibility(View.VISIBLE);
						tempo_rimanente_lbl.setVisibility(View.VISIBLE);

						/*
						 * Calcolare i minuti residue, per fare ciò è necessario
						 * far partire un conto alla rovescia quindi ogni volta
						 * che viene letta la carta si deve bloccare il conto
						 * alla rovescia e reinizializzarlo nuovamente
						 */
						SimpleDateFormat formatScan = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						// Parses the joined first-validation text just shown. Dates must match
						// dd/MM/yyyy HH:mm:ss, or a ParseException ends populateActivity.
						Date Date1 = formatScan.parse("" + prima_validazione.getText());
						Date current = new Date();
						// Time left in the 75-minute window. For a first validation at 10:00:00
						// read at 10:20:00, this is 4,500,000 − 1,200,000 = 3,300,000 ms, which
						// shows 55 minutes.
						long startTime = Date1.getTime() + min75 - current.getTime();
						// Cancels the timer from a previous read, so only one timer writes to
						// tempo_rimanente.
						if (countDownTimer != null)
							countDownTimer.cancel();
						countDownTimer = new MyCountDownTimer(startTime, interval);
						// The whole minutes appended here are replaced by the first onTick, about
						// 500 ms later.
						tempo_rimanente.setText(tempo_rimanente.getText() + String.valueOf(startTime / (60 * 1000)));
						countDownTimer.start();

					}

				} else {
					tempo_rimanente.setVisibility(View.GONE);
					tempo_rimanente_lbl.setVisibility(View.GONE);
				}
				tipo_contratto.setText(contratto.getString("contractCode"));

				String fas1 = contratto.getString("fascia1");
				// toEuro turns "2" into "2,00", so a zero price becomes "0,00" for the check
				// below.
				fas1 = toEuro(fas1);
				String fas2 = contratto.getString("fascia2");

				if (!fas1.equals("0,00"))
					fascia1.setText("Prezzo: € " + fas1);
				else
					fascia1.setText("    ");

				// fascia2 is not passed through toEuro, so only the raw "0" hides it.
				if (!fas2.equals("0"))
					fascia2.setText("Prezzo Fascia2 : €" + fas2);
				else
					fascia2.setText("    ");

				partenza.setText(" " + contratto.getString("locPartenza"));
				destinazione.setText(" " + contratto.getString("locDestinazione"));

				String nod1 = contratto.getString("nodo1");

				// A node value of "0" means no node and is shown as blank spaces.
				if (!nod1.equals("0"))
					nodo1.setText(nod1);
				else
					nodo1.setText("    ");

				String nod2 = contratto.getString("nodo2");

				if (!nod2.equals("0"))
					nodo2.setText(nod2);
				else
					nodo2.setText("    ");

				corse_rimanenti.setText("" + corse_residue);

			} else {
				// Card is empty
				prima_validazione.setText("__/__/____ __:__:__");
				ultima_validazione.setText("__/__/____ __:__:__");
				tempo_rimanente.setVisibility(View.GONE);
				tempo_rimanente_lbl.setVisibility(View.GONE);
				tipo_contratto.setText("Nessun titolo presente");
				fascia1.setText("");
				fascia2.setText("");
				nodo1.setText("");
				nodo2.setText("");
				corse_rimanenti.setText("0");
				partenza.setText(" ");
				destinazione.setText(" ");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hands the shared Handler to the login dialog.
	 */
	public void login() {
		LoginDialog ld = new LoginDialog(this, mHandler);
		ld.showLoginDialog();
	}

	/**
	 * Shows the spinner and logs in as guest/guest on a worker thread. Success posts 2, whose
	 * handler starts leggiCarta. A false result, JSONException or TransactionError posts 3, which
	 * only logs. The spinner is dismissed on every path.
	 */
	public void loginGuest() {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					showProgressBar();
					if (ReadMifareUL.login("guest", "guest")) {
						progress.dismiss();
						mHandler.obtainMessage(2, 0, -1).sendToTarget();
					} else {
						mHandler.obtainMessage(3, 0, -1).sendToTarget();
						progress.dismiss();
					}

				} catch (JSONException | TransactionError e) {
					mHandler.obtainMessage(3, 0, -1).sendToTarget();
					progress.dismiss();
				}
			}
		};
		t.start();
	}

	/**
	 * Repeats the 75-minute calculation from populateActivity using the text already in
	 * prima_validazione. If that text does not parse, startTime stays 0.
	 */
	public void initGui() {
		long min75 = 75 * 60 * 1000;
		SimpleDateFormat formatScan = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		long startTime = 0;
		try {
			Date Date1 = formatScan.parse("" + prima_validazione.getText());
			Date current = new Date();
			startTime = Date1.getTime() + min75 - current.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		countDownTimer = new MyCountDownTimer(startTime, interval);
		tempo_rimanente.setText(tempo_rimanente.getText() + String.valueOf(startTime / (60 * 1000)));
		countDownTimer.start();
	}

	/**
	 * Classe per il conteggio alla rovescia
	 *
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			tempo_rimanente.setText("Scaduto");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Converts to whole seconds before formatting; 125,000 ms left gives 125 s, which
			// shows "02:05".
			long millis = millisUntilFinished / 1000;
			tempo_rimanente.setText(String.format("%02d", millis / 60) + ":" + String.format("%02d", millis % 60));
		}
	}

	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * gives null and false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Metodo per controllare se il contratto è di tipo urbano oppure no
	 *
	 */
	public boolean isUrbano(String contract) {
		// The map is rebuilt on every call.
		HashMap<String, String> titoliUrbani = new HashMap<String, String>();
		titoliUrbani.put("1012", "BIGLIETTO URBANO C.S.");
		titoliUrbani.put("1013", "RIC. URBANA 1 CORSA");
		titoliUrbani.put("1015", "BIGLIETTI BORDO E 3.00");
		titoliUrbani.put("1016", "BIGLIETTI BORDO E 4.00");
		titoliUrbani.put("1017", "BIGLIETTI BORDO E 6.00");
		titoliUrbani.put("1018", "BIGLIETTI BORDO URBANO E 2.50");
		titoliUrbani.put("1031", "C.S. URBANO MOM/TRENITALIA");
		titoliUrbani.put("1044", "CARNET URB. CORSE N.6");
		titoliUrbani.put("1944", "CARNET URB. CORSE N.6 RICODIFICATO");
		titoliUrbani.put("30000", "C.S. URBANO MOM/BUSITALIA");
		titoliUrbani.put("30100", "C.S.MUL.URBANO MOM/BUSITALIA");
		titoliUrbani.put("1113", "RIC.MUL.URBANA");

		return titoliUrbani.containsValue(contract);
	}

	/**
	 * Metodo per convertire i prezzi in euro
	 */
	public String toEuro(String prezzo) {
		String p = prezzo;
		// For "12,5" the last comma is at index 2, which equals length − 2, so the result is
		// "12,50". "12,50" stays unchanged, and "12" becomes "12,00".
		int i = p.lastIndexOf(",");
		// Only the last comma counts; one digit after it gets a trailing zero, two stay as they are.
		if (i != -1) {
			if (i == p.length() - 2) // stringa tipo 1,3
				p += "0";
		} else
			p += ",00"; // stringa tipo 1

		System.out.println("index di ." + i + "lunghezza totale " + p.length());

		return p;

	}
}
