/*
 * Holds one private conversation as shared app state in a lazily created singleton whose getter
 * and setter are synchronized; reinit drops the instance, so the next getInstance starts with no
 * conversation.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.ConversationPrivee;

public class CurrentConversationPrivee{
	private static CurrentConversationPrivee		_instance			= null;

	private ConversationPrivee mConv = null;
	
	 
	public static CurrentConversationPrivee getInstance(){

		if( _instance == null ){
			_instance = new CurrentConversationPrivee();
		}

		return _instance;
	}

	public synchronized ConversationPrivee getConversation(){
		return mConv;
	}
	
	public synchronized void setConversation(ConversationPrivee conv){
		mConv = conv;
	}
	
	private CurrentConversationPrivee(){
	}

	public static void reinit(){
		_instance = null;
	}
	 
}
