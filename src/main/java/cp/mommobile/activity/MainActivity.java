/*
 * Launch screen that checks whether the device supports NFC and whether NFC is on, warning with a
 * dialog in either case. Its menu offers the wireless settings and an about dialog, and the next
 * button opens the card-reading activity.
 */
package cp.mommobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import cp.mommobile.component.CustomMessageDialog;
import cp.mommobile.fragment.PersDialogFragment;
import cp.util.nfc.VerifyNfc;

public class MainActivity extends Activity {
	
	private Button mNextButton;
	
	@Override
			
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mNextButton = (Button) findViewById(R.id.next);
		mNextButton.setOnClickListener(v -> onNext());
		// Check NFC support on current device.
		int res = VerifyNfc.isEnableddNfc(this); 
		if(res==VerifyNfc.NFC_NOTSUPPORTED ) {
			// Show alert box that NFC is not supported.
			new CustomMessageDialog(this, "ATTENZIONE",	"IL DISPOSITIVO NON SUPPORTA NFC",	true);
		}
		if(res==VerifyNfc.NFC_DISABLED) {
			// Show alert box that NFC is supported but disabled.
			new CustomMessageDialog(this, "VERIFICARE IMPOSTAZIONI", "NFC DISABILITATO", true);
		}
	    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			// button Impostazioni
			Intent setwork = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(setwork);
			return true;

		case R.id.about: {

			PersDialogFragment abtAppLog = new PersDialogFragment(this);

			abtAppLog.showLoginDialog();

			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onNext() {
		Intent i = new Intent(this, ReadMifareUl_Activity.class);
		// Starts the card-reading activity for a result with request code 10.
		startActivityForResult(i, 10);
	}

}
