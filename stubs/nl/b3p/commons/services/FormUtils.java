/*
 * Stand-in for the FormUtils helper of the b3p commons library: formats a date as dd-MM-yyyy
 * (in the locale given, or the default one).
 */
package nl.b3p.commons.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormUtils {

    public static String DateToString(Date date, Locale locale) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("dd-MM-yyyy", locale == null ? Locale.getDefault() : locale).format(date);
    }
}
