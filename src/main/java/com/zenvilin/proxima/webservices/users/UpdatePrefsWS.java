/*
 * Builds a PUT request to the current user's "prefs" endpoint, with location, language and token
 * always added. Followed tags, distance and notification level are each sent only when non-null.
 * parseWSResponse only notifies the callback on success and keeps nothing from the response.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.HashSet;

import org.json.JSONObject;

public class UpdatePrefsWS extends BaseWS {

	public UpdatePrefsWS(WSCallback act, HashSet<String> tagsFollowed, Integer aroundDistance, Integer notificationLevel) {
		super(act);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.PUT;

		mWsService = "users/" + ConfigFactory.getInstance().getUid() + "/prefs";

		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		// Joins the tags with commas and turns any comma inside a tag into a space, so the joined
		// list splits back into the same tags: {"a,b", "c"} gives "a b,c" or "c,a b", because
		// HashSet order is not fixed. An empty set sends an empty "tags" value, while null sends
		// none.
		StringBuffer sb = new StringBuffer();
		if(tagsFollowed!=null) {
			int count = 0;
			for(String tag : tagsFollowed){
				if(count>0) sb.append(",");
				sb.append(tag.replace(',',' '));
				count++;
			}
			addParameter("tags", sb.toString());
		}
		
		if(aroundDistance!=null) addParameter("distance",aroundDistance.toString());
		if(notificationLevel!=null) addParameter("niveau_notifs",notificationLevel.toString());
	}

	@Override
	public void parseWSResponse(JSONObject resWS) {
		if(wsHasSucceeded()) {
			if(mCallback!=null) mCallback.onWSCompleted(this);
		} 
	}

}
