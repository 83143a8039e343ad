/*
 * Creates an account with a POST. When the response holds a user id, a username and a token, it
 * stores the session in ConfigFactory as LoginWS does and then notifies the callback. The
 * normalized email is kept in a field, so the stored login matches what was sent.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserWS extends BaseWS {

	String generatedUserName = null, generatedUserId=null, hashPassword=null, login = null;

	public RegisterUserWS(WSCallback act, String email, String pseudo, String loc, String password, String lang, boolean doHash,
						  String deviceID, String devicePushKey,String device_type)
	{
		super(act);
		
		mMethod = Method.POST;
		mWsService = "users";
		
		addParameter("lang",lang);
		addParameter("email",email.trim().toLowerCase());
		login = email.trim().toLowerCase();
		addParameter("pseudo",pseudo);
		if ( loc != null )
			addParameter("loc",loc);
		
		// Same rule as LoginWS: with doHash, the trimmed password is prefixed with a fixed string
		// and hashed; otherwise it is sent trimmed.
		hashPassword = doHash ? sha256("selfklsjfmsjfmqsjfmlkqsjfigo"+password.trim()) : password.trim();
		addParameter("hash_password",hashPassword);
		
		addParameter("url_redirection","android://proxima");
		
		// Push details are sent only as a complete set; if any of the three is null, none is
		// added.
		if ( deviceID!=null && devicePushKey != null && device_type != null ){
			addParameter("push_device_type",device_type);
			addParameter("push_device_token",devicePushKey);
			addParameter("push_device_uid",deviceID);
		}
		
	}

	public String getGeneratedUserName(){ return generatedUserName; }
	public String getGeneratedUserId(){ return generatedUserId; }
	
	@Override
	public void parseWSResponse(JSONObject json) {
		try {
			if ( wsHasSucceeded() ) {
				
				// All three keys are checked first, so a partial response reaches handleError
				// without touching ConfigFactory.
				if (json.has("user_id") && json.has("username") && json.has("token")) {
					generatedUserId = json.getString("user_id");
					generatedUserName = json.getString("username");
					
					String authToken = json.getString("token");

					ConfigFactory cf = ConfigFactory.getInstance();
					
					cf.setLogin(login);
					cf.setAuthToken(authToken);
					cf.setUid(generatedUserId);
					
					if (mCallback != null )
						mCallback.onWSCompleted(this);
				} else
					handleError("no user id or token returned");
				
			}
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
	}

}
