/*
 * Base class for synchronous JSON web service calls that report their outcome to a WSCallback. A
 * subclass sets mWsService, mMethod and its parameters (plus optionally one file), then runs
 * call(). call() builds the URL from a base read from system properties, sends a multipart upload
 * or a form-encoded OkHttp request, and parses the body as JSON. It then checks the "ret" field
 * and notifies onWSFailed, onWSError or onWSCompleted. Outcome flags live on each instance, while
 * the OkHttp client and the consecutive-error counter are static and shared by every call.
 */
package com.zenvilin.proxima.webservices;

import android.location.Location;
import android.util.Log;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ancêtre des classes appelant les webservices.
 */
public abstract class BaseWS {
	private static final String TAG = "BaseWS";

	private static final String baseUrl = "/ws.app.example/";
	private static final String baseUrlUpload = "/pics.app.example/";

	public enum Method {
		GET, POST, PUT, DELETE
	}

	/**
	 * Values taken by reasonFailure; 0 (SUCCESS) is also its initial value.
	 */
	public static final int SUCCESS = 0, NOT_LOGGED_IN = 1, MISSING_PARAMETERS = 2, BAD_METHOD = 3, BAD_CREDENTIALS = 4,
			ACCOUNT_LOCKED = 5, ACCOUNT_NOT_ENABLED = 6, USER_ALREADY_EXISTS = 7, VALIDATION_FAILED = 8, BLOCKED = 9,
			UNEXPECTED_ERROR = 10, UPLOAD_ERROR = 11, BAD_PARAMETERS = 12, NOT_FOUND = 13, ACCOUNT_BANNED=14;

	/**
	 * Set only on failure paths, so it keeps an earlier failure's value until a later failure
	 * overwrites it.
	 */
	protected int reasonFailure = 0;

	/**
	 * Matches are exact and case-sensitive, and any unlisted text falls to UNEXPECTED_ERROR; for
	 * example "USER NOT FOUND" gives NOT_FOUND (13), but "User not found" gives 10.
	 */
	protected void matchFailureReasonWithMessage(String errorMessage) {
		if (errorMessage.equals("INVALID OR MISSING PARAMETERS") || errorMessage.equals("MISSING PARAMETERS")
				|| errorMessage.equals("MISSING PARAMETER") || errorMessage.equals("MISSING PARAMETER TAG"))
			reasonFailure = MISSING_PARAMETERS;
		else if (errorMessage.equals("BAD REQUEST") || errorMessage.equals("BAD METHOD"))
			reasonFailure = BAD_METHOD;
		else if (errorMessage.equals("WRONG CREDENTIALS") || errorMessage.equals("BAD CREDENTIALS"))
			reasonFailure = BAD_CREDENTIALS;
		else if (errorMessage.equals("ACCOUNT LOCKED"))
			reasonFailure = ACCOUNT_LOCKED;
		else if (errorMessage.equals("ACCOUNT NOT ENABLED"))
			reasonFailure = ACCOUNT_NOT_ENABLED;
		else if (errorMessage.equals("BANNED"))
			reasonFailure = ACCOUNT_BANNED;
		else if (errorMessage.equals("USER ALREADY EXISTS"))
			reasonFailure = USER_ALREADY_EXISTS;
		else if (errorMessage.equals("BLOCKED BY ALL RECIPIENTS") || errorMessage.equals("BLOCKED BY PUBLISHER"))
			reasonFailure = BLOCKED;
		else if (errorMessage.equals("IMAGE MUST BE GIF, PNG OR JPG AND SIZE BE LESS THAN 5M"))
			reasonFailure = UPLOAD_ERROR;
		else if (errorMessage.equals("BAD VALUES FOR PARAMETERS"))
			reasonFailure = BAD_PARAMETERS;
		else if (errorMessage.equals("NOT FOUND") || errorMessage.equals("USER NOT FOUND"))
			reasonFailure = NOT_FOUND;
		else if (errorMessage.equals("VALIDATION FAILED"))
			reasonFailure = VALIDATION_FAILED;
		else if (errorMessage.equals("PLEASE LOG IN"))
			reasonFailure = NOT_LOGGED_IN;
		else
			reasonFailure = UNEXPECTED_ERROR;
	}

