/*
 * Checks whether the device can use NFC and returns one of three int codes, showing a long Toast
 * for the two cases where it cannot.
 */
package cp.util.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.widget.Toast;

public class VerifyNfc {

    private static NfcAdapter mNfcAdapter;

    public static int NFC_NOTSUPPORTED = 0;
    public static int NFC_DISABLED = 1;
    public static int NFC_ENABLED = 2;

    /**
     * Fetches the default adapter again on each call: a null adapter yields NFC_NOTSUPPORTED (0),
     * a present but switched-off one yields NFC_DISABLED (1), and anything else yields NFC_ENABLED
     * (2).
     */
    public static int isEnableddNfc(Context context){
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mNfcAdapter == null) {
            Toast.makeText(context,
                    "Il dispositivo non supporta gli NFC.",
                    Toast.LENGTH_LONG).show();
            return NFC_NOTSUPPORTED;
        } else if (!mNfcAdapter.isEnabled()) {
            Toast.makeText(context,
                    "NFC è disabilitato.",
                    Toast.LENGTH_LONG).show();
            return NFC_DISABLED;
        } else {
            return NFC_ENABLED;
        }
    }

}
