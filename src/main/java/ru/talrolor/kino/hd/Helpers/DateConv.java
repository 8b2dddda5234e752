/*
 * Replaces a two-digit month written between dashes with the Russian month name in the genitive
 * case, padded with spaces, and leaves every other character as it was.
 */
package ru.talrolor.kino.hd.Helpers;

public class DateConv {
        public static String Convert(String Date)
        {
            String Converted = Date;

            // Example: "2019-03-15" matches only "-03-" and becomes "2019 Марта 15", with year and
            // day in their original order; text with no "-MM-" run comes back unchanged, and a
            // null Date throws at this first contains call.
            if(Converted.contains("-01-")) Converted = Converted.replace("-01-", " Января ");
            if(Converted.contains("-02-")) Converted = Converted.replace("-02-", " Февраля ");
            if(Converted.contains("-03-")) Converted = Converted.replace("-03-", " Марта ");
            if(Converted.contains("-04-")) Converted = Converted.replace("-04-", " Апреля ");
            if(Converted.contains("-05-")) Converted = Converted.replace("-05-", " Мая ");
            if(Converted.contains("-06-")) Converted = Converted.replace("-06-", " Июня ");
            if(Converted.contains("-07-")) Converted = Converted.replace("-07-", " Июля ");
            if(Converted.contains("-08-")) Converted = Converted.replace("-08-", " Августа ");
            if(Converted.contains("-09-")) Converted = Converted.replace("-09-", " Сентября ");
            if(Converted.contains("-10-")) Converted = Converted.replace("-10-", " Октября ");
            if(Converted.contains("-11-")) Converted = Converted.replace("-11-", " Ноября ");
            if(Converted.contains("-12-")) Converted = Converted.replace("-12-", " Декабря ");

            return Converted;
        }
}
