package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Cache of the last notification list, with the ids of unread targets per kind that drive the
 * badge flags.
 */
public class LastNotifications{
	private static LastNotifications		_instance			= null;



	private ArrayList<Notification> listeNotifications = new ArrayList<Notification>();


	private Date lastSynchro = null;

	public HashSet<String> convIdsAvecNotif = new HashSet<>();
	public HashSet<String> pubsIdsAvecNotif = new HashSet<>();
	public HashSet<String> storiesIdsAvecNotif = new HashSet<>();
	public HashSet<String> groupesIdsAvecNotif = new HashSet<>();
	public HashSet<String> groupesIdsActivitesAvecNotif = new HashSet<>();
	public HashSet<String> userIdsAvecNotif = new HashSet<>();
	

	public boolean incitationNotationDonePendantSession = false;
	
	public synchronized boolean getHasNotifMp() {
		return convIdsAvecNotif.size() > 0;
	}

	public synchronized boolean getHasNotifMess() {
		return pubsIdsAvecNotif.size() > 0;
	}

	public synchronized boolean getHasNotifStory() {
		return storiesIdsAvecNotif.size() > 0;
	}

	public synchronized boolean getHasNotifGroupeOrEvent() {
		return groupesIdsAvecNotif.size() > 0;
	}
	
	public synchronized boolean getHasNotifFromUser() {
		return userIdsAvecNotif.size() > 0;
	}
	

	public synchronized boolean getHasNotifActivite() {
		return groupesIdsActivitesAvecNotif.size() > 0;
	}
	
	public synchronized ArrayList<Notification> getListeNotifications(){
		return listeNotifications;
	}

	/**
	 * Rebuilds the id sets from unread notifications only, and records the time used by
	 * isSynchroNeeded.
	 */
	public synchronized void setListeNotifications(ArrayList<Notification> liste) {

		lastSynchro = Calendar.getInstance().getTime();
		listeNotifications = liste;

		convIdsAvecNotif.clear();

		pubsIdsAvecNotif.clear();
		
		userIdsAvecNotif.clear();

		storiesIdsAvecNotif.clear();

		groupesIdsAvecNotif.clear();

		for( Notification notif : liste) {
			// Notif MP
			if( notif.type.equals("mp")) {
				if( !notif.lu ) {

					convIdsAvecNotif.add( notif.targetId );
				}
			}else  if( notif.type.equals( "pub" ) || notif.type.equals("pubaround") || notif.type.equals("com")  ){
				if( !notif.lu ) {

					pubsIdsAvecNotif.add( notif.targetId );
				}
			}  else  if( notif.type.equals( "groupe" ) ){
				if( !notif.lu ) {
					// An unread group notification whose target is "join" also makes the next
					// visit open the join requests screen.
					if( notif.targetId.equals( "join")) {
						GroupesBuffer.getInstance().setProchaineFoisGoEcranDemandesARejoindreGroupes();
					}
					
					groupesIdsAvecNotif.add( notif.targetId );
				}
			} else  if( notif.type.equals( "activite" ) ){
				if( !notif.lu ) {
					
					groupesIdsActivitesAvecNotif.add( notif.targetId );
				}
			} 
			// Stories
			else  if( notif.type.equals( "story" ) || notif.type.equals( "story_around" ) ){
				if( !notif.lu ) {
					
					storiesIdsAvecNotif.add( notif.targetId );
				}
			}else  if( notif.type.equals( "user" )   ){
				if( !notif.lu ) {
					userIdsAvecNotif.add( notif.targetId );
				}
			}
			

		}

	}

	public void clearAll() {
		for( Notification notif : listeNotifications ) {
			notif.lu = true;
		}
		convIdsAvecNotif.clear();
		pubsIdsAvecNotif.clear();
		storiesIdsAvecNotif.clear();
		groupesIdsAvecNotif.clear();
		userIdsAvecNotif.clear();
	}

	/**
	 * True if no synchro happened yet or the last one is over 3 minutes old.
	 */
	public boolean isSynchroNeeded() {

		Calendar dernieresNotifs = Calendar.getInstance();
		dernieresNotifs.add( Calendar.MINUTE, -3);

		return lastSynchro == null || lastSynchro.before( dernieresNotifs.getTime() ) ;
	}

	public static void reinit(){
		_instance = null;
	}

	public static LastNotifications getInstance(){
		if( _instance == null ){
			_instance = new LastNotifications();
		}
		return _instance;
	}

	public void forceProchaineSynchro() {
		lastSynchro = null;

	}

	/**
	 * Only marks notifications as read; the id sets keep their entries until the next
	 * setListeNotifications.
	 */
	public synchronized void removeNotifGroupes() {

		for( int i = 0; i < listeNotifications.size(); i++ ) {

			Notification n = listeNotifications.get(i);

			if( n.type.equals( "groupe")) {
				n.lu = true;

			}
		}

	}

	public synchronized void removeNotifActivites() {

		for( int i = 0; i < listeNotifications.size(); i++ ) {

			Notification n = listeNotifications.get(i);

			if( n.type.equals( "activite")) {
				n.lu = true;

			}
		}

	}



	/**
	 * Marks only the first match as read. A stored target of "any" matches every targetId, but the
	 * sets below lose only the exact targetId.
	 */
	public synchronized void removeNotif(String typeNotif, String targetId) {
		for( int i = 0; i < listeNotifications.size(); i++ ) {

			Notification n = listeNotifications.get(i);

			if( ( n.targetId.equals( targetId ) || n.targetId.equals( "any")) && n.type.equals( typeNotif ) ) {
				listeNotifications.get(i).lu = true;
				break;
			}
		}

		if( typeNotif.equals( "mp")) {
			convIdsAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "pub") ||  typeNotif.equals( "pubaround") || typeNotif.equals( "com") ){
			pubsIdsAvecNotif.remove( targetId );
		} else if( typeNotif.equals( "groupe")  ){
			groupesIdsAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "activite")  ){
			groupesIdsActivitesAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "story") ||  typeNotif.equals( "storyaround") )  {
			storiesIdsAvecNotif.remove( targetId );
		} else if( typeNotif.equals( "user")  ){
			userIdsAvecNotif.remove( targetId );
		}
	}

	/**
	 * Marks one notification by its id, then clears targetId from the set chosen by typeNotif.
	 */
	public synchronized void removeNotifId(String idNotif, String typeNotif, String targetId) {
		for( int i = 0; i < listeNotifications.size(); i++ ) {
			if( listeNotifications.get(i).notifId.equals( idNotif )  ) {
				listeNotifications.get(i).lu = true;
				break;
			}
		}

		if( typeNotif.equals( "mp")) {
			convIdsAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "pub") ||  typeNotif.equals( "pubaround") || typeNotif.equals( "com") ){
			pubsIdsAvecNotif.remove( targetId );
		} else if( typeNotif.equals( "groupe")  ){
			groupesIdsAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "activite")  ){
			groupesIdsActivitesAvecNotif.remove( targetId );
		}else if( typeNotif.equals( "story") ||  typeNotif.equals( "storyaround") )  {
			storiesIdsAvecNotif.remove( targetId );
		}  else if( typeNotif.equals( "user")  ){
			userIdsAvecNotif.remove( targetId );
		}
	}


}
