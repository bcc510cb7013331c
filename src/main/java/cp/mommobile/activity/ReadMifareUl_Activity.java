/*
 * Shows the contents of a MIFARE Ultralight card as a labelled grid and, for admin sessions,
 * writes edited values back to the card. NFC foreground dispatch delivers each tap to this
 * activity, and onResume then either opens the login dialog or starts leggiCarta, which reads the
 * contract on a worker thread. Worker threads and the login dialog report back through mHandler,
 * whose messages update the grid, show result dialogs or repeat the login. populateEditTextGrid
 * builds the editable grid that onNext later reads back, maps to JSON keys through getJSONLabel
 * and sends to the card, again on a worker thread.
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
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import cp.mommobile.component.CustomGridAdapter;
import cp.mommobile.component.LoginDialog;
import cp.ultralightOperation.MifareUltralightTag;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.utils.Cookie;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ReadMifareUl_Activity extends Activity implements View.OnClickListener {
	// GUI
	private GridView mGridBiglietto;
	/**
	 * Shown only when Cookie.isAdmin() is true: onCreate hides it, and handler message 2
	 * recomputes its visibility after each login, so non-admin users cannot reach onNext.
	 */
	private Button mNextButton;
	/**
	 * Replaced by each showProgressBar call. The handler dismisses whichever dialog this field
	 * holds when a read or write reports back, so showProgressBar must run before the worker
	 * thread starts.
	 */
	private ProgressDialog progress;
	
	// NFC
	private NfcAdapter mAdapter;
	/**
	 * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tap while it is on top
	 * arrives in onNewIntent instead of creating a new instance.
	 */
	private PendingIntent mPendingIntent;
	/**
	 * Together with techListsArray, this limits foreground dispatch to ACTION_TECH_DISCOVERED
	 * intents for tags that offer MifareUltralight. Both are built in onCreate and passed on every
	 * onResume.
	 */
	private IntentFilter[] intentFiltersArray = null;
	private String[][] techListsArray = null;
	
	// OGGETTI PER LA GESTIONE DELLA GRIGLIA E DEL CONTRATTO
	private Context mContext = this;
	/**
	 * The card delivered by the latest NFC intent. Both the read in leggiCarta and the write in
	 * onNext act on this tag, so a new tap changes which card the next write goes to.
	 */
	private Tag tagFromIntent = null;
	/**
	 * Stays null until populateEditTextGrid has run once, and onNext uses that to refuse a write
	 * before any card has been shown.
	 */
	private CustomGridAdapter cgAdapter;
	/**
	 * Rebuilt in each onResume before anything posts to it. leggiCarta, onNext and the login
	 * dialog all send their results here.
	 */
	private Handler mHandler = null;
	/**
	 * Shared between threads: the leggiCarta worker stores the read contract here before posting
	 * message 0, and onNext rebuilds it from the grid before its worker writes it to the card.
	 */
	private JSONObject contratto;
	/**
	 * Holds the values currently shown, in the same order as labels. onNext overwrites it with the
	 * edited values read back from the grid.
	 */
	private String[] contenutoGriglia;
	private String[] labels;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_mifare_ul_);
		
		mGridBiglietto = (GridView) findViewById(R.id.griglia_biglietto);
		mNextButton=(Button)findViewById(R.id.next);
		mNextButton.setOnClickListener(this);
		
		if (!Cookie.isAdmin())
			mNextButton.setVisibility(View.GONE);
		
		// recupero l'adapter
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// create an intent for callback the activity
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// tecnologie per la connessione
		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFiltersArray = new IntentFilter[] { ndef, };
		// Each inner array lists technologies that a tag must all support; here there is a single
		// one, MifareUltralight.
		techListsArray = new String[][] { new String[] { MifareUltralight.class.getName() } };

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.read_mifare_ul_, menu);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Foreground dispatch has to be switched off before the activity leaves the foreground;
		// onResume switches it back on with the same filters.
		mAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The handler is created here on the main thread, so handleMessage runs there even when
		// worker threads post to it. 0 means the read finished, 1 the write finished, 2 login
		// succeeded, 3 login must be retried and 4 the read or write failed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 0:
						// Messages 0, 1 and 4 dismiss the non-cancelable progress dialog.
						progress.dismiss();
						// The leggiCarta worker set contratto just before posting this message, so
						// the grid shows the fresh read.
						populateEditTextGrid(contratto);
						
					break;
					case 1:
						progress.dismiss();
						Log.i("ScriviContratto", "Comunicazione con il server terminata");
						showMessage("Scrittura carta", "Scrittura carta avvenuta con successo");
						
					break;
					case 2:
						if(!Cookie.isAdmin())
							mNextButton.setVisibility(View.GONE);
						else
							mNextButton.setVisibility(View.VISIBLE);
						leggiCarta();//dopo il login leggiamo la carta
						Log.i("LeggiCarta", "Comunicazione con il server terminata");
					break;
					case 3:
						login();//mostriamo di nuovo il dialog di login
						Log.i("Login", "Comunicazione con il server terminata");
					break;
					case 4:
						progress.dismiss();
						showMessage("ATTENZIONE", (String) msg.obj);
					break;
					default:break;
				}
			}
		};
		
		// enable the NFC foreground dispatch
		mAdapter.enableForegroundDispatch(this, mPendingIntent,
				intentFiltersArray, techListsArray);
		
		// Check the intent to see if it came from an NFC tap
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {

			// ricava il tag
			tagFromIntent = getIntent().getParcelableExtra(
					NfcAdapter.EXTRA_TAG);

			tagFromIntent.getTechList();
			
			// Reads the card only when a session is open and an account is set; otherwise a
			// successful login (message 2) starts the read. Because getIntent() keeps the last NFC
			// intent, every later resume runs this branch again for that tag.
			if (Cookie.isConnectOpen() && Cookie.isSetAccount()){
				
				// Connect and close check that the tag answers before the read thread starts. On
				// IOException the card is not read and a message says so.
				try {
					MifareUltralight.get(tagFromIntent).connect();
					MifareUltralight.get(tagFromIntent).close();
					
					leggiCarta();
				} catch (IOException e) {
					showMessage("ATTENZIONE", "Carta non presente");
				}
				Log.i("Foreground dispatch",
						"Discovered tag with intent: " + getIntent());
			}
			else{
				login();
			}
			
								
		}
		
	}
	
	/**
	 * Builds one flat array in which each label string is followed by its value, so a two-column
	 * grid shows them side by side, e.g. the serial number label at index 0 and its value at 1. A
	 * missing JSON key throws JSONException, which is only printed, and contenutoGriglia then
	 * keeps its previous contents.
	 */
	public void populateGrid(JSONObject contenutoContratto) {

		try {
			contenutoGriglia = new String[] {
					this.getString(R.string.serial_number), contenutoContratto.getString("serialNumber"),
					this.getString(R.string.BCC)+"0", contenutoContratto.getString("BCC0"),
					this.getString(R.string.BCC)+"1", contenutoContratto.getString("BCC1"),
					this.getString(R.string.Internal), contenutoContratto.getString("internal"),
					this.getString(R.string.Lock)+"0", contenutoContratto.getString("LOCK0"),
					this.getString(R.string.Lock)+"1", contenutoContratto.getString("LOCK1"),
					this.getString(R.string.OTP0), contenutoContratto.getString("OTP0"),
					this.getString(R.string.OTP1), contenutoContratto.getString("OTP1"),
					this.getString(R.string.OTP2), contenutoContratto.getString("OTP2"),
					this.getString(R.string.OTP3), contenutoContratto.getString("OTP3"),
					this.getString(R.string.TC), contenutoContratto.getString("TC"),
					this.getString(R.string.Ver), contenutoContratto.getString("Ver"),
					this.getString(R.string.RFU), contenutoContratto.getString("RFU04"),
					this.getString(R.string.CAC), contenutoContratto.getString("CAC"),
					this.getString(R.string.TC2), contenutoContratto.getString("TC2"),
					this.getString(R.string.AC), contenutoContratto.getString("AC"),
					this.getString(R.string.contract_code), contenutoContratto.getString("contractCode"),
					this.getString(R.string.numero_passeggeri), contenutoContratto.getString("numPasseggeri"),
					this.getString(R.string.RFU), contenutoContratto.getString("RFU05"),
					this.getString(R.string.localita_partenza), contenutoContratto.getString("locPartenza"),
					this.getString(R.string.localita_destinazione), contenutoContratto.getString("locDestinazione"),
					this.getString(R.string.nodo1), contenutoContratto.getString("nodo1"),
					this.getString(R.string.nodo2), contenutoContratto.getString("nodo2"),
					this.getString(R.string.fascia1), contenutoContratto.getString("fascia1"),
					this.getString(R.string.fascia2), contenutoContratto.getString("fascia2"),
					this.getString(R.string.data_inizio_validita), contenutoContratto.getString("dataInizioValidita"),
					this.getString(R.string.data_fine_validita), contenutoContratto.getString("dataFineValidita"),
					this.getString(R.string.data_prima_validazione), contenutoContratto.getString("RFU10"),
					this.getString(R.string.ora_prima_validazione), contenutoContratto.getString("primaValidazione"),
					this.getString(R.string.data_ultima_validazione), contenutoContratto.getString("RFU11"),
					this.getString(R.string.ora_ultima_validazione), contenutoContratto.getString("ultimaValidazione"),
					this.getString(R.string.codice_fermata), contenutoContratto.getString("codiceFermata"),
					this.getString(R.string.codice_linea), contenutoContratto.getString("codiceLinea"),
					this.getString(R.string.RFU), contenutoContratto.getString("RFU13"),
					this.getString(R.string.device_id), contenutoContratto.getString("deviceId"),
					this.getString(R.string.CNT1), contenutoContratto.getString("cnt1"),
					this.getString(R.string.CNT2), contenutoContratto.getString("cnt2"),
					this.getString(R.string.BK_CNT1), contenutoContratto.getString("bkcnt1"),
					this.getString(R.string.BK_CNT2), contenutoContratto.getString("bkcnt2"),					
					this.getString(R.string.Crc32),contenutoContratto.getString("crc32"),
					this.getString(R.string.Verifica_crc32), contenutoContratto.getString("crc32Verified"),
			};
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_item, contenutoGriglia);
		mGridBiglietto.setAdapter(adapter);
	}
	
	/**
	 * Unlike populateGrid, keeps labels and values in two parallel arrays of 42 entries each,
	 * indexed alike, and hands both to CustomGridAdapter. The order must match getJSONLabel,
	 * because onNext maps grid cell i to JSON key i.
	 */
	public void populateEditTextGrid(JSONObject c){
		
		 // Both start equal. If a key is missing, the JSON read below aborts before they are set,
		 // and the CRC check then shows no warning.
		 String crc32="";
		 String verCrc32="";
		 this.labels = new String[] {
				this.getString(R.string.serial_number), this.getString(R.string.BCC)+"0", 
				this.getString(R.string.BCC)+"1", this.getString(R.string.Internal),
				this.getString(R.string.Lock)+"0", this.getString(R.string.Lock)+"1", this.getString(R.string.OTP0),
				this.getString(R.string.OTP1), this.getString(R.string.OTP2),
				this.getString(R.string.OTP3), this.getString(R.string.TC),
				this.getString(R.string.Ver), this.getString(R.string.CAC),
				this.getString(R.string.TC2), this.getString(R.string.RFU),
				this.getString(R.string.AC), this.getString(R.string.contract_code),
				this.getString(R.string.numero_passeggeri), this.getString(R.string.RFU),
				this.getString(R.string.localita_partenza), this.getString(R.string.localita_destinazione),
				this.getString(R.string.nodo1), this.getString(R.string.nodo2),
				this.getString(R.string.fascia1), this.getString(R.string.fascia2),
				this.getString(R.string.data_inizio_validita), this.getString(R.string.data_fine_validita),
				this.getString(R.string.data_prima_validazione), this.getString(R.string.ora_prima_validazione),
				this.getString(R.string.data_ultima_validazione), this.getString(R.string.ora_ultima_validazione),
				this.getString(R.string.codice_fermata), this.getString(R.string.codice_linea),
				this.getString(R.string.RFU), this.getString(R.string.device_id),
				this.getString(R.string.codice_mezzo), this.getString(R.string.CNT1),
				this.getString(R.string.CNT2), this.getString(R.string.BK_CNT1),
				this.getString(R.string.BK_CNT2), this.getString(R.string.Crc32),
			    this.getString(R.string.Verifica_crc32),
		};
		
		try {
			// Index 35, codiceMezzo, is a field that populateGrid does not show. Index 41,
			// crc32Verified, is display only and has no entry in getJSONLabel.
			contenutoGriglia = new String[] {
				c.getString("serialNumber"), c.getString("BCC0"),
				c.getString("BCC1"), c.getString("internal"),
				c.getString("LOCK0"), c.getString("LOCK1"),
				c.getString("OTP0"), c.getString("OTP1"),
				c.getString("OTP2"), c.getString("OTP3"),
				c.getString("TC"), c.getString("Ver"),
				c.getString("CAC"), c.getString("TC2"),
				c.getString("RFU04"), c.getString("AC"),
				c.getString("contractCode"), c.getString("numPasseggeri"),
				c.getString("RFU05"), c.getString("locPartenza"),
				c.getString("locDestinazione"), c.getString("nodo1"),
				c.getString("nodo2"), c.getString("fascia1"),
				c.getString("fascia2"), c.getString("dataInizioValidita"),
				c.getString("dataFineValidita"), c.getString("RFU10"),
				c.getString("primaValidazione"), c.getString("RFU11"),
				c.getString("ultimaValidazione"), c.getString("codiceFermata"),
				c.getString("codiceLinea"), c.getString("RFU13"),
				c.getString("deviceId"), c.getString("codiceMezzo"),
				c.getString("cnt1"), c.getString("cnt2"),
				c.getString("bkcnt1"), c.getString("bkcnt2"),
				c.getString("crc32"), c.getString("crc32Verified")
			};
			
			crc32=c.getString("crc32");
			verCrc32=c.getString("crc32Verified");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		this.cgAdapter = new CustomGridAdapter(this, labels, contenutoGriglia);
		mGridBiglietto.setAdapter(cgAdapter);
		
		// Plain string equality is used, so "1A2B" against "1a2b" would also count as a mismatch
		// and raise the warning.
		if (!crc32.equals(verCrc32)){
			showMessage("ATTENZIONE", "CRC32 NON VALIDO");
		}
		
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		// La pagina è gia presente in memoria
		// il tag è estraibile dall'intent
		tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		MifareUltralightTag.readTag(tagFromIntent, 4);
		// onResume, which follows, reads the new card from this intent.
		setIntent(intent);

	}
	@Override
	public void onClick(View v) {
		 // Only the next button is wired to this listener; other ids fall through and do nothing.
		 switch (v.getId()) {
	        case R.id.next:
	        	onNext();
	            break;
		 }
		
	}
	
	
	
	/**
	 * Returns the 41 JSON keys for grid cells 0 to 40, in the same order as the values in
	 * populateEditTextGrid, ending with "crc32".
	 */
	public String[] getJSONLabel() {
		String[] JSONLabel = {
			"serialNumber", "BCC0", "BCC1",
			"internal", "LOCK0", "LOCK1",
			"OTP0", "OTP1", "OTP2",
			"OTP3", "TC", "Ver",
			"CAC", "TC2", "RFU04",
			"AC", "contractCode", "numPasseggeri",
			"RFU05", "locPartenza", "locDestinazione",
			"nodo1", "nodo2", "fascia1",
			"fascia2", "dataInizioValidita", "dataFineValidita",
			"RFU10", "primaValidazione", "RFU11",
			"ultimaValidazione", "codiceFermata", "codiceLinea",
			"RFU13", "deviceId", "codiceMezzo",
			"cnt1", "cnt2", "bkcnt1",
			"bkcnt2", "crc32"
		};
		return JSONLabel;
	}
	
	private void onNext() {
		// cgAdapter is set only by populateEditTextGrid, so this blocks a write until at least one
		// read has been displayed.
		if (cgAdapter == null) {
			showMessage("ATTENZIONE", "Nessuna carta letta");
			return;
		}
		showProgressBar();
		String[] JSONLabels = this.getJSONLabel();
		// ora leggo i dati dalle EditText della griglia (l'ultima cella, la verifica del CRC32, non viene scritta)
		contenutoGriglia = cgAdapter.getContrattoFromGrid();
		contratto = new JSONObject();
		// With the 42 cells set by populateEditTextGrid, i runs from 0 to 40 and stores 41 pairs,
		// e.g. cell 40 under "crc32". The loop therefore relies on getContrattoFromGrid keeping
		// that order.
		for (int i = 0; i < contenutoGriglia.length - 1; i++) {
			try {
				contratto.put(JSONLabels[i],
						contenutoGriglia[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The write runs off the main thread because ReadMifareUL.scriviContrattoMom can throw
		// IOException. Its outcome comes back through mHandler, so dialogs are shown on the main
		// thread.
		Thread t = new Thread() {
			@Override
			public void run(){
			try{
				// The tagFromIntent field holds the card read last.
				ReadMifareUL.scriviContrattoMom(tagFromIntent,
						contratto);
				
				// Message 1 reports success; the handler does not read the arguments 0 and -1.
				mHandler.obtainMessage(1, 0, -1).sendToTarget();
				Log.i("CONTRATTO", contratto.toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(4, "Scrittura carta non riuscita").sendToTarget();
			} catch (TransactionError e) {
				e.printStackTrace();
				mHandler.obtainMessage(4, "Scrittura carta non riuscita").sendToTarget();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				mHandler.obtainMessage(4, "Scrittura carta non riuscita").sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(4, "Scrittura carta non riuscita").sendToTarget();
			} catch (SessionExpiredException e) {
				e.printStackTrace();
				mHandler.obtainMessage(4, "Scrittura carta non riuscita").sendToTarget();
			}
				
		}};
		t.start();
	}
	
	/**
	 * Builds a fresh dialog on each call, with a single OK button. Its listener is empty because
	 * pressing the button already closes the dialog. It must run on the main thread, which holds
	 * for every caller here, since workers go through mHandler.
	 */
	public void showMessage(String title, String messaggio) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messaggio).setTitle(title);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {								
								
							}
				});		
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showProgressBar(){
		//alert dialog
		progress = new ProgressDialog(ReadMifareUl_Activity.this);
		progress.setTitle("Attendere Prego");
		progress.setMessage("Attendere");
		// The user cannot close it with back or an outside tap; only the handler closes it.
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
	}
	/**
	 * Reads the contract from tagFromIntent on a worker thread and stores it in contratto before
	 * posting message 0, so the handler can render it; any failure posts message 4 instead. Called
	 * from onResume after a tap and from the handler after a successful login.
	 */
	public void leggiCarta(){
		showProgressBar();
		Thread t=new Thread(){
			public void run(){
				
				try{
					contratto = ReadMifareUL.getContratto(tagFromIntent);
					mHandler.obtainMessage(0, 0, -1).sendToTarget();
				}
				catch (JSONException e){
					e.printStackTrace();
					mHandler.obtainMessage(4, "Lettura carta non riuscita").sendToTarget();
				} catch (TransactionError e) {
					e.printStackTrace();
					mHandler.obtainMessage(4, "Lettura carta non riuscita").sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.obtainMessage(4, "Lettura carta non riuscita").sendToTarget();
				} catch (SessionExpiredException e) {
					e.printStackTrace();
					mHandler.obtainMessage(4, "Lettura carta non riuscita").sendToTarget();
				}
			
				
			}
		};
		t.start();
	}
	
	/**
	 * The dialog reports its outcome to mHandler, so this needs the handler built in onResume.
	 * Message 3 calls login again, which shows a new dialog each time.
	 */
	public void login(){
		LoginDialog ld=new LoginDialog(this, mHandler);//creo il dialogbox dove l'utente inserisce username e pwd
		ld.showLoginDialog();//faccio apparire il dialog
	}

	
	
}
