/*
 * Requests the current user's news thread with GET users/<uid>/news_thread, optionally bounded by
 * a date range, radius and search tags, and hands the raw JSON reply to the callback after
 * success.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class GetFilActualiteUtilisateurWS extends BaseWS {

	private JSONObject retour = null;
	
	public GetFilActualiteUtilisateurWS(WSCallback act, Date dFrom, Date dTo,
						Float radiusMetres, HashSet<String> tagsRecherches){
		super(act);
				
		// Both dates are converted to UTC strings, and from_date and to_date are sent only when
		// the conversion gives a non-null string.
		String dFromString = DateConvertUtility.currentTimezoneDateToUTCString(dFrom);
		String dToString = DateConvertUtility.currentTimezoneDateToUTCString(dTo);

		
		String wsLoc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/news_thread";

		
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());

		if (radiusMetres!=null)
			addParameter("rayon", radiusMetres.toString());

		if (dFromString!=null)
			addParameter("from_date", dFromString);

		if (dToString!=null)
			addParameter("to_date", dToString);
		
		
		// Each tag loses all commas and spaces, and only results longer than two characters are
		// kept; sz counts kept tags so a comma goes before every kept tag but the first. E.g.
		// {"ab", "new york", null} keeps only "newyork", giving search=newyork. If no tag
		// survives, no search parameter is sent.
		if (tagsRecherches!=null && tagsRecherches.size() > 0)
		{
			StringBuilder tagsSeparesEntreVirgules = new StringBuilder();
			
			int sz = 0;
			
			for (String tag:tagsRecherches)
			{
				if (tag!=null)
				{
					String tagEpure = tag.replace(",","").replace(" ","");
					if (tagEpure.trim().length() > 2)
					{
						if (sz >= 1)
							tagsSeparesEntreVirgules.append(",");
						
						tagsSeparesEntreVirgules.append(tagEpure);
						
						sz++;
					}
				}	
			}
			
			if (tagsSeparesEntreVirgules.length()>0)
			{
				addParameter("search", tagsSeparesEntreVirgules.toString());
			}
		}
		
   }

	public JSONObject getRetourJson(){
		return retour;
	}

	@Override
	public void parseWSResponse(JSONObject response) {
		
		try
		{
			if (this.wsHasSucceeded())
			{
				this.retour = response;
				
				if (this.mCallback != null) 
					this.mCallback.onWSCompleted(this);
			}
			
			
		} catch (Exception e) {
    		handleError(e.getMessage());
		}
	}
	
	
}
