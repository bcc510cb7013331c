/*
 * Shows a sign-in dialog built from the dialog_signin layout and, when its sign-in button is
 * pressed, runs ReadMifareUL.login on a new thread with the typed username and password. The
 * result reaches the caller only through the Handler given to the constructor, so showLoginDialog
 * needs that handler set. Cancel closes the dialog and sends no message.
 */
package cp.mommobile.component;

import BrareLia.ReadMifareUL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import cp.mommobile.activity.R;

import draviTia.TrevisoClient.rest.exceptions.TransactionError;

import org.codehaus.jettison.json.JSONException;

/**
 * Chiede nome utente e password; a login fatto manda all'handler il messaggio 2, se rifiutato il 3.
 */
public class LoginDialog {

	private Activity activity;
	private Handler handler;

	public LoginDialog(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void showLoginDialog() {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_signin, null);
		final EditText username = (EditText) view.findViewById(R.id.username);
		final EditText password = (EditText) view.findViewById(R.id.password);
		new AlertDialog.Builder(activity)
				.setView(view)
				.setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The fields are read when the button is clicked, so the typed text is
						// what gets sent.
						login(username.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void login(final String username, final String password) {
		// Il server si chiama fuori dal thread principale.
		new Thread() {
			@Override
			public void run() {
				boolean ok;
				try {
					ok = ReadMifareUL.login(username, password);
				} catch (TransactionError | JSONException e) {
					ok = false;
				}
				// arg1 is 0 and arg2 is -1 in both cases; an exception is reported as a refusal,
				// so the handler cannot tell a wrong password from a failed call.
				handler.obtainMessage(ok ? 2 : 3, 0, -1).sendToTarget();
			}
		}.start();
	}
}
