/*
 * Groups a user, a message and a group id, set once by the constructor with no checks.
 */
package com.zenvilin.proxima.entities;

public class MessageSoutienActivite {

    public User user = null ;
    public String message = null ;
    public String groupeId = null ;

    public MessageSoutienActivite( User aUser, String aMessage, String aGroupeId ) {

        user = aUser ;
        message = aMessage ;
        groupeId = aGroupeId ;
    }
}
