package com.zenvilin.proxima.webservices.notifications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

/**
 * Sends DELETE on the current user's whole notification list. Uid, location, language and token
 * are read once here and fixed into the parameters at construction.
 */
public class DeleteAllNotificationsWS extends BaseWS {

	public DeleteAllNotificationsWS(WSCallback act){
		super(act);
		
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.DELETE;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/notifs";

		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		addParameter("set_flag_lu","1");    //Note : ce paramètre indique qu'en plus de supprimer, on marque les notifs non lues comme lues
   }
	
}
