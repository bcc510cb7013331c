package cp.mommobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nfccard.ShadowMifareUltralight;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import smartserver.SmartServerStub;

/** Plays the phone's part for the start and the tests: NFC, card taps, waiting, dialogs. */
public class Phone {

	/** Starts the card server stand-in once and points the app at it. */
	public static void server() throws Exception {
		if (System.getProperty("mom.server") == null)
			System.setProperty("mom.server", new SmartServerStub(0).address());
	}

	/** The server, and a device with NFC on. */
	public static void switchOn() throws Exception {
		server();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** A card image, as hex, from its file. */
	public static String cardFile(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file))).trim();
	}

	/** A sample card of stubs/cards. */
	public static String card(String name) throws Exception {
		return cardFile("stubs/cards/" + name + ".hex");
	}

	/** Fills in and sends the login dialog that shows, and that dialog. */
	public static AlertDialog login(String username, String password) {
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	/** What a tap of the card given as hex hands to the app. */
	private static Intent tapped(String card) {
		Tag tag = ShadowMifareUltralight.putOnReader(card);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** Taps the card given as hex on the phone, and the activity it starts. */
	public static <T extends Activity> T tap(Class<T> activity, String card) {
		return Robolectric.buildActivity(activity, tapped(card)).setup().get();
	}

	/** Taps the card while front is in front: foreground dispatch hands it over if one of its tech lists takes the card. */
	public static void tap(ActivityController<?> front, String card) {
		Intent intent = tapped(card);
		List<String> techs = Arrays.asList(((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)).getTechList());
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(front.get()));
		if (nfc.getEnabledActivity() == front.get()
				&& Arrays.stream(nfc.getTechLists()).anyMatch(list -> techs.containsAll(Arrays.asList(list))))
			// As Android does, the activity is paused to take the new intent, then resumed.
			front.pause().newIntent(intent).resume();
	}

	/** Whether a progress dialog still blocks the screen. */
	public static boolean busy() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** Runs the main looper until done holds, while the app's worker threads work. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("The app did not get there in 10 s");
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String message(AlertDialog dialog) {
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
