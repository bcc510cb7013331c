package BrareLia;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import cp.ultralightOperation.MifareUltralightTag;
import cp.utils.Hex;

import draviTia.TrevisoClient.rest.MifareulSamClientInterface;
import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ReadMifareUL {

	/**
	 * A single client is shared by every static method and every call.
	 */
	private static MifareulSamClientInterface msc=new MifareulSamClientInterface();
	public ReadMifareUL(){
	}
	public static String readMifareUl(Tag tagFromIntent) throws StringIndexOutOfBoundsException{
		String risposta = "";
		byte [] res = null;
		byte [] datiCarta = null;
		// 16 pages of 4 bytes give a 64-byte image.
		for (int i = 0; i < 16; i++){ //Lettura della carta per blocchi di 4 byte per ogni read di blocco effettuata.
			risposta = MifareUltralightTag.readTag(tagFromIntent, i);
			// Only the first 8 hex characters, which is the addressed 4-byte page, are kept.
			risposta = risposta.substring(0, 8);
			res = Hex.toByteArray(risposta);
			if (i==0){
				datiCarta = res;
			} else {
				datiCarta = Hex.append(datiCarta, res);
			}
		}
		return Hex.toString(datiCarta);
	}

	public static String dumpDecifratoCarta(Tag tagFromIntent) throws StringIndexOutOfBoundsException{
		String risposta = "";
		byte [] res = null;
		byte [] datiCarta = null;
		for (int i = 0; i < 16; i++){ //Lettura della carta per blocchi di 4 byte per ogni read di blocco effettuata.
			risposta = MifareUltralightTag.readTag(tagFromIntent, i);
			risposta = risposta.substring(0, 8);
			res = Hex.toByteArray(risposta);
			if (i==0){
				datiCarta = res;
			} else {
				datiCarta = Hex.append(datiCarta, res);
			}
		}

		return Hex.toString(datiCarta);

	}
	
	public static String getContrattoMom(Tag tagFromIntent) throws StringIndexOutOfBoundsException{
		String risposta = "";
		byte [] res = null;
		byte [] datiCarta = null;
		for (int i = 0; i < 16; i++){ //Lettura della carta per blocchi di 4 byte per ogni read di blocco effettuata.
			risposta = MifareUltralightTag.readTag(tagFromIntent, i);
			risposta = risposta.substring(0, 8);
			res = Hex.toByteArray(risposta);
			if (i==0){
				datiCarta = res;
			} else {
				datiCarta = Hex.append(datiCarta, res);
			}
		}
		
		return Hex.toString(datiCarta);
	}
	
	
	public static JSONObject getContratto(Tag tagFromIntent) throws JSONException, TransactionError, IOException, SessionExpiredException{
		String risposta = "";
		byte [] res = null;
		byte [] datiCarta = null;
		for (int i = 0; i < 16; i++){ //Lettura della carta per blocchi di 4 byte per ogni read di blocco effettuata.
			risposta = MifareUltralightTag.readTag(tagFromIntent, i);
			
			// A failed page read aborts the whole read instead of leaving a gap in the image.
			if(risposta == null)
				throw new TransactionError("Errore lettura carta!");
			risposta = risposta.substring(0, 8);
			res = Hex.toByteArray(risposta);
			if (i==0){
				datiCarta = res;
			} else {
				datiCarta = Hex.append(datiCarta, res);
			}
		}
		// A blank contract area is reported locally without calling the server.
		if(isEmpty(datiCarta)){
			JSONObject obj = new JSONObject();
			obj.put("empty", "true");
			return obj;
		}
		return new JSONObject(msc.getInfoMom(Hex.toString(datiCarta)));
	}
	
	public static boolean login(String username, String password) throws TransactionError, JSONException{
		return msc.postLogin(username, password);
	}
	
	public static void scriviContrattoMom(Tag tagFromIntent, JSONObject contratto) throws StringIndexOutOfBoundsException, JSONException, TransactionError, IOException, SessionExpiredException{
		//inviare json al server mom rest e ottenere i dati cifrati
		//preparare e inviare i dati alla carta
		
		String result = msc.postCipherText(contratto.toString());
		
		byte[] b_datiCifrati = Hex.toByteArray(result);
		// Pages 5 to 15 are written from ciphertext offset i*4, so the ciphertext must be at least
		// 64 bytes. Its first 20 bytes are never written, and pages 0 to 4 of the card stay
		// untouched.
		for(int i = 5; i < 16; i++){
			String sub = Hex.toSubstring(b_datiCifrati, (i * 4), 4);
			MifareUltralight mf = MifareUltralight.get(tagFromIntent);
			mf.close();
			mf.connect();
			try {
				mf.writePage(i,  Hex.toByteArray(sub));
			} finally {
				mf.close();
			}
		}
	}
	
	//la carta e' vuota se i byte da 20 a 59 sono tutti a zero
	private static boolean isEmpty(byte[] dati){
		Hex.cut(dati,20,40);
		// Covers pages 5 to 14, so dati must be at least 60 bytes long.
		for(int i = 20; i < 60; i++)
			if(dati[i] != 0x00)
				return false;
		return true;
	}
}
