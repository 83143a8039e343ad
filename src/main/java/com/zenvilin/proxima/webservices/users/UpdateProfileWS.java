package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * Builds a PUT request to the current user's "profile" endpoint, with location, language and token
 * always sent. The one-argument constructor sends only these; the longer one also adds pictures,
 * pseudo, password and bio, each only when non-null, so null means leave unchanged. On success the
 * callback is notified and the response body is ignored.
 */
public class UpdateProfileWS extends BaseWS {

	public UpdateProfileWS(WSCallback act) {
		super(act);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.PUT;

		mWsService = "users/" + ConfigFactory.getInstance().getUid() + "/profile";

		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
	}

	public UpdateProfileWS(WSCallback act, String pseudo, String newPasswd, boolean encryptNeeded, String shortBio, UploadedPicture profilePic, UploadedPicture coverPic) {
		super(act);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.PUT;

		mWsService = "users/" + ConfigFactory.getInstance().getUid() + "/profile";

		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		// Each picture is sent as the string produced by asPictureParam, under "pic" or "cov_pic".
		if(profilePic!=null) addParameter("pic", profilePic.asPictureParam());
		if(coverPic!=null) addParameter("cov_pic", coverPic.asPictureParam());
		if(pseudo!=null) addParameter("pseudo", pseudo);
		// The password is either sent salted and hashed, or as given
		if(newPasswd!=null) addParameter("new_password", encryptNeeded?sha256("PASSWORD_SALT_PLACEHOLDER" + newPasswd):newPasswd);

		if(shortBio!=null) addParameter("bio", shortBio);

	}

	@Override
	public void parseWSResponse(JSONObject resWS) {
		if(wsHasSucceeded()) {
			if(mCallback!=null) mCallback.onWSCompleted(this);
		} 
	}

}
