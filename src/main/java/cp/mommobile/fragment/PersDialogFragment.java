/*
 * Shows the about dialog, inflated from about_layout, with a single OK button. showLoginDialog
 * opens this box and performs no login.
 */
package cp.mommobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;

import cp.mommobile.activity.R;

/**
 * Finestra "Informazioni" del menu.
 */
public class PersDialogFragment {

	private Activity activity;

	public PersDialogFragment(Activity activity) {
		this.activity = activity;
	}

	public void showLoginDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.about)
				.setView(activity.getLayoutInflater().inflate(R.layout.about_layout, null))
				.setPositiveButton(R.string.ok_button, null)
				.show();
	}
}
