package com.zenvilin.proxima.webservices.notifications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

/**
 * Both constructors send DELETE with set_flag_lu=1. Marking as read is a side effect of deleting.
 */
public class MarquerNotifCommeLueWS extends BaseWS {

	public MarquerNotifCommeLueWS(WSCallback act, String iDNotification){
		super(act);
		
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.DELETE;
		// The id is concatenated raw into the path, so a null id becomes the segment "null".
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/notifs/"+iDNotification;

		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		addParameter("set_flag_lu","1");    //Note : ce paramètre indique qu'en plus de supprimer, on marque la notif comme lue
   }
	
	
	/**
	 * Acts on every notification tied to one target and type, not on a single notification id. The
	 * notifsbytarget path takes no id segment.
	 */
	public MarquerNotifCommeLueWS(WSCallback act, String targetID, String iDType){
		super(act);
		
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.DELETE;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/notifsbytarget";
		
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);

		addParameter("target_id", targetID);
		addParameter("type", iDType);		
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		addParameter("set_flag_lu","1");    //Note : ce paramètre indique qu'en plus de supprimer, on marque les notifs de cette cible comme lues
   }
	
}
