/*
 * Stores the settings of one tutorial screen: a destination intent, a duration in seconds, a gif
 * prefix, and title and content resource ids. setContent fills these and marks the resources
 * loaded only when both ids are non-zero. Callers check isRessourceChargee before relying on
 * getTitre and getContenu.
 */
package com.zenvilin.proxima.buffers;

import android.content.Intent;

import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.factories.ConfigFactory;

public class Didacticiel {
	private static Didacticiel _instance = null;
	private boolean ressourceChargee = false;
	private Intent intentDestination = null;
	private int duree = 0;
	private String prefixeGif = "";
	private Integer titreDidacticiel = null, contenuDidacticiel = null;
	
	public synchronized Integer getTitre(){
		return titreDidacticiel;
	}
	public synchronized Integer getContenu(){
		return contenuDidacticiel;
	}
	public synchronized boolean isRessourceChargee(){
		return ressourceChargee;
	}
	public synchronized String getPrefixe(){
		return prefixeGif;
	}
	public synchronized Intent getDestinationIntent(){
		return intentDestination;
	}
	
	
	
	/**
	 * Duration is kept in seconds and converted on read; e.g. 5 gives 5000 ms.
	 */
	public synchronized int getDureeMillis(){
		return duree*1000;
	}
	
	public synchronized void setContent( ProxActivity act, Intent intent, int duree, Integer titleText, Integer contentText, String prefixeGif){
		act.getResources();
		ConfigFactory.getInstance().getLang();
		
		ressourceChargee = true;
		this.prefixeGif = prefixeGif;
		
		
		this.duree = duree;
		this.intentDestination = intent;
		
			// Titre du didacticiel
			int idRes = titleText;

			// ressource absente
			if (idRes == 0) {
				// A zero id counts as a missing resource. A null titleText is not treated this
				// way, because unboxing it throws NullPointerException.
				ressourceChargee = false;
			}

			// The content id is unboxed the same way as the title: a null Integer throws, and zero
			// marks the resource absent.
			int idContenu = contentText;

			// ressource absente
			if (idContenu == 0) {
				ressourceChargee = false;
			}
			
			// When an id is missing, the title and content from an earlier call are kept, so
			// getTitre and getContenu can return stale ids; only the flag reports the failure.
			if( ressourceChargee ){
				this.titreDidacticiel = idRes;
			
				this.contenuDidacticiel = idContenu;
			}
	}
	
	
	
	private Didacticiel(){

	}

	public static void reinit(){
		_instance = null;

	}
	public static Didacticiel getInstance(){

		if( _instance == null ){
			_instance = new Didacticiel();
		}

		return _instance;
	}
	
}
