/*
 * Signs a user in with a PUT, then saves the returned token, the uid and the login in
 * ConfigFactory, where the other requests here read them.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class LoginWS extends BaseWS {

	private String mRetToken = null, mRetUid = null, emailUsed=null;
	
	public LoginWS(WSCallback act, String login, String passwd, String loc, String lang, boolean doHash)
	{
		super(act);
		
		mMethod = Method.PUT;
		mWsService = "users/login";
		
		addParameter("email",login.trim().toLowerCase());
		// With doHash, the trimmed password is prefixed with a fixed string and hashed; otherwise
		// the trimmed value is sent as is.
		addParameter("hash_password",
				doHash ? sha256("selfklsjfmsjfmqsjfmlkqsjfigo"+passwd.trim()) : passwd.trim());
		if ( loc != null )
			addParameter("loc",loc);
		addParameter("lang",lang);
		
		emailUsed = login;
	}

	@Override
	public void parseWSResponse(JSONObject json) {
		if ( wsHasSucceeded() ) {
			
			
			try {
				
				mRetToken = json.getString("token");
				// Both values are read before any ConfigFactory write, so a response missing
				// user_id throws into the catch and leaves the stored session untouched.
				mRetUid = json.getString("user_id");
				
				ConfigFactory cf = ConfigFactory.getInstance();
				
				cf.setAuthToken(mRetToken);
				cf.setLogin(emailUsed);
				cf.setUid(mRetUid);
				
				if (mCallback != null )
					mCallback.onWSCompleted(this);
				
			} catch (Exception e) {
				handleError(e.getMessage());
			}
			
		}
	}
	
	public String getToken() { return mRetToken; }
	public String getUid() { return mRetUid; }
}
