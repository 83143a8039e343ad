/*
 * Describes an activity type by numeric id, a French memo, a string resource for its translated
 * name and a drawable resource for its icon.
 */
package com.zenvilin.proxima.entities;

import com.zenvilin.proxima.factories.ProxApplication;

public class TypeActivite {

    public TypeActivite( int id, String memo, int nomResTrad, int iconeRes ) {
        idActivite = id ;
        memoFr = memo ;
        nomTraduitRes = nomResTrad ;
        iconeDrawableRes = iconeRes ;
    }

    public int idActivite ;
    public String memoFr ;
    public int nomTraduitRes ;
    public  int iconeDrawableRes ;

    @Override
    public String toString() {
        // Resolves the name resource through the application context, so the text follows the
        // device language.
        return ProxApplication.getApplication().getApplicationContext().getString(nomTraduitRes) ;
    }

}
