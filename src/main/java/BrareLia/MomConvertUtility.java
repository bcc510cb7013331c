package BrareLia;

import cp.utils.Hex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MomConvertUtility {

	public static String codificaData(byte[] data, int first){
		int last = first + 1;
		// Two-byte packed date: first byte holds the year offset from 1980 in its top 7 bits and
		// the month's high bit in bit 0. The next byte holds the month's low 3 bits on top and the
		// day in the low 5 bits. For example, 0x46 0x6A gives year 35 (2015), month 3 and day 10,
		// so the result is "10/03/2015".
		byte anno=(byte) (data[first]>>1);
		byte mese=(byte)((0xE0 & data[last])>>5);
		byte mesep=(byte)((0x01 & data[first]) << 3);
		byte m=(byte)(mese |mesep);
		byte giorno=(byte) (0x1F & data[last]);
		System.out.println(giorno);
		// The year is an offset from 1980 and is never stored as a full year.
		int annod=anno + 1980;
		String sDay;
		if(giorno < 10)
			sDay = "0" + giorno;
		else
			sDay = "" +giorno;
		String s;
		if(m < 10)
			s = "0" + m;
		else
			s = ""+m;
		return sDay + "/" + s + "/" + annod;
	}

	/**
	 * Expects "dd/MM/yyyy" at fixed positions, so any separator works, and a string shorter than
	 * 10 characters throws. The year must be 1980 to 2107 to fit in 7 bits, and the day must not
	 * exceed 31 or it overwrites the month bits.
	 */
	public static byte[] decodificaData(String data){
		byte[] b_data = new byte[2];

		String s_giorno = data.substring(0, 2);
		String s_mese = data.substring(3, 5);
		String s_anno = data.substring(6, 10);

		int i_giorno = Integer.parseInt(s_giorno);
		int i_mese = Integer.parseInt(s_mese);
		int i_anno = Integer.parseInt(s_anno) - 1980;

		//riempio i primi 7bit con l'anno
		b_data[0] = (byte) (i_anno << 1);
		//si estrae il primo bit del mese
		byte meseFirstbit = (byte) ((i_mese & 0x08) >> 3);
		//si aggiunge ai primi bit il primo bit del mese
		b_data[0] = (byte) (b_data[0] | meseFirstbit);
		//Riempio gli altri 8 bit con la seconda parte del mese e il giorno
		//si estraggono i 3 bit del mese che ancora non sono stati assegnati e si spostano
		byte meseLast3bit = (byte) ((i_mese & 0x07) << 5);
		//si riempie con questi 3 la parte di sx dell'array di byte[1] che contiene il giorno
		b_data[1]= (byte) (i_giorno | meseLast3bit); 

		return b_data;
	}
	
	
	
	/**
	 * Same layout as codificaData(byte[], int), but the two bytes arrive as a hex string, such as
	 * "466A".
	 */
	public static String codificaHexData(String dataString){
		byte[] data = Hex.toByteArray(dataString);
		int first = 0;
		int last = first + 1;
		byte anno=(byte) (data[first]>>1);
		byte mese=(byte)((0xE0 & data[last])>>5);
		byte mesep=(byte)((0x01 & data[first]) << 3);
		byte m=(byte)(mese |mesep);
		byte giorno=(byte) (0x1F & data[last]);
		System.out.println(giorno);
		int annod=anno + 1980;
		String sDay;
		if(giorno < 10)
			sDay = "0" + giorno;
		else
			sDay = "" +giorno;
		String s;
		if(m < 10)
			s = "0" + m;
		else
			s = ""+m;
		return sDay + "/" + s + "/" + annod;
	}

	/**
	 * Same packing as decodificaData, returned as hex: "10/03/2015" gives "466A".
	 */
	public static String decodificaHexData(String data){
		byte[] b_data = new byte[2];

		String s_giorno = data.substring(0, 2);
		String s_mese = data.substring(3, 5);
		String s_anno = data.substring(6, 10);

		int i_giorno = Integer.parseInt(s_giorno);
		int i_mese = Integer.parseInt(s_mese);
		int i_anno = Integer.parseInt(s_anno) - 1980;

		//riempio i primi 7bit con l'anno
		b_data[0] = (byte) (i_anno << 1);
		//si estrae il primo bit del mese
		byte meseFirstbit = (byte) ((i_mese & 0x08) >> 3);
		//si aggiunge ai primi bit il primo bit del mese
		b_data[0] = (byte) (b_data[0] | meseFirstbit);
		//Riempio gli altri 8 bit con la seconda parte del mese e il giorno
		//si estraggono i 3 bit del mese che ancora non sono stati assegnati e si spostano
		byte meseLast3bit = (byte) ((i_mese & 0x07) << 5);
		//si riempie con questi 3 la parte di sx dell'array di byte[1] che contiene il giorno
		b_data[1]= (byte) (i_giorno | meseLast3bit); 

		return Hex.toString(b_data);
	}
	
	
	
	public static byte[] codificaData(String data){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Minutes are counted from this fixed offset, and decodificaData(byte[]) must use the same
		// value.
		int minFrom2007 = 19552615;
		String minHex = "";
		try {
			// Parsed in the default time zone, so the stored minutes depend on the device setting.
			Date today = sdf.parse(data);
			int minutes = (int) (TimeUnit.MILLISECONDS.toSeconds(today.getTime())/60);

			// No padding is applied, so the byte length follows the number of hex digits.
			minHex = convertIntToHexString(minutes - minFrom2007);

		} catch (ParseException e) {
			throw new IllegalArgumentException("Data non valida: " + data, e);
		}
		return Hex.toByteArray(minHex);
	}

	public static String decodificaData(byte[] data){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int minFrom2007 = 19552615;
		Date today = null;
		try {
			// This parsed value is only a holder; setTime replaces it.
			today = sdf.parse("2005-06-03 00:00:00");
			String date = Hex.toString(data);
			int m = convertHexStringToInt(date);
			long sec = (m + minFrom2007) * 60;
			long mil = TimeUnit.SECONDS.toMillis(sec);
			today.setTime(mil);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sdf.format(today);
	}
	public static String convertIntToHexString(int n){
		return Integer.toHexString(n);
	}

	/**
	 * Accepts at most 7FFFFFFF, so a negative value written as 8 hex digits throws
	 * NumberFormatException here.
	 */
	public static int convertHexStringToInt(String hex){
		return Integer.parseInt(hex, 16);
	}
	
	public static byte[] retrieveDataFromFileCalypso(String data){
		byte[] b_data = new byte[2];
		
		String s_giorno = data.substring(0, 2);
		String s_mese = data.substring(3, 5);
		String s_anno = data.substring(6, 10);
		
		int i_giorno = Integer.parseInt(s_giorno);
		int i_mese = Integer.parseInt(s_mese);
		int i_anno = Integer.parseInt(s_anno) - 1980;
		
		//riempio i primi 7bit con l'anno
		b_data[0] = (byte) (i_anno << 1);
		//si estrae il primo bit del mese
		byte meseFirstbit = (byte) ((i_mese & 0x08) >> 3);
		//si aggiunge ai primi bit il primo bit del mese
		b_data[0] = (byte) (b_data[0] | meseFirstbit);
		//Riempio gli altri 8 bit con la seconda parte del mese e il giorno
		//si estraggono i 3 bit del mese che ancora non sono stati assegnati e si spostano
		byte meseLast3bit = (byte) ((i_mese & 0x07) << 5);
		//si riempie con questi 3 la parte di sx dell'array di byte[1] che contiene il giorno
		b_data[1]= (byte) (i_giorno | meseLast3bit); 
		
		return b_data;
	}
	
	public static String retrieveDataFromApplicationCalypso(String data){
		// A "6A82" response is returned unchanged.
		if(!data.equals("6A82")){
			byte[] b_data = Hex.toByteArray(data);
			byte b_len = b_data[3];
			// The name starts at byte 4, and its length is taken from byte 3.
			String name = Hex.toSubstring(b_data, 4, b_len & 0xFF);
			
			data = name;
		}
		
		return data;
		
	}
	
	public static String retrieveDataFromDFCalypso(String data){
		// A "6A82" response is returned unchanged; any other response needs at least 24 bytes.
		if(!data.equals("6A82")){
			byte[] b_data = Hex.toByteArray(data);
			String key = ""+b_data[16];
			// The result is the two bytes at offset 22 as hex, followed by " Treviso" when byte 16 is 40.
			String name = Hex.toSubstring(b_data, 22, 2);
			String res = name;
			
			if(key.equals("40")){
				res = res + " Treviso";
			}
			data = res;
		}
		return data;
	}
}
