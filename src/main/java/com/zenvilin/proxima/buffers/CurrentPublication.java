/*
 * Keeps the publication and story being viewed, plus flags for the comment screen, in a lazily
 * created singleton. The publication and story accessors are synchronized, while the public fields
 * are read and written directly.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;

public class CurrentPublication{
	private static CurrentPublication		_instance			= null;

	private Publication mPub = null;
	private Story mStory = null;
	
	public String lastCommIdClicked = null;
	public boolean modeModerationCommentaire = false;
	
	
	public User prochainCommSeraEnReponseAUser = null;
	
	public void setProchainCommReponseAUser(User sender) {
		prochainCommSeraEnReponseAUser = sender;
		
	}

	public static CurrentPublication getInstance(){

		if( _instance == null ){
			_instance = new CurrentPublication();
		}

		return _instance;
	}

	public synchronized Publication getPub(){
		return mPub;
	}
	public synchronized Story getStory(){
		return mStory;
	}
	
	public synchronized void updateMemory( Publication pub ){
		mPub = pub;
	}
	public synchronized void setCurrentStory( Story story ){
		mStory = story;
	}
	private CurrentPublication(){
	}
	

	/**
	 * Dropping the instance clears the publication, the story and all flags at once, because the
	 * next getInstance builds a new object with null and false defaults.
	 */
	public static void reinit(){
		_instance = null;
	}
}
