package teldetra.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import android.util.Base64;

import teldetra.conqueror.CrashReport;
import teldetra.server.ServerConn;
import teldetra.service.ConquerorGameService;

import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeldetraTools {

	static final int mcSubsZero = 110;
	static String msDev = "";

	/**
	 * Constructor
	 */
	TeldetraTools() {
	}
	// fim TeldetraTools
	

	/**
	 * Converte pares de digitos em caracteres; um par iniciado por '0'
	 * vale mcSubsZero + o segundo digito.
	 */
	private static String ConvertToHex( final String psStr )
	{
		String lsRet = "";
		for( int liFor = 0; liFor < psStr.length(); liFor+= 2 )
		{
			String lAux;
			if( liFor+1 >= psStr.length() )
				lAux = String.valueOf(psStr.charAt(liFor));
			else
			{
				lAux = String.valueOf(psStr.charAt(liFor));
				if( lAux.compareTo("0") == 0 )
				{
					lAux = String.valueOf(Integer.parseInt( String.valueOf(psStr.charAt(liFor+1)).toString()) + mcSubsZero );
				}
				else
				{
					lAux+= String.valueOf(psStr.charAt(liFor+1));
				}
			}
			lsRet += (char)Integer.parseInt( lAux );
		}
		return lsRet;
	}
	// fim ConvertToHex
	
	/**
	 * Formatação de String para conexão HTTP
	 */
	public static final String Format4Http(final String pStr)

	{
		String lsRet = "";
		for (int liFor = 0; liFor < pStr.length(); liFor++) {
			switch (pStr.charAt(liFor)) {
			case '\u0000':
				lsRet+= "_zr;";
				break;
			case '\u0003':
				lsRet+= "_etx;";
				break;
			case '\r':
				lsRet+= "_rt;";
				break;
			case '"':
				lsRet+= "_quot;";
				break;
			case '&':
				lsRet+= "_amp;";
				break;
			case '\'':
				lsRet+= "_apos;";
				break;
			case '<':
				lsRet+= "_lt;";
				break;
			case '>':
				lsRet+= "_gt;";
				break;
			case '\u0152':
				lsRet+= "&OElig;";
				break;
			case '\u0153':
				lsRet+= "&oelig;";
				break;
			case '\u0160':
				lsRet+= "&Scaron;";
				break;
			case '\u0161':
				lsRet+= "&scaron;";
				break;
			case '\u0178':
				lsRet+= "&Yuml;";
				break;
			case '\u02C6':
				lsRet+= "&circ;";
				break;
			case '\u02DC':
				lsRet+= "&tilde;";
				break;
			case '\u2002':
				lsRet+= "&ensp;";
				break;
			case '\u2003':
				lsRet+= "&emsp;";
				break;
			case '\u2009':
				lsRet+= "&thinsp";
				break;
			case '\u200C':
				lsRet+= "&zwnj;";
				break;
			case '\u200D':
				lsRet+= "&zwj;";
				break;
			case '\u200E':
				lsRet+= "&lrm;";
				break;
			case '\u200F':
				lsRet+= "&rlm;";
				break;
			case '\u2013':
				lsRet+= "&ndash;";
				break;
			case '\u2014':
				lsRet+= "&mdash;";
				break;
			case '\u2018':
				lsRet+= "&lsquo;";
				break;
			case '\u2019':
				lsRet+= "&rsquo;";
				break;
			case '\u201A':
				lsRet+= "&sbquo;";
				break;
			case '\u201C':
				lsRet+= "&ldquo;";
				break;
			case '\u201D':
				lsRet+= "&rdquo;";
				break;
			case '\u201E':
				lsRet+= "&bdquo;";
				break;
			case '\u2020':
				lsRet+= "&dagger;";
				break;
			case '\u2021':
				lsRet+= "&Dagger;";
				break;
			case '\u2030':
				lsRet+= "&permil;";
				break;
			case '\u2039':
				lsRet+= "&lsaquo;";
				break;
			case '\u203A':
				lsRet+= "&rsaquo;";
				break;
			case '\u20AC':
				lsRet+= "&euro;";
				break;
			default:
				lsRet+= pStr.charAt(liFor);
			}
			// fim switch
		}
		// fim for
		return lsRet;
	}
	// fim Format4Http

	/**
	 * Remove a formatação feita por Format4Http
	 */
	public static final String RemoveFormat4Http(final String pStr) {
		String lsRet = pStr;

		lsRet = lsRet.replace("_zr;", String.valueOf('\u0000'));
		lsRet = lsRet.replace("_etx;", String.valueOf('\u0003'));
		lsRet = lsRet.replace("_rt;", String.valueOf('\r'));
		lsRet = lsRet.replace("_quot;", String.valueOf('"'));
		lsRet = lsRet.replace("_amp;", String.valueOf('&'));
		lsRet = lsRet.replace("_apos;", String.valueOf('\''));
		lsRet = lsRet.replace("_lt;", String.valueOf('<'));
		lsRet = lsRet.replace("_gt;", String.valueOf('>'));
		return lsRet;
	}
	// fim RemoveFormat4Http

	/**
	 * Recupera ID do aparelho
	 */
	public static String GetDevID(Context pContext) {
		String lsRet = "";
		TelephonyManager telephonyManager = (TelephonyManager) pContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
			msDev = Base64.encodeToString(telephonyManager.getDeviceId()
					.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE);
			lsRet = msDev;
		}

		return lsRet;
	}

	/**
	 * Recupera o WiID
	 */
	public static String GetWiID(Context pContext) {
		String lsRet = "";
		if (pContext == null)
			return lsRet;

		WifiManager wimanager = (WifiManager) pContext
				.getSystemService(Context.WIFI_SERVICE);
		if (wimanager != null
				&& wimanager.getConnectionInfo().getMacAddress().getBytes() != null) {

			lsRet = Base64.encodeToString(wimanager.getConnectionInfo()
					.getMacAddress().getBytes(), Base64.NO_WRAP
					| Base64.URL_SAFE | Base64.NO_CLOSE);
		}
		return lsRet;
	}

	// fim GetWiID

	/**
	 * Retorna o pAtributo (psAttr) da JSON pNode (psJson). <br>
	 * Eh esperado que tenha apenas UMA ocorrencia como atributo.
	 */
	public static String GetAttrJson(String psJson, String psAttr,
			final String psInCaseOfErr) {
		String lsRet = psInCaseOfErr;
		if (psJson.compareTo("") == 0)
			return lsRet;

		String lsStrJs;
		try {
			lsStrJs = psJson.replace("[[],", "[,");

			if (lsStrJs.substring(0, 1).compareTo("[") != 0) {
				lsStrJs = "[" + psJson + "]";
			}

			// transform into arrays
			JSONArray ljsArray = new JSONArray(lsStrJs);
			for (int liFor = 0; liFor < ljsArray.length(); liFor++) {
				if (ljsArray.isNull(liFor))
					continue;

				JSONObject ljsData = ljsArray.getJSONObject(liFor);
				if (ljsData.has(psAttr)) {
					return ljsData.getString(psAttr);
				}
			}

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}

		return lsRet;
	}

	// fim GetAttrJson

	/**
	 * Retorna o nodo JSON de uma JSON
	 * 
	 */
	public static String GetJsonNodeInfo(String psDataIncome, String psJsonNode) {
		String lsRet = "";

		try {
			if (psDataIncome == null || psDataIncome.length() <= 0)
				return lsRet;

			String lsMainJson = psDataIncome.replace("[[],", "[,");

			if (psDataIncome.substring(0, 1).compareTo("[") != 0)
				lsMainJson = "[" + psDataIncome;

			if (psDataIncome
					.substring(psDataIncome.length() - 1, psDataIncome.length())
					.compareTo("]") != 0)
				lsMainJson += "]";

			// transform into arrays
			JSONArray ljsArray = new JSONArray(lsMainJson);

			if (ljsArray.length() <= 0)
				return new String();

			for (int liFor = 0; liFor < ljsArray.length(); liFor++) {
				if (ljsArray.isNull(liFor))
					continue;

				JSONObject ljsData = ljsArray.getJSONObject(liFor);
				if (ljsData.has(psJsonNode)) {
					return ljsData.getString(psJsonNode);
				}
			}

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
			return new String();
		}

		return lsRet;
	}

	// fim GetJsonNodeInfo

	/**
	 * Retorna o nodo JSON de uma JSON com base no seu conteudo
	 * 
	 */
	public static JSONObject GetJsonNodeByContent(String psDataIncome,
			String psJsonNode) {
		JSONObject ljsRet = new JSONObject();
		try {
			if (psDataIncome == null || psDataIncome.length() <= 0)
				return ljsRet;

			String lsMainJson = psDataIncome.replace("[[],", "[,");

			if (psDataIncome.substring(0, 1).compareTo("[") != 0)
				lsMainJson = "[" + psDataIncome;

			if (psDataIncome
					.substring(psDataIncome.length() - 1, psDataIncome.length())
					.compareTo("]") != 0)
				lsMainJson += "]";

			// transform into arrays
			JSONArray ljsArray = new JSONArray(lsMainJson);

			if (ljsArray.length() <= 0)
				return new JSONObject();

			for (int liFor = 0; liFor < ljsArray.length(); liFor++) {
				if (ljsArray.isNull(liFor))
					continue;

				JSONObject ljsData = ljsArray.getJSONObject(liFor);

				Iterator<?> liIte = ljsData.keys();
				while (liIte.hasNext()) {
					String lsKey = (String) liIte.next();
					if (ljsData.getString(lsKey).equals(psJsonNode)) {
						return ljsData;
					}
				}
			}

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
			return new JSONObject();
		}
		return ljsRet;
	}

	// fim GetJsonNodeByContent

	/**
	 * Retorna toda a JSON em uma lista de StringJSON
	 */
	public static List<String> GetAllJsonAsArray(String psDataIncome) {
		List<String> lsRet = new ArrayList<String>();

		try {
			if (psDataIncome == null || psDataIncome.length() <= 0)
				return lsRet;

			String lsMainJson = psDataIncome.replace("[[],", "[,");

			if (lsMainJson.substring(0, 1).compareTo("[") != 0)
				lsMainJson = "[" + lsMainJson;

			if (lsMainJson.substring(lsMainJson.length() - 1,
					lsMainJson.length()).compareTo("]") != 0)
				lsMainJson += "]";

			// transform into arrays
			JSONArray ljsArray = new JSONArray(lsMainJson);

			if (ljsArray.length() <= 0)
				return new ArrayList<String>();

			for (int liFor = 0; liFor < ljsArray.length(); liFor++) {
				if (ljsArray.isNull(liFor))
					continue;

				JSONObject ljsData = ljsArray.getJSONObject(liFor);
				lsRet.add(ljsData.toString());
			}

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
			return new ArrayList<String>();
		}

		return lsRet;
	}
	// fim GetAllJsonAsArray

	/**
	 * Determines if the service is running or not
	 * */
	public static boolean IsServiceRunning(Context pCt) {
		ActivityManager manager = (ActivityManager) pCt
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ConquerorGameService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// fim IsServiceRunning

	/**
	 * Cria identificador unico do usuario com base no id do device
	 */
	public static String MakeUserKeyID(Context pContext, String psSeed) {
		String lsRet = "";

		if (pContext == null)
			return lsRet;

		try {
			if (GetDevID(pContext).length() > 0) {
				psSeed = GetDevID(pContext) + psSeed;
			} else {
				if (GetWiID(pContext).length() > 0) {
					psSeed = GetWiID(pContext) + psSeed;
				}
			}

			psSeed = "ACGAMES_0:" + psSeed;

			lsRet = ACCrypto.encrypt(psSeed).trim();

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}

		return lsRet;
	}
	// fim MakeUserKeyID

	/**
	 * Cria Id aleatorio
	 */
	@SuppressWarnings("deprecation")
	public static String MakeRandomID() {
		String lsRet = "";

		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom sr = new SecureRandom();
			kgen.init(128, sr);
			SecretKey skey = kgen.generateKey();
			byte[] raw = skey.getEncoded();

			String lsRaw = Base64.encodeToString(raw, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE);
			lsRet = lsRaw + lsRaw.hashCode();
		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}
		return lsRet;
	}
	// fim MakeRandomId

	/**
	 * Recupera a bandeira no servidor
	 */
	public static Bitmap LoadFlagFromServer(String psCountryName) {
		Bitmap lImg = null;
		try {
			if (psCountryName.trim().compareTo("") != 0) {
				String lsUrl = ServerConn.GetServerBase() + "/images/flags/"
						+ psCountryName + ".gif";
				URL lImgUrl = new URL(lsUrl);
				InputStream lIn = lImgUrl.openConnection().getInputStream();
				lImg = BitmapFactory.decodeStream(lIn);
				lIn.close();
			}

		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}

		return lImg;
	}

	// fim LoadFlagFromServer

	/**
	 * Cria a Chave univoca do usuario baseada nos identificadores do device
	 */
	public static String MakeStringUniqueKey(Context pContext) {
		String lsRet = GetDevID(pContext);
		lsRet += GetWiID(pContext).replace(":", "A");

		String lsKey = lsRet + String.valueOf(lsRet.hashCode());

		String lsEncryptKey = "";

		try {
			// encrypt data
			lsEncryptKey = ACCrypto.encrypt(lsKey).trim();
		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}
		return lsEncryptKey;
	}

	// fim MakeStringUniqueKey

	public static String DecryptData(String lsStrCrypt) {
		String lsRet = null;
		
		try {
			
			lsRet = ACCrypto.get_data_web_decrypt(lsStrCrypt);
			
		} catch (Exception e) {
			CrashReport.ReportToServer(e);
		}
		

		return lsRet;
	}

	
}
