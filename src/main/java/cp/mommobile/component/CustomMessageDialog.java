package cp.mommobile.component;

import android.app.Activity;
import android.app.AlertDialog;

import cp.mommobile.activity.R;

/**
 * Avviso mostrato appena creato, con il solo tasto OK.
 */
public class CustomMessageDialog {

	/**
	 * @param cancelable se il tasto indietro chiude l'avviso
	 */
	public CustomMessageDialog(Activity activity, String title, String message, boolean cancelable) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.ok_button, null)
				.show();
	}
}
