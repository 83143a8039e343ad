/*
 * Orders stories by dateTri with null values first and the rest reversed, so that of two Date
 * values the later one sorts earlier in the list.
 */
package com.zenvilin.proxima.webservices.tools;

import com.zenvilin.proxima.entities.Story;

import java.util.Comparator;

public class StoriesComparatorDate implements Comparator<Story> {



    @Override
    public int compare(Story m1, Story m2) {
        if(m1.dateTri==null && m2.dateTri==null)
            return 0;

        if(m1.dateTri==null && m2.dateTri!=null)
            return -1;

        if(m1.dateTri!=null && m2.dateTri==null)
            return 1;

        return -m1.dateTri.compareTo(m2.dateTri);
    }
}
