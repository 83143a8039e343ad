package com.zenvilin.proxima.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates échangées avec le serveur : "yyyy-MM-dd HH:mm:ss" en UTC dans les deux sens. Un Date
 * est un instant, le fuseau de l'appareil ne s'applique qu'à l'affichage.
 */
public class DateConvertUtility {

    public static final String FORMAT_SERVEUR = "yyyy-MM-dd HH:mm:ss";

    /** SimpleDateFormat n'est pas sûr entre threads : un par appel. */
    private static SimpleDateFormat formatServeur() {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_SERVEUR, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * "2024-03-01 12:00:00" (UTC) donne l'instant correspondant ; null donne null.
     */
    public static Date UTCStringToCurrentTimezoneDate(String dateUtc) throws ParseException {
        if (dateUtc == null)
            return null;
        return formatServeur().parse(dateUtc);
    }

    /**
     * L'instant écrit en UTC au format du serveur ; null donne null (le paramètre est alors omis).
     */
    public static String currentTimezoneDateToUTCString(Date date) {
        if (date == null)
            return null;
        return formatServeur().format(date);
    }
}