	/**
	 * May stay null; every notification below checks for null first.
	 */
	protected WSCallback mCallback;

	/**
	 * A TreeMap, so parameters always go out sorted by key: {b=2, a=1} is sent as "a=1&b=2&".
	 */
	TreeMap<String, String> mParams;// paramètres qui seront envoyés à la requete

	protected Method mMethod;
	protected String mUrl;

	String fullUrlAppel = "";
	/**
	 * Path appended to the base URL; "picts" selects the upload base instead. It must be set
	 * before call().
	 */
	protected String mWsService = null;
	/**
	 * Set when no usable answer came back (exception, empty body, unparsable JSON); mError instead
	 * marks a server answer carrying an error status.
	 */
	protected boolean mFailed = false;
	protected boolean mError = false;

	protected String errorMessage = "";

	/**
	 * Shared by all instances and replaced wholesale by incCompteurAppelsErreurs().
	 */
	public static OkHttpClient client = new OkHttpClient().newBuilder()
			.build();

	public static boolean cancelAllCalls = false;
	/**
	 * Counts consecutive failed calls: raised on empty or failing responses, reset to 0 by any
	 * successful read or completed parse.
	 */
	static int compteurAppelsErreurs = 0;

	public int getReasonForFailure() {
		return reasonFailure;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Drops every pooled connection and swaps in a fresh client, so the next request opens new
	 * connections rather than reusing ones that may have gone bad.
	 */
	public static synchronized void incCompteurAppelsErreurs() {
		compteurAppelsErreurs++;
		client.connectionPool().evictAll();
		client = new OkHttpClient().newBuilder()
				.build();
	}

	public static synchronized void reinitCompteurAppelsErreurs() {
		compteurAppelsErreurs = 0;
	}

	public static synchronized int getNbAppelsErreurs() {
		return compteurAppelsErreurs;
	}

	protected BaseWS() {
		mCallback = null;
		mParams = new TreeMap<>();
		errorMessage = "";
	}

	/**
	 * Rappel à renvoyer après avoir instancié la classe avec le constructeur d'entrée
	 * 
	 * @param callback
	 *            callback
	 */
	protected BaseWS(WSCallback callback) {
		// A null callback leaves mCallback null, so outcomes must be read through the getters.
		if (callback != null)
			mCallback = callback;
		mParams = new TreeMap<>();
		errorMessage = "";
	}

	/**
	 * Ajoute un paramètre à la requête
	 * 
	 * @param key
	 *            nom du paramètre
	 * @param value
	 *            valeur du paramètre
	 */
	protected void addParameter(String key, String value) {
		// Null values are dropped and never sent; an existing key is overwritten.
		if (value != null)
			mParams.put(key, value);
	}

	File mFile = null;
	String mFileParam = null;

	/**
	 * A null file is ignored, so a previously set file stays in place. With both fields set,
	 * call() takes the multipart path.
	 */
	protected void addPostParameter(String param, File file) {
		if (file != null) {
			mFile = file;
			mFileParam = param;
		}
	}

	protected static final int MULTIPART_ENTITY = 0X00000001;

	/**
	 * to ask if the communication with the WS was established or not (no meaning of response)
	 * 
	 * @return true if there was a response (or at least an attempt of)
	 */
	public boolean wsDidRespond() {
		// Also true when the server answered with a KO status, since that sets mError and not
		// mFailed.
		return !mFailed;
	}

	/**
	 * To know if the communication with the WS Server worked (and that it didn't return an error code)
	 * 
	 * @return true if succeeded.
	 */
	public boolean wsHasSucceeded() {
		return !mFailed && !mError;
	}

	/**
	 * Pour renvoyer le message d'erreur ramené par le call (minuscule)
	 * 
	 * @return le message erreur
	 */
	public String getErrorMessageLowercase() {
		// Null-safe: returns "" when no message is set.
		String mess = "";
		if (errorMessage != null)
			mess = errorMessage.toLowerCase();
		return mess;
	}

	/**
	 * Reached only after checkWSREsponse accepted the answer. The else branch covers flags raised
	 * during that check.
	 */
	protected void parseWSResponse(JSONObject reponse) {
		if (!mFailed && !mError) {
			if (mCallback != null)
				this.mCallback.onWSCompleted(this);
			reinitCompteurAppelsErreurs();
		} else {
			mError = true;
			errorMessage = "could not parse answer";
			if (mCallback != null)
				this.mCallback.onWSError(this, new Exception(errorMessage));
		}
	}

	/**
	 * Sets only mError, so wsDidRespond() stays true.
	 */
	protected void handleError(String message) {
		mError = true;
		if (mCallback != null)
			this.mCallback.onWSError(this, new Exception(message));
	}

	public String getFullUrl() {
		return fullUrlAppel;
	}

	/**
	 * Blocks the calling thread until the answer is handled, since both paths wait for the server
	 * synchronously. mFailed is reset here, but mError is not.
	 */
	public void call() {
		cancelAllCalls = false;

		mFailed = false;
		if (mWsService.equals("picts"))
			mUrl = getBaseUrlUpload() + mWsService;
		else
			mUrl = getBaseUrl() + mWsService;
		Log.d(TAG, "Call " + mUrl);

		for (Map.Entry<String, String> entry : mParams.entrySet())
			Log.d(TAG, "  Param " + entry.getKey() + " -> " + entry.getValue());

		JSONObject reponse = null;
		// pour le post avec fichier à uploader (via l'API multipart)
		if (mFile != null && mFileParam != null) {
			String response = null;

			try {
				// Any exception here leaves response null and is then treated exactly like an
				// empty answer.
				MultipartUtility multipart = new MultipartUtility(mUrl, "UTF-8");

				for (Map.Entry<String, String> entry : mParams.entrySet())
					multipart.addFormField(entry.getKey(), entry.getValue());

				multipart.addFilePart(mFileParam, mFile);
				response = multipart.finish2();
			} catch (Exception e) {
			}
			if (response == null || response.trim().length() == 0) {
				incCompteurAppelsErreurs();
				mFailed = true;
				reasonFailure = UNEXPECTED_ERROR;
				errorMessage = "multipart reponse nulle ou vide1";

				Log.d("baseWs", "webservice a l'url " + mUrl + " webservice error ...");
				if (this.mCallback != null)
					this.mCallback.onWSFailed(this, errorMessage);
				return;
			} else {
				Log.d(TAG, "réponse 1: " + response);
				try {
					reponse = getJsonFromString(response);
					Log.d("basews", "rep parsée");
				} catch (Exception e) {
					mFailed = true;
					reasonFailure = UNEXPECTED_ERROR;
					errorMessage = "exception au parsing json:" + e.getMessage();
					Log.d("baseWs", "webservice a l'url " + mUrl + " webservice error ...");
					if (this.mCallback != null) {
						this.mCallback.onWSFailed(this, errorMessage);
						return;
					}
				}
			}
		} else {// sans fichier : posts, put, get, delete
			// Non-file path: each entry becomes key=URL-encoded value followed by '&'. For
			// example, {q="a b"} becomes "q=a+b&". Values are never null thanks to addParameter.
			final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
			// get params en post
			String strParamsPost = "";
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				strParamsPost += entry.getKey();
				strParamsPost += "=";
				try {
					strParamsPost += URLEncoder.encode(entry.getValue(), "UTF-8");
					strParamsPost += "&";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			RequestBody body;
			// Switching on a null mMethod throws NullPointerException, so mMethod must be set for
			// every call without a file.
			switch (mMethod) {
			case GET:
				body = null;
				// Parameters go in the query string, for example base + service + "?a=1&b=2&".
				mUrl += "?" + strParamsPost;// pour les get, on transmet params ds l'url
				break;
			case POST:
			case PUT:
			case DELETE:
				body = RequestBody.create(MEDIA_TYPE_FORM, strParamsPost);
				break;
			default:
				errorMessage = "Unexpected value: " + mMethod;
				throw new IllegalStateException("Unexpected value: " + mMethod);
			}

			okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(mUrl);
			okhttp3.Request.Builder builderAvecMethode;
			// GET is given a null body because OkHttp rejects a request body on GET. POST, PUT and
			// DELETE all carry the same form body.
			switch (mMethod) {
			case GET:
				builderAvecMethode = b.method("GET", null);
				break;
			case POST:
				builderAvecMethode = b.method("POST", body);
				break;
			case PUT:
				builderAvecMethode = b.method("PUT", body);
				break;
			case DELETE:
				builderAvecMethode = b.method("DELETE", body);
				break;
			default:
				errorMessage="Unexpected value2: " + mMethod;
				throw new IllegalStateException("Unexpected value2: " + mMethod);
			}

			Request request = builderAvecMethode.addHeader("Content-Type", "application/x-www-form-urlencoded").build();

			String stringFromStream = null;
			try {
				Response response = null;
				// Locks the client object held at this moment, so calls sharing one client run one
				// at a time. After a replacement, later calls lock the new object.
				synchronized (client) {
					response = client.newCall(request).execute();
				}
				int code = response.code();
				// A non-200 code leaves stringFromStream null, so it falls into the empty branch
				// below. Its message then replaces the HTTP-code message; for a 500, errorMessage
				// ends as the "vid2" text.
				if (code != 200) {
					Log.e("BaseWS", request + " : Le serveur a renvoye un code HTTP " + code);
					errorMessage = request + " : Le serveur a renvoye un code HTTP " + code;
					response.close();
				} else
					stringFromStream = response.body().string();
				if (stringFromStream == null || stringFromStream.trim().length() == 0) {
					incCompteurAppelsErreurs();

					mFailed = true;
					reasonFailure = UNEXPECTED_ERROR;
					errorMessage = "multipart reponse nulle ou vid2";
					if (mCallback != null) {
						Log.d("BaseWS", "webservice a l'url " + mUrl + " webservice error ...");
						this.mCallback.onWSFailed(this, errorMessage);
					}
					return;
				} else {
					Log.d(TAG, "réponse 2: " + stringFromStream);
					// Invalid JSON throws here and is handled by the catch below as a failure.
					reponse = getJsonFromString(stringFromStream);
					reinitCompteurAppelsErreurs();
				}
			} catch (Exception e) {
				// Exceptions whose message contains "Canceled", or have no message, do not raise
				// the error counter.
				if(e.getMessage()!=null&&!e.getMessage().contains("Canceled"))
					incCompteurAppelsErreurs();
				mFailed = true;
				reasonFailure = UNEXPECTED_ERROR;
				errorMessage = "exception :" + e.getMessage();
				if (this.mCallback != null) {
					Log.d("BaseWS", "webservice a l'url " + mUrl + " webservice error ...");
					this.mCallback.onWSFailed(this, errorMessage);
				}
				return;
			}
		}
		// A parsed answer whose status is not OK goes to onWSError, not onWSFailed.
		if (!checkWSREsponse(reponse)) {
			mError = true;
			if (this.mCallback != null) {
				Log.d("baseWs", "webservice a l'url " + mUrl + " webservice error :" + errorMessage);
				this.mCallback.onWSError(this, new WSStatusErrorException(this.errorMessage));
			}
			return;
		}
		parseWSResponse(reponse);
	}
	/**
	 * Returns true only when "ret" starts with "OK" (e.g. "OK" or "OK_DONE"). A missing "ret"
	 * returns false without touching errorMessage or reasonFailure.
	 */
	private boolean checkWSREsponse(JSONObject reponse) {
		try {
			String retour;
			if (reponse.has("ret")) {
				retour = reponse.getString("ret");
				if (!retour.startsWith("OK")) {
					Log.e(TAG, "Webservice " + mWsService + " retour " + retour);
					if (reponse.has("message")) {
						errorMessage = reponse.getString("message");
						matchFailureReasonWithMessage(errorMessage);
						// on efface le token pour le prochain appel
						if (getReasonForFailure() == BAD_CREDENTIALS || getReasonForFailure() == NOT_LOGGED_IN
								|| getReasonForFailure() == ACCOUNT_LOCKED ||
								getReasonForFailure() == ACCOUNT_NOT_ENABLED) {
							ConfigFactory.getInstance().setAuthToken("");
						}
					} else {
						// KO status without a "message" field.
						errorMessage = "erreur ko non spécifiée";
						reasonFailure = UNEXPECTED_ERROR;
					}
				}
				return (retour.startsWith("OK"));
			} else
				return (false);
		} catch (JSONException e) {
			Log.e(TAG, "Webservice " + mWsService + " JSON error");
			mFailed = true;
			reasonFailure = UNEXPECTED_ERROR;
			errorMessage = "json parse exception:" + e.getMessage();
			return false;
		} catch (Exception e) {
			Log.e(TAG, "Webservice " + mWsService + " unknown error");
			mFailed = true;
			reasonFailure = UNEXPECTED_ERROR;
			errorMessage = "unknown exception:" + e.getMessage();
			return false;
		}
	}

	/**
	 * Standalone GET with caching disabled, serialized on the class. It returns null on a non-200
	 * code or any exception, including invalid JSON. It never notifies a callback or changes the
	 * error counter.
	 */
	protected static synchronized JSONObject getJsonFromUrl(String url) {
		Request.Builder builder = new Request.Builder();

		CacheControl cacheControl = new CacheControl.Builder().noCache().build();

		builder.cacheControl(cacheControl);

		Request request = builder.url(url).build();

		JSONObject reponse = null;
		try {
			Response con = client.newCall(request).execute();

			int code = con.code();
			if (code != 200) {
				Log.e(TAG, url + " : Le serveur a renvoye un code HTTP " + code);
				con.close();
				return null;
			}

			String stringFromStream = con.body().string();
			if (stringFromStream != null) {
				reponse = getJsonFromString(stringFromStream);
			}
		} catch (Exception e) {
			Log.e(TAG, url + " : Le serveur a renvoye une exception" + e.getMessage());
			return null;
		}

		return reponse;
	}

	private static JSONObject getJsonFromString(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		return json;
	}

	public final boolean isOnline() {
		return ProxApplication.getApplication().isOnline();
	}

	/**
	 * To sha256 a string
	 */
	public static String sha256(String base) {
		// Produces 64 lowercase hex characters, two per byte. The 0xff mask turns byte -1 into
		// 255, giving "ff" rather than "ffffffff". A single-digit result such as "a" for 0x0a is
		// padded to "0a". Checked exceptions are rethrown unchecked.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < hash.length; i++) {
				String hex = Integer.toHexString(0xff & hash[i]);
				if (hex.length() == 1)
					hexString.append('0');
				hexString.append(hex);
			}

			return hexString.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @return localisation en mode String sous la forme long#lat
	 */
	public static String getWsParamFromLocation(Location loc) {
		// Longitude comes first: 2.35 and 48.85 give "2.35#48.85". A null location gives null,
		// which addParameter then drops.
		String param = null;
		if (loc != null) {
			String longitude = String.valueOf(loc.getLongitude());
			String latitude = String.valueOf(loc.getLatitude());
			param = longitude + "#" + latitude;
		}

		return param;
	}

	/**
	 * A "proxima.ws" system property overrides the default base; the result is used as a prefix,
	 * so it should end with '/'.
	 */
	public static String getBaseUrl() {
		return System.getProperty("proxima.ws", "https://ws.app.example/");
	}

	public static String getBaseUrlUpload() {
		return System.getProperty("proxima.upload", "https://pics.app.example/");
	}

	protected static final String sel = "SALT_PLACEHOLDER";

}
