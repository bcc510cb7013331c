/*
 * Robolectric tests of MainActivity. They check its start-up warnings when the device has no NFC
 * or has NFC turned off, and where its menu items and next button lead. Every test except the
 * first calls Phone.switchOn, so those start from a device with NFC enabled.
 */
package cp.mommobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void warnsWhenTheDeviceHasNoNfc() {
		// Without switchOn the NFC feature is never set, so the activity must both show the dialog
		// and post the toast.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("IL DISPOSITIVO NON SUPPORTA NFC", Phone.message(Phone.dialog()));
		assertEquals("Il dispositivo non supporta gli NFC.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void warnsWhenNfcIsOff() throws Exception {
		Phone.switchOn();
		// switchOn enables the adapter, so it is disabled afterwards to reach the "NFC disabled"
		// warning.
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("NFC DISABILITATO", Phone.message(Phone.dialog()));
	}

	@Test
	public void settingsOpensTheWirelessSettings() throws Exception {
		Phone.switchOn();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The settings item must start an activity with the wireless-settings action.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutShowsTheAboutDialog() throws Exception {
		Phone.switchOn();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.about);
		// The title is compared with the string resource, so a change of language does not break
		// the check.
		assertEquals(main.getString(R.string.about), shadowOf(Phone.dialog()).getTitle().toString());
		assertEquals(true, Phone.dialog().isShowing());
	}

	@Test
	public void nextOpensTheCardScreen() throws Exception {
		Phone.switchOn();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.next).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadMifareUl_Activity.class.getName(), next.getComponent().getClassName());
		// Building and setting up the started activity from that same intent checks that it can
		// start from it.
		Robolectric.buildActivity(ReadMifareUl_Activity.class, next).setup();
	}
}
