/*
 * Holds the latest publications and stories fetched for the feed, a map of users who have stories,
 * and a cursor over the story list. setStories resets the cursor. advanceToStoryByUserId and
 * advanceToStoryId reorder the list so that one user's stories come first, and publish the first
 * story to CurrentPublication. nextStory then walks forward until it passes the end.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class LastPubList{
	private static LastPubList		_instance			= null;

	private ArrayList<Publication> mArrayListPubs = new ArrayList<Publication>();
	private ArrayList<Story> mArrayListStories = new ArrayList<Story>();
	private HashMap<String,User> userIdsStories = new HashMap<String,User>();

	/**
	 * -1 means there is no current story; setStories sets 0 when it is given stories.
	 */
	private int indexCurrentStory = -1;

	String userId = "";

	public static LastPubList getInstance(){

		if( _instance == null ){
			_instance = new LastPubList();
		}

		return _instance;
	}

	public synchronized ArrayList<Publication> getPubs(){
		return mArrayListPubs;
	}
	public synchronized ArrayList<Story> getStories(){
		return mArrayListStories;
	}

	public synchronized void setPubs( ArrayList<Publication> arrayList ){

		// Builds a new list with null entries dropped, so lists returned earlier by getPubs are
		// not modified.
		mArrayListPubs = new ArrayList<Publication>();

		for( Publication z : arrayList ){
			if( z!=null ){
				mArrayListPubs.add( z );
			}
		}

	}

	public synchronized void setStories(ArrayList<Story> arrayList, HashMap<String,User> ids ){
		if( arrayList.size() > 0 ) {
			indexCurrentStory = 0;
		}else {
			indexCurrentStory = -1;
		}
		mArrayListStories = new ArrayList<Story>(arrayList);
		// The map is kept by reference, unlike the story list, which is copied; removeStory later
		// removes keys from it.
		userIdsStories = ids;


	}

	/**
	 * Stable partition: the user's stories move to the head in their order and the others follow
	 * in theirs. E.g. A1,B1,A2 with id A becomes A1,A2,B1, and A1 is returned and made current. A
	 * story with a null sender throws NullPointerException.
	 */
	public Story advanceToStoryByUserId( String id ){
		ArrayList<Story>arrUserStories = new ArrayList<Story>();

		if( mArrayListStories.size() > 0 ) {
			// 1/ on met en tête toutes ses stories
			for( Story s : mArrayListStories ) {
				if( s.sender.id.equals( id )) {
					arrUserStories.add( s );
				}
			}

			// 2/ on concatène les autres
			for( Story s : mArrayListStories ) {
				if( !s.sender.id.equals( id )) {
					arrUserStories.add( s );
				}
			}

			// 3/ puis on maj l'arrayliste de stories et l'indice
			mArrayListStories = arrUserStories;
			indexCurrentStory = 0;

			Story cs = mArrayListStories.get(0);
			CurrentPublication.getInstance().setCurrentStory( cs );

			return cs;
		}else {
			return null;
		}

	}

	public Story advanceToStoryId( String id ){
		if( mArrayListStories.size() == 0 ) {
			return null;
		}

		// 1/ On récupère le user de la story avec cet id
		User userStory = null;
		for( Story s : mArrayListStories ) {
			if( s.pubId.equals( id )){
				userStory = s.sender;
				break;
			}
		}

		// Returns null when no story has this pubId. Otherwise it regroups around that story's
		// sender as advanceToStoryByUserId does, and returns that sender's first story, which need
		// not be the one with the given id.
		if( userIdsStories == null || userStory == null) return null;

		// 2/ on récupère l'avance par userId

		ArrayList<Story> arrUserStories = new ArrayList<Story>();
		// 1/ on met en tête toutes ses stories
		for( Story s : mArrayListStories ) {
			if( s.sender.id.equals( userStory.id )) {
				arrUserStories.add( s );
			}
		}

		// 2/ on concatène les autres
		for( Story s : mArrayListStories ) {
			if( !s.sender.id.equals( userStory.id )) {
				arrUserStories.add( s );
			}
		}

		// 3/ puis on maj l'arrayliste de stories et l'indice
		mArrayListStories = arrUserStories;
		indexCurrentStory = 0;

		Story cs = mArrayListStories.get(0);
		CurrentPublication.getInstance().setCurrentStory( cs );

		return cs;

	}

	/**
	 * Increments before reading, so after setStories sets index 0 the first call returns the
	 * second story. Passing the end resets the index to -1 and returns null, so the next call
	 * starts again at index 0.
	 */
	public Story nextStory(){
		indexCurrentStory++;
		if( mArrayListStories.size() > 0 && indexCurrentStory  >= mArrayListStories.size() ) {
			indexCurrentStory = -1;
			return null;

		}else if( mArrayListStories.size() > 0 && indexCurrentStory  < mArrayListStories.size()&& indexCurrentStory>=0 ) {

			return	mArrayListStories.get(indexCurrentStory);

		}else {
			return null;
		}

	}

	public synchronized Story getCurrentStory() {
		if( mArrayListStories.size() > 0 && indexCurrentStory >=0 && indexCurrentStory < mArrayListStories.size()) {
			return mArrayListStories.get( indexCurrentStory );
		}else {
			return null;
		}
	}

	/**
	 * Looks only at the map given to setStories, which removeStory updates, not at the story list.
	 */
	public boolean hasUserIdAStory(String userId) {
		return userIdsStories.containsKey( userId );
	}

	private LastPubList(){
	}

	public static void reinit(){
		_instance = null;
	}

	/**
	 * Scratch state for removeStory, reset at each call.
	 */
	Story storyToDelete = null;
	boolean userHasAnotherStory = false;

	public void removeStory(String pubId) {

		storyToDelete = null;
		userHasAnotherStory = false;

		try {
			for( Story s : mArrayListStories ) {
				if( s.pubId.equals(pubId)) {
					storyToDelete = s;

				}else {
					if( s.sender.id.equals( ConfigFactory.getInstance().getUid() )) {
						userHasAnotherStory = true;
					}
				}
			}

			// userHasAnotherStory compares the other stories with the uid from ConfigFactory, not
			// with the deleted story's sender. When pubId matches nothing, storyToDelete stays
			// null, the dereference throws, and the catch leaves the list unchanged.
			if( !userHasAnotherStory ) {
				userIdsStories.remove( storyToDelete.sender.id );
			}

			mArrayListStories.remove( storyToDelete );

		}catch( Exception e ) {

		}


	}
}
