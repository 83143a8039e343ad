/*
 * Caches the groups the user is subscribed to, a list of recent groups, the current group, and a
 * list of join requests to step through. loadAbonnementsSiNecessaire refreshes subscriptions from
 * a web service at most once an hour unless a refresh is forced. The refresh fills both the group
 * list and the id set that isAbonne checks, and addAbonnement and removeAbonnement edit that cache
 * locally between refreshes. Most accessors synchronize on the instance, which the background
 * refresh also locks.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.entities.DemandeARejoindreGroupe;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.GetGroupesUserWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class GroupesBuffer{
	private static GroupesBuffer		_instance			= null;

	/**
	 * Start time of the last refresh; null makes the next loadAbonnementsSiNecessaire call fetch.
	 */
	Date lastFoisChargees = null;
	boolean prochaineFoisGoEcranDemandesARejoindreGroupes = false;
	ArrayList<Groupe> groupesWebSite = new ArrayList<>();
	Groupe currentGroupe = null;
	ArrayList<Groupe> derniersGroupes = new ArrayList<>();
	HashSet<String> groupesIds = new HashSet<>();
	ArrayList<DemandeARejoindreGroupe> demandeARejoindreGroupeArrayList = null;
	/**
	 * -1 means no request is selected yet; getNextDemandeARejoindreGroupe moves it.
	 */
	int indiceCurrentDemandeARejoindre = -1;

	private GroupesBuffer(){
	}

	public static GroupesBuffer getInstance(){
		if( _instance == null ){
			_instance = new GroupesBuffer();
		}

		return _instance;

	}

	public static void reinit(){
		_instance = null;

	}

	public synchronized void forceProchaineResynchro(){
		lastFoisChargees = null;
	}
	/**
	 * Walks backwards so that removing an element does not shift indices still to be checked; the
	 * id set is then updated so isAbonne returns false.
	 */
	public synchronized void removeAbonnement(String groupId){
		for (int i = groupesWebSite.size() - 1; i >= 0; i--) {
			if (groupId != null && groupId.equals(groupesWebSite.get(i).groupeId)) {
				groupesWebSite.remove(i);
			}
		}
		if (groupesIds!=null) {
			groupesIds.remove(groupId);
		}


	}
	public synchronized void setDerniersGroupes(ArrayList<Groupe> arrIn){
		// Stores a copy, so later changes to arrIn do not show here.
		derniersGroupes = new ArrayList<>(arrIn);
	}

	public synchronized void loadAbonnementsSiNecessaire(ProxActivity act) {

		Calendar limitGroupesRecharges = Calendar.getInstance();
		limitGroupesRecharges.add(Calendar.MINUTE,-60);


		// The timestamp is set before the call starts, so a slow or failed fetch still blocks
		// another attempt for an hour. E.g. a load 59 minutes ago is skipped, while one 61 minutes
		// ago reloads.
		if( lastFoisChargees  == null || lastFoisChargees.before( limitGroupesRecharges.getTime() )){
			lastFoisChargees = Calendar.getInstance().getTime();

		// The web call runs on an io thread outside this lock; the list and ids are then replaced
		// under it. Ids are only added, so ids already held stay until clearCacheAbonnements.
		Observable.fromCallable(()->{
			GetGroupesUserWS ws = new GetGroupesUserWS( null, ConfigFactory.EVENTS_OU_GROUPES);

			ws.call();
			synchronized (GroupesBuffer.this) {
				groupesWebSite = ws.getListeGroupes();

				for(Groupe g : groupesWebSite ){
					groupesIds.add( g.groupeId );
				}
			}
			
			return ws;
		}).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(r ->{

			// Only a not-logged-in failure is acted on, by sending the activity to login; other
			// failures and stream errors get no handling here.
			if( !r.wsHasSucceeded() ){
				// 1 : session fermée
				if (r.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
					act.redirectLogin();
				}
			}
		} , error -> {
			
		});
		}
	}

	public synchronized ArrayList<Groupe> getAbonnements(){

		return groupesWebSite;
	}
	public synchronized ArrayList<Groupe> getDerniersGroupes(){

		return derniersGroupes;
	}
	/**
	 * Resetting the timestamp as well makes the next loadAbonnementsSiNecessaire call fetch right
	 * away.
	 */
	public synchronized void clearCacheAbonnements(){
		groupesWebSite.clear();
		groupesIds.clear();
		lastFoisChargees = null;

	}
	public synchronized boolean isAbonne(String groupeId){

		if( groupeId == null ){
			return false;
		}

		return groupesIds.contains( groupeId ) ;

	}
	public synchronized void addAbonnement(String id){
		if( id != null ){

			if( groupesIds != null ){
				groupesIds.add( id );
			}
 


		}
	}
	
	/**
	 * A null list is ignored. A new list restarts the index at -1, so the next call without
	 * removal returns the first request.
	 */
	public synchronized void setDemandesARejoindreGroupe(ArrayList<DemandeARejoindreGroupe> arr ){
		if( arr != null ){
			demandeARejoindreGroupeArrayList = arr;
			indiceCurrentDemandeARejoindre = -1;
		}
	}
	
	private DemandeARejoindreGroupe getCurrentDemandeARejoindreGroupe(){
		if( indiceCurrentDemandeARejoindre >= 0 && 
				demandeARejoindreGroupeArrayList != null && 
				indiceCurrentDemandeARejoindre < demandeARejoindreGroupeArrayList.size() ){
			return demandeARejoindreGroupeArrayList.get(indiceCurrentDemandeARejoindre);
		}
		return null;
		
	}
	
	/**
	 * Without removal, the index advances circularly: with 3 requests and index -1, calls return
	 * 0, 1, 2, 0. With removal, the current request is deleted and the same index then points at
	 * the following one, wrapping to 0 past the end; e.g. removing index 2 of 3 returns index 0.
	 * Removing with index -1 deletes nothing and returns null, as does an absent or empty list.
	 */
	public DemandeARejoindreGroupe getNextDemandeARejoindreGroupe( boolean removeCurrent ){
		
		try{
			if( demandeARejoindreGroupeArrayList == null  || demandeARejoindreGroupeArrayList.size() == 0 ){
				return null;
			}
			
			if( !removeCurrent ){
				indiceCurrentDemandeARejoindre = (indiceCurrentDemandeARejoindre + 1) % demandeARejoindreGroupeArrayList.size();
				return getCurrentDemandeARejoindreGroupe();
			}else{
				if( indiceCurrentDemandeARejoindre >= 0 && indiceCurrentDemandeARejoindre < demandeARejoindreGroupeArrayList.size() ){
					demandeARejoindreGroupeArrayList.remove( indiceCurrentDemandeARejoindre);
				}
				
				if( indiceCurrentDemandeARejoindre >= demandeARejoindreGroupeArrayList.size()  ){
					indiceCurrentDemandeARejoindre = 0;
				}
				return getCurrentDemandeARejoindreGroupe();
			} 
		}catch( Exception e ){
			return null;
		}
	}

	public void setCurrentGroupe( Groupe groupe){
		currentGroupe = groupe;
	}
	public Groupe getCurrentGroupe(){
		return currentGroupe;
	}

	/**
	 * Reading the flag clears it, so each set is reported as true only once.
	 */
	public boolean isProchaineFoisGoEcranDemandesARejoindreGroupes(){
		boolean ret = prochaineFoisGoEcranDemandesARejoindreGroupes;
		prochaineFoisGoEcranDemandesARejoindreGroupes = false;

		return ret;
	}

	public void setProchaineFoisGoEcranDemandesARejoindreGroupes(){
		prochaineFoisGoEcranDemandesARejoindreGroupes = true;
	}
	/**
	 * null means the requests were never loaded; an empty list still counts as loaded.
	 */
	public synchronized boolean hasLoadedDemandesARejoindreGroupes(){
		return demandeARejoindreGroupeArrayList != null;
	}

	public synchronized int getNbDemandesJoin(){

		if( demandeARejoindreGroupeArrayList == null){
			return 0;
		}else{
			return demandeARejoindreGroupeArrayList.size();

		}

	}
}
