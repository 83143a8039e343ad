/*
 * Orders private messages so that any with a null date come first and the rest follow in reverse
 * natural order of date, so for Date values later messages come before earlier ones.
 */
package com.zenvilin.proxima.webservices.tools;

import com.zenvilin.proxima.entities.MessagePrive;

import java.util.Comparator;

public class MessagePriveComparatorDate implements Comparator<MessagePrive> {



    @Override
    public int compare(MessagePrive m1, MessagePrive m2) {
        if(m1.date==null && m2.date==null)
            return 0;

        if(m1.date==null && m2.date!=null)
            return -1;

        if(m1.date!=null && m2.date==null)
            return 1;

        return -m1.date.compareTo(m2.date);
    }
}
